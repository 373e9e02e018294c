/*
 * Stand-in for the Google Play In-app Billing v3 helper's inventory, not Google Play billing:
 * the purchases owned, by SKU. The stand-in store lists no products, so there are no details.
 */
package net.ixlavia.cloudcamera.billingutil;

import java.util.HashMap;

public class Inventory
{
    HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasDetails(String sku)
    {
        return false;
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return null;
    }

    public boolean hasPurchase(String sku)
    {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }

    public void erasePurchase(String sku)
    {
        purchases.remove(sku);
    }
}
