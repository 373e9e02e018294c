/*
 * Keeps the app's view of the user's in-app subscription and drives purchases through IabHelper.
 * Init starts one worker thread that retries billing setup every second until it succeeds,
 * publishes the helper in mHelper, then loops forever: it refreshes purchases, offers queued
 * subscriptions to the registered callbacks for cancelling, and waits on subsToCanceList until
 * notified or 45 minutes pass. RefreshPurchases stores the best owned subscription in
 * bestSubscription, sets checkedSubs and tells every callback through BillingUpdate. ShowBuyDialog
 * and PurchaseProduct do nothing until that first check has run, and purchase results come back
 * through OnActivityResult.
 */
package net.ixlavia.cloudcamera.shared.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.billingutil.IabHelper;
import net.ixlavia.cloudcamera.billingutil.IabResult;
import net.ixlavia.cloudcamera.billingutil.Inventory;
import net.ixlavia.cloudcamera.billingutil.Purchase;
import net.ixlavia.cloudcamera.billingutil.SkuDetails;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

public class BillingHelper
  {
    /**
     * Request code passed to the purchase flow; OnActivityResult forwards only results carrying
     * this code to mHelper.
     */
    public static final int   BILING_REQUEST_CODE = 2329857;
    /**
     * Besides being handed to IabHelper, this string object is the monitor that guards
     * bestSubscription and checkedSubs in ShowBuyDialog, RefreshPurchases, ClearSubscription,
     * SubscriptionChecked, GetSubscription and Init.
     */
    static String             base64EncodedPublicKey      = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Reset to false before each setup attempt and set true only by the setup listener on success;
     * the worker leaves its retry loop only when it is true.
     */
    static                     boolean  helperReady         = false;
    /**
     * Set when the buy dialog is shown and consumed by purchase result code 9, which then queues
     * the current best subscription for cancelling instead of refreshing.
     */
    static                      boolean launchedDialog       = false;
    /**
     * Stays null until billing setup succeeds on the worker thread; PurchaseProduct, EraseProduct
     * and OnActivityResult call it directly, so they need that setup to have finished.
     */
    static IabHelper mHelper = null;
    /**
     * True once RefreshPurchases has stored a result; ClearSubscription and the worker's cancel of
     * the current best set it back to false.
     */
    public static boolean checkedSubs = false;
    /**
     * Best owned subscription from the last successful refresh, or null when none is owned; it is
     * only read as valid while checkedSubs is true.
     */
    public static Subscription bestSubscription = null;
    /**
     * Listeners told of every subscription change and asked, in list order, to cancel queued
     * subscriptions.
     */
    static ArrayList<BillingUpdateCallback> callbacks = new ArrayList<BillingUpdateCallback>();
    /**
     * Also the monitor the worker waits on; AddSubToCancel and every purchase result notify it so
     * the worker wakes early.
     */
    static ArrayList<Subscription> subsToCanceList = new ArrayList<Subscription>(); // subscriptions queued for cancelling
    /**
     * Read and set while Init holds the subsToCanceList lock, so a second Init call returns
     * without starting another worker.
     */
    private static boolean subscriptionThreadStarted = false;
    private static Thread subsThread = null;

    /**
     * Builds one multi-line diagnostic string from the helper's flags, worker thread and IabHelper
     * state, and returns it as a one-element list.
     */
    public static ArrayList<String> dumpInfo()
      {
        ArrayList<String> stringMsgs = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        sb.append("Dumping billing helper\n");
        sb.append("\tHelpReady:" + helperReady + "\n");
        sb.append("\tcheckedSubs:" + checkedSubs + "\n");

        if (bestSubscription == null)
          {
            sb.append("\tbestSubscription is null\n");
          }
        else
          {
            sb.append("\tbestSubscription:" + bestSubscription.state.name() + "\n");
          }

        sb.append("\tsubscriptionThreadStarted:" + subscriptionThreadStarted + "\n");

        if (subsThread == null)
          {
            sb.append("\tsubsThread is null\n");
          }
        else
          {
            sb.append("\tsubsThread alive:" + Utility.ThreadRunning(subsThread) + "\n");
          }

        if (mHelper == null)
          {
            sb.append("\tmHelper is null");
          }
        else
          {
            sb.append("\tmHelper created");
            sb.append("\tmHelper setup done " + mHelper.IsSetupDone());
          }

        stringMsgs.add(sb.toString());
        return stringMsgs;
      }

    public static boolean IsHelperReady()
      {
        return helperReady;
      }

    /**
     * A subscription counts only after a completed check found a best one whose state is
     * PURCHASED; any other state, or no check yet, gives false.
     */
    public static boolean SubscriptionValid()
      {
        return checkedSubs && bestSubscription != null && bestSubscription.state.equals(Subscription.State.PURCHASED);
      }

    /**
     * Arming follows the tier of the valid subscription; NONE is the only SubType whose
     * canArmCameras is false.
     */
    public static boolean CanArmCameras()
      {
        if (!SubscriptionValid())
          return false;
        return bestSubscription.sku.subType.canArmCameras;
      }

    /**
     * Reads checkedSubs and bestSubscription under the shared lock so the two are seen together;
     * before the first check it only shows a loading toast and returns. Otherwise it tints the
     * table icons and sets up one button per offered tier and term, marking the one already owned.
     */
    public static void ShowBuyDialog(final Activity activity)
      {
        Sku currentSub = null;

        synchronized (base64EncodedPublicKey)
          {
            if (!checkedSubs)
              {
                Utility.ShortToast(activity, "Loading subscriptions...");
                return;
              }
            else
              {
                if (bestSubscription != null)
                  currentSub = bestSubscription.sku;
              }

          }

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_subscription);
        dialog.setTitle("This feature is subscriber only");

        //(re)set the colors of the table
        dialog.setCancelable(true);
        // Only ImageViews sitting directly inside TableRows are visited, and the exact class
        // comparison skips subclasses of either; an icon tagged green or red gets that color as a
        // multiply filter.
        TableLayout table = (TableLayout) dialog.findViewById(R.id.billingTableLayout);
        final int childcount = table.getChildCount();

        for (int i = 0; i < childcount; i++)
          {
            View o = table.getChildAt(i);

            if (o.getClass().equals(TableRow.class))
              {
                TableRow tr = (TableRow) o;
                int childcount2 = tr.getChildCount();

                for (int j = 0; j < childcount2; j++)
                  {
                    View o2 = tr.getChildAt(j);

                    if (o2.getClass().equals(ImageView.class))
                      {
                        ImageView iView = (ImageView) o2;
                        String tag = (String) iView.getTag();

                        if (tag.equals("green"))
                          {
                            iView.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                          }

                        if (tag.equals("red"))
                          {
                            iView.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                          }
                      }
                  }
              }
          }

        //monthly
        SetupButton(activity, (Button) dialog.findViewById(R.id.buttonMonthlyBasic),   Sku.FindSku(Sku.SubType.BASIC, false), currentSub, dialog);
        // FindSku returns the first match in Sku's list, so each button is tied to the newest
        // market key for its tier and term, e.g. GOLD monthly maps to gold_subs_monthly_2.
        SetupButton(activity, (Button) dialog.findViewById(R.id.buttonMonthlyGold),    Sku.FindSku(Sku.SubType.GOLD, false), currentSub, dialog);
        SetupButton(activity, (Button) dialog.findViewById(R.id.buttonMonthlyUnlim),   Sku.FindSku(Sku.SubType.UNLIMITED, false), currentSub, dialog);

        //annual
        SetupButton(activity, (Button) dialog.findViewById(R.id.buttonAnnualBasic),    Sku.FindSku(Sku.SubType.BASIC, true), currentSub, dialog);
        // UNLIMITED has no annual sku in Sku's list, so these five buttons cover every tier and
        // term on offer.
        SetupButton(activity, (Button) dialog.findViewById(R.id.buttonAnnualGold),     Sku.FindSku(Sku.SubType.GOLD, true), currentSub, dialog);

        // Recorded before showing so that a purchase result with code 9 can tell the flow came
        // from this dialog.
        launchedDialog = true;
        dialog.show();
      }

    /**
     * An owned equivalent sku, meaning the same level and term even under an older market key,
     * gets a green Owned label and no click handler; any other button shows the last known price
     * and launches the purchase flow when pressed.
     */
    private static void SetupButton(final Activity activity,
                                    Button newBuyButton,
                                    final Sku sku,
                                    Sku currentSub,
                                    final Dialog dialog)
      {
        if (currentSub != null && currentSub.IsEquivalent(sku))
          {
            //set it to say "Owned" in the button
            newBuyButton.setBackgroundColor(0xFF00DD00);

            newBuyButton.setText("Owned");
          }
        else
          {
            // GetPrice gives the price RefreshPurchases stored, which is null until a refresh has
            // seen store details for that key, or a dollar sign when no sku was found.
            newBuyButton.setText(Sku.GetPrice(sku));

            newBuyButton.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                  {
                    try
                      {
                        // The dialog closes only after the purchase flow launched without
                        // throwing; an exception is logged and leaves the dialog open.
                        PurchaseProduct(activity, sku);
                        dialog.dismiss();
                      }
                    catch (Exception e)
                      {
                        CamLogger.Error(e, true);
                      }
                  }
              });
          }
      }

    /**
     * The list has no lock and accepts duplicates, so adding the same callback twice makes it run
     * twice per notification.
     */
    public static void AddCallback(BillingUpdateCallback newCallback)
      {
        callbacks.add(newCallback);
      }

    /**
     * Removes every entry equal to the argument; stepping i back after a removal stops the element
     * that shifted into slot i from being skipped.
     */
    public static void RemoveCallback(BillingUpdateCallback newCallback)
      {
        for (int i = 0; i < callbacks.size(); i++)
          {
            if (callbacks.get(i).equals(newCallback))
              {
                callbacks.remove(i);
                i--;
              }
          }
      }

    /**
     * Only a purchase whose state equals the PURCHASED ordinal is sent to the server. Returns true
     * when the server answered with status OK or FAILED, and false for any other purchase state, a
     * null response or any other status.
     */
    public static boolean CancelIfActive(XmlSync xmlSync, Subscription sub)
      {
        //purchased, so check to see if we can cancel it against our server
        if (sub.purchase.getPurchaseState() == Subscription.State.PURCHASED.ordinal())
          {
            SubscriptionResponse sr = CancelAtServer(xmlSync, sub);

            if (sr != null)
              {
                if (sr.status.equals(SubscriptionResponse.Status.OK))
                  return true;

                if (sr.status.equals(SubscriptionResponse.Status.FAILED))
                  return true;
              }
          }

        return false;
      }

    /**
     * Wakes the worker from its timed wait so the queued subscription is handled now instead of
     * after up to 45 minutes.
     */
    private static void AddSubToCancel(Subscription sub)
      {
        synchronized (subsToCanceList)
          {
            subsToCanceList.add(sub);
            subsToCanceList.notifyAll();
          }
      }

    /**
     * Starts the subscription worker once per process; later calls return at once. Both locks are
     * held while the thread field and started flag are set. The worker registers Subscription and
     * SubscriptionResponse with XmlSync before any server call can need them, and builds one
     * IabHelper that is reused across setup retries and published to mHelper only after setup
     * succeeds.
     */
    public static void Init(final Context appContext)
      {

        synchronized (base64EncodedPublicKey)
          {
            synchronized (subsToCanceList)
              {
                if (subscriptionThreadStarted)
                  return;

                subsThread = new Thread(new Runnable()
                  {
                    public void run()
                      {
                        Thread.currentThread().setName("Subscription worker");
                        //register xml sync stuff

                        XmlSync.RegisterClass(new Subscription());
                        XmlSync.RegisterClass(new SubscriptionResponse());

                        //init the in app helper
                        final IabHelper mHelperTemp = new IabHelper(appContext, base64EncodedPublicKey);

                        //retry setup until it succeeds
                        while (true)
                          {
                            try
                              {
                                // Initialize the SDK
                                final Object finishedNotify = new Object();

                                // Cleared before each attempt so a success from an earlier attempt
                                // cannot end the retry loop.
                                helperReady = false;
                                mHelperTemp.startSetup(new IabHelper.OnIabSetupFinishedListener()
                                  {
                                    public void onIabSetupFinished(IabResult result)
                                      {
                                        try
                                          {
                                            if (!result.isSuccess())
                                              {
                                                // Oh noes, there was a problem.
                                                CamLogger.Error("Starting in app biling failed");
                                              }
                                            else
                                              {
                                                // Hooray, IAB is fully set up.
                                                helperReady = true;
                                                CamLogger.Info("IAB enabled.");
                                              }
                                          }
                                        catch (Exception e)
                                          {
                                            CamLogger.Error(e, true);
                                          }

                                        //whether we fail or succeed, wakeup the caller
                                        synchronized (finishedNotify)
                                          {
                                            // Wakes the worker on failure as well, so it can sleep
                                            // and retry instead of blocking for good.
                                            finishedNotify.notify();
                                          }
                                      }
                                  });

                                //wait for setup to complete
                                synchronized (finishedNotify)
                                  {
                                    // Blocks the worker until the setup listener notifies; the
                                    // outcome is then read from helperReady.
                                    finishedNotify.wait();
                                  }

                                if (helperReady)
                                  break;

                                CamLogger.Info("Billing setup failed. Trying again");
                              }
                            catch (Exception e)
                              {
                                CamLogger.Error(e, true);
                              }

                            // One second between attempts, reached only after a failed setup or an
                            // exception, since success breaks out first.
                            Utility.Sleep(1000);
                          }

                        CamLogger.Info("Billing helper ready. Starting thread.");
                        // From here on the other methods can use mHelper.
                        mHelper = mHelperTemp;

                        //main loop
                        while (true)
                          {
                            //sub to cancel list
                            try
                              {
                                boolean doRefresh;
                                //process the subscription cancel list
                                {
                                  // Each pass refreshes purchases without cancelling, then takes
                                  // at most one queued subscription; when a callback cancels it,
                                  // doRefresh makes the loop refresh again and take the next one,
                                  // so the queue drains one entry per refresh.
                                  do
                                    {
                                      doRefresh = false;
                                      RefreshPurchases(false);
                                      Subscription sub = null;

                                      synchronized (subsToCanceList)
                                        {
                                          if (!subsToCanceList.isEmpty())
                                            {
                                              sub = subsToCanceList.remove(0);
                                            }
                                        }

                                      // The same subscription is offered to the callbacks in order
                                      // until one returns true, with a one-second pause between
                                      // rounds; a callback that throws is logged, followed by a
                                      // five-second pause, and the next callback is tried.
                                      while (sub != null)
                                        {

                                          for (int i = 0; i < callbacks.size(); i++)
                                            {
                                              BillingUpdateCallback callback = callbacks.get(i);

                                              try
                                                {
                                                  if (callback.DoSubCancel(sub))
                                                    {
                                                      // When the cancelled subscription is the current
                                                      // best, matched by market key, the best and checked
                                                      // flag are cleared and listeners told, so nothing
                                                      // treats it as valid until the next refresh.
                                                      if (bestSubscription != null && bestSubscription.sku.marketKey.equals(sub.sku.marketKey))
                                                        {
                                                          bestSubscription = null;
                                                          checkedSubs = false;
                                                          NotifySubscriptionChange();
                                                        }

                                                      //need to refresh incase stuff was cancelled
                                                      doRefresh = true;
                                                      sub = null;
                                                      break;
                                                    }
                                                }
                                              catch (Exception ex)
                                                {
                                                  CamLogger.Error("Exception in subscription worker");
                                                  CamLogger.Error(ex, true);
                                                  Utility.Sleep(5000);
                                                }
                                            }

                                          if (sub != null && !doRefresh)
                                            {
                                              Utility.Sleep(1000);
                                            }
                                        }
                                    }
                                  while (doRefresh);
                                }
                              }
                            catch (Exception ex)
                              {
                                CamLogger.Error("Exception in subscription worker");
                                CamLogger.Error(ex, true);
                                Utility.Sleep(5000);
                                // After an error the timed wait is skipped and the loop starts
                                // over after five seconds.
                                continue;
                              }

                            // Waits until AddSubToCancel or a purchase result notifies, or at most
                            // 45 × 60 × 1000 = 2,700,000 ms, before the next refresh.
                            synchronized (subsToCanceList)
                              {
                                try
                                  {
                                    subsToCanceList.wait(45 * 60 * 1000);
                                  }
                                catch (InterruptedException ex)
                                  {
                                    CamLogger.Error(ex, true);
                                  }
                              }
                          }
                      }
                  });

                subsThread.start();
                subscriptionThreadStarted = true;
              }
          }
      }

    /**
     * Queries the store for every known market key, records each returned price and picks the best
     * owned subscription. The first purchase found in list order becomes bestSub; each later one
     * replaces it when bestSub.IsBetter(testsub) holds. With cancelWorse, whichever of the pair
     * loses is queued for cancelling if its state is PURCHASED, so owning monthly and annual gold
     * leaves one kept and the other queued.
     */
    public static boolean RefreshPurchases(boolean cancelWorse)
      {
        Inventory inventory = null;

        try
          {
            // Any failure of the query, including one thrown because setup has not finished,
            // returns false and leaves bestSubscription and checkedSubs unchanged.
            inventory = mHelper.queryInventory(true, Sku.skuNames);
          }
        catch (Exception ex)
          {
            return false;
          }

        if (inventory != null)
          {
            Subscription bestSub = null;

            // Iterates in Sku's list order, newest keys first, which decides which purchase is
            // seen first and becomes the starting best.
            for (Sku sku : Sku.skus)
              {
                if (inventory.hasDetails(sku.marketKey))
                  {
                    SkuDetails sd = inventory.getSkuDetails(sku.marketKey);
                    Sku.UpdatePrice(sku.marketKey, sd.getPrice());
                  }

                //NOTE that this MIGHT be different than the current subscription because we may have
                //a bunch of valid ones - for example if the user has both monthly and annual gold active
                if (inventory.hasPurchase(sku.marketKey))
                  {
                    Purchase purchase = inventory.getPurchase(sku.marketKey);

                    if (bestSub == null)
                      {
                        bestSub = new Subscription(purchase);
                      }
                    else
                      {
                        Subscription testsub = new Subscription(purchase);

                        if (bestSub.IsBetter(testsub))
                          {
                            if (cancelWorse)
                              {
                                //purchased, so need to cancel this sub at our end
                                if (bestSub.state.equals(Subscription.State.PURCHASED))
                                  AddSubToCancel(bestSub);
                              }

                            bestSub = testsub;
                          }
                        else if (cancelWorse && testsub.state.equals(Subscription.State.PURCHASED))
                          {
                            //purchased, so need to cancel this sub at our end
                            AddSubToCancel(testsub);
                          }
                      }
                  }
              }

            // Both fields change together under the lock, so readers never see a new best paired
            // with an old checked flag.
            synchronized (base64EncodedPublicKey)
              {
                bestSubscription = bestSub;
                checkedSubs = true;
              }

            // Listeners are told after every successful query, even when the best subscription did
            // not change.
            NotifySubscriptionChange();
            return true;
          }
        else
          {
            CamLogger.Error("Inventory returned null");
            return false;
          }
      }

    /**
     * Calls every listener on the caller's thread, which may be the worker or a purchase listener;
     * a listener that throws is logged and the rest still run.
     */
    static void NotifySubscriptionChange()
      {
        for (BillingUpdateCallback callback : callbacks)
          {
            try
              {
                callback.BillingUpdate();
              }
            catch (Exception e)
              {
                CamLogger.Error(e, true);
              }
          }
      }

    /**
     * Makes SubscriptionValid, CanArmCameras and GetSubscription report no subscription until the
     * next successful refresh.
     */
    public static void ClearSubscription()
      {
        synchronized (base64EncodedPublicKey)
          {
            bestSubscription = null;
            checkedSubs = false;
          }

        NotifySubscriptionChange();
      }

    public static boolean SubscriptionChecked()
      {
        synchronized (base64EncodedPublicKey)
          {
            return checkedSubs;
          }
      }

    /**
     * Returns the best subscription only when a check has run and its state is PURCHASED,
     * otherwise null, so callers need no further state test.
     */
    public static Subscription GetSubscription()
      {
        synchronized (base64EncodedPublicKey)
          {
            if (checkedSubs && bestSubscription != null && bestSubscription.state == Subscription.State.PURCHASED)
              return bestSubscription;
          }

        return null;
      }

    /**
     * Sends the subscription as the only parameter of the server's XCCancelSubscription call and
     * asks for a SubscriptionResponse back; a null result means the call failed and is only
     * logged.
     */
    public static SubscriptionResponse CancelAtServer(XmlSync xmlSync, Subscription sub)
      {
        CamLogger.Info("Calling XCCancelSubscription");

        //send it up to the server so it can see whether or not it needs to be cancelled
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(sub);
        SubscriptionResponse subResponse = (SubscriptionResponse) xmlSync.CallRemoteFunction(true, 30000L,
                                                                                             "XCCancelSubscription",
                                                                                             SubscriptionResponse.class,
                                                                                             paramsArrayList);

        if (subResponse == null)
          {
            CamLogger.Info("XCCancelSubscription failed");
          }
        else
          {
            CamLogger.Info("XCCancelSubscription succeded with sub status " + subResponse.status.name());
          }

        return subResponse;
      }

    /**
     * Same exchange as CancelAtServer but against XCVerifySubscription, with the market key added
     * to both log lines.
     */
    public static SubscriptionResponse VerifyAtServer(XmlSync xmlSync, Subscription sub)
      {
        CamLogger.Info("Calling XCVerifySubscription");

        //send it up to the server so it can be verified
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(sub);
        SubscriptionResponse subResponse = (SubscriptionResponse) xmlSync.CallRemoteFunction(true, 30000L,
                                                                                             "XCVerifySubscription",
                                                                                             SubscriptionResponse.class,
                                                                                             paramsArrayList);

        if (subResponse == null)
          {
            CamLogger.Info("XCVerifySubscription failed using sub " + sub.sku.marketKey);
            subResponse = null;
          }
        else
          {
            CamLogger.Info("XCVerifySubscription succeded with sub status " + subResponse.status.name() + " using sub " + sub.sku.marketKey);
          }

        return subResponse;
      }

    /**
     * Runs an asynchronous inventory query for the single item. When the query succeeds and the
     * item is among the purchases, the purchase is erased from the returned inventory and its
     * token logged; a failed query is only logged.
     */
    public static void EraseProduct(final Activity activity, final String item)
      {

        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
          {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
              {
                // Release the callback lock
                mHelper.flagEndAsync();

                if (result.isFailure())
                  {
                    // handle error
                    CamLogger.Error("Query failed");
                    return;
                  }

                if (inventory.hasPurchase(item))
                  {
                    Purchase purchasedItem = inventory.getPurchase(item);

                    //just erase it
                    String token = purchasedItem.getToken();
                    inventory.erasePurchase(item);
                    CamLogger.Info("Item " + item + " already purchased with token " + token);
                  }
              }
          };

        // flagEndAsync is called before starting the query and again in the listener once it
        // finishes.
        mHelper.flagEndAsync();
        ArrayList<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(item);
        mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
      }

    /**
     * Launches the subscription purchase flow only after a subscription check has finished,
     * otherwise returns false. The outcome arrives later in the listener, which refreshes or
     * queues cancels depending on the response code and then always wakes the worker.
     */
    public static boolean PurchaseProduct(final Activity activity, final Sku sku)
      {
        if (!checkedSubs)
          return false;

        // launch the purchase flow
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
          {
            // Callback for when a purchase is finished
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
              {
                // Release the callback lock
                mHelper.flagEndAsync();

                // Check return codes
                switch (result.getResponse())
                  {
                    // These two codes refresh with cancelWorse, so every purchased subscription
                    // that loses to the new best is queued for the worker.
                    case -1005:
                    case 1:
                      RefreshPurchases(true);

                      //wake up the sub thread so we can process the cancel if need be
                      synchronized (subsToCanceList)
                        {
                          subsToCanceList.notifyAll();
                        }

                      break;
                    // Code 0 queues the previous best for cancelling; the worker refreshes
                    // purchases before it takes that entry from the queue.
                    case 0:
                      if (checkedSubs && bestSubscription != null)
                        AddSubToCancel(bestSubscription);
                      break;
                    // Codes 3 to 8 only refresh the purchase state without cancelling anything.
                    case 3:
                      RefreshPurchases(false);
                      break;
                    case 4:
                      RefreshPurchases(false);
                      break;
                    case 5:
                      RefreshPurchases(false);
                      break;
                    case 6:
                      RefreshPurchases(false);
                      break;
                    case 7:
                      RefreshPurchases(false);
                      break;
                    case 8:
                      RefreshPurchases(false);
                      break;
                    // Code 9 queues the current best for cancelling only when the buy dialog
                    // launched this flow, and clears that flag; otherwise it just refreshes. With
                    // no known subscription it does nothing.
                    case 9:
                      if (checkedSubs && bestSubscription != null)
                        {
                          if (launchedDialog)
                            {
                              AddSubToCancel(bestSubscription);
                              launchedDialog = false;
                            }
                          else
                            {
                              RefreshPurchases(false);
                            }
                        }
                      break;
                    // Any other code only wakes the worker below.
                    default:
                      break;
                  }

                //wake up the sub thread
                synchronized (subsToCanceList)
                  {
                    subsToCanceList.notifyAll();
                  }
              }
          };

        mHelper.flagEndAsync();
        // The payload sent with the purchase joins the device ID and user name with a colon.
        mHelper.launchSubscriptionPurchaseFlow(activity, sku.marketKey, BILING_REQUEST_CODE, mPurchaseFinishedListener,
                                               StoredPreferences.GetDeviceID() + ":" + StoredPreferences.GetUserName());
        return true;
      }

    /**
     * Must be called from the activity's result handler; results with any other request code are
     * ignored here.
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data)
      {
        if (requestCode == BILING_REQUEST_CODE)
          {
            mHelper.handleActivityResult(requestCode, resultCode, data);
          }
      }
  }
