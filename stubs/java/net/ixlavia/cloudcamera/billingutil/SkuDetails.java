/*
 * Stand-in for the Google Play In-app Billing v3 helper's product details, not Google Play
 * billing. The stand-in store lists no products, so none is ever made.
 */
package net.ixlavia.cloudcamera.billingutil;

public class SkuDetails
{
    String price;

    public String getPrice()
    {
        return price;
    }
}
