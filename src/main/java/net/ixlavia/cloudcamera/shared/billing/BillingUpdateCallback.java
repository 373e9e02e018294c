/*
 * Listener told of subscription changes and asked to cancel subscriptions.
 */
package net.ixlavia.cloudcamera.shared.billing;

public interface BillingUpdateCallback
  {
    void BillingUpdate();

    boolean DoSubCancel(Subscription subToCancel);
  }
