/*
 * Stand-in for the Google Play In-app Billing v3 helper, not Google Play billing: nothing is
 * sold. Setup succeeds, the store lists the products of the local file billing-standin.properties
 * (beside this class) with their prices, the inventory holds no purchase, and a purchase flow ends
 * as cancelled by the user. Only a test may add a purchase, with GiveTestPurchase.
 */
package net.ixlavia.cloudcamera.billingutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class IabHelper
{
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final ArrayList<Purchase> testPurchases = new ArrayList<Purchase>();
    volatile boolean setupDone = false;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey)
    {
    }

    /** For tests only: the inventory holds this purchase from now on. */
    public static void GiveTestPurchase(Purchase purchase)
    {
        synchronized (testPurchases)
        {
            testPurchases.add(purchase);
        }
    }

    /** For tests only: takes back every purchase given by GiveTestPurchase. */
    public static void ClearTestPurchases()
    {
        synchronized (testPurchases)
        {
            testPurchases.clear();
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Like the real helper, answer later on another thread, once the caller has gone on to
        // wait for the answer (or after a second).
        final Thread caller = Thread.currentThread();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    for (int i = 0; i < 100 && caller.getState() != Thread.State.WAITING; i++)
                        Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        }).start();
    }

    public boolean IsSetupDone()
    {
        return setupDone;
    }

    public void flagEndAsync()
    {
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
    {
        Inventory inventory = new Inventory();
        Properties prices = new Properties();
        try (InputStream in = IabHelper.class.getResourceAsStream("billing-standin.properties"))
        {
            prices.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        for (int i = 0; querySkuDetails && moreSkus != null && i < moreSkus.size(); i++)
        {
            SkuDetails details = new SkuDetails();
            details.price = prices.getProperty(moreSkus.get(i));
            if (details.price != null)
                inventory.details.put(moreSkus.get(i), details);
        }
        synchronized (testPurchases)
        {
            for (Purchase purchase : testPurchases)
                inventory.purchases.put(purchase.getSku(), purchase);
        }
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
    {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), queryInventory(querySkuDetails, moreSkus));
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData)
    {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
