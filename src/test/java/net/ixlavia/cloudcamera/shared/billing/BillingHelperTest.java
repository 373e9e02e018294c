/*
 * Initialises shared state and the billing helper, polls for up to 20 s until the helper is ready
 * and the subscription has been checked, then expects no valid subscription, no arming and no
 * subscription object.
 */
package net.ixlavia.cloudcamera.shared.billing;

import static org.junit.Assert.*;

import net.ixlavia.cloudcamera.shared.SharedInitialize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    @Test
    public void reportsNoSubscriptionFromTheBillingStandIn() throws Exception {
        SharedInitialize.Init(RuntimeEnvironment.getApplication());
        BillingHelper.Init(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms; the asserts below report which of the two flags never came.
        while (!(BillingHelper.IsHelperReady() && BillingHelper.SubscriptionChecked()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(BillingHelper.IsHelperReady());
        assertTrue(BillingHelper.SubscriptionChecked());
        assertFalse(BillingHelper.SubscriptionValid());
        assertFalse(BillingHelper.CanArmCameras());
        assertNull(BillingHelper.GetSubscription());
    }
}
