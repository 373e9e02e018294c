/*
 * Stand-in for the Google Play In-app Billing v3 helper's product details, not Google Play
 * billing: a product that the stand-in store lists, with its price.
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
