/*
 * Stand-in for the Google Play In-app Billing v3 helper's inventory, not Google Play billing:
 * the purchases owned and the details of the products that the store lists, by SKU.
 */
package net.ixlavia.cloudcamera.billingutil;

import java.util.HashMap;

public class Inventory
{
    HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
    HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();

    public boolean hasDetails(String sku)
    {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return details.get(sku);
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
