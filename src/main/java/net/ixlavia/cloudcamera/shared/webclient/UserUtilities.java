/*
 * Looks up the device's Google accounts through AccountManager and gets OAuth2 tokens for the
 * userinfo.email scope. The interactive path, GetTokenForName, issues requests with a new
 * UserUtilities as the callback. It then blocks on a shared lock until run stores the result in
 * static fields and wakes it, and it can invalidate the cached token first so that a fresh one is
 * issued. The background path, GetBackgroundTokenForName, uses a future with a timeout instead of
 * a callback.
 */
package net.ixlavia.cloudcamera.shared.webclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;

public class UserUtilities implements AccountManagerCallback<Bundle>
{
    /**
     * OAuth2 scope string passed as the token type to every getAuthToken request.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

    /**
     * The lock and the three fields below are static and shared by every request. run writes them
     * and GetAccountManagerToken reads them after waking, so they hold only the latest result.
     */
    private static Object authLockObject = new Object();
    private static boolean authSuccess = false;
    private static String token = null;
    private static boolean tryAgain = true;

    // fetches a non-null array of account objects for this Android device
    public static Account[] GetGoogleAccounts(Context context) {
        Account[] accounts;
        AccountManager accountManager = AccountManager.get(context);
        // "com.google" limits the results to Google accounts.
        accounts = accountManager.getAccountsByType("com.google");

        return accounts;
    }

    /**
     * Returns the first Google account whose name exactly equals accountName, or null when none
     * matches, which includes a null accountName.
     */
    public static Account GetAccountForName(Context context, String accountName) {
        Account[] accounts;
        AccountManager accountManager = AccountManager.get(context);
        accounts = accountManager.getAccountsByType("com.google");

        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equals(accountName)) {
                return accounts[i];
            }
        }

        return null;
    }

    // fetches a non-null array of account names for this Android device
    public static String[] GetGoogleAccountNames(Context context) {
        Account[] accounts;
        AccountManager accountManager = AccountManager.get(context);
        accounts = accountManager.getAccountsByType("com.google");

        String[] names = new String[accounts.length];

        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }

        return names;
    }

    /**
     * AccountManager callback that stores the token and whether it arrived, then notifies under
     * the lock to wake the thread waiting in GetAccountManagerToken. Only cancellation clears
     * tryAgain; every other failure leaves it set, so the caller retries.
     */
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle bundle = future.getResult();
            token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            authSuccess = true;
        } catch (AuthenticatorException ae) {
            authSuccess = false;
        } catch (OperationCanceledException oce) {
            // operation was cancelled, stop retrying
            tryAgain = false;
            authSuccess = false;
        } catch (IOException io) {
            authSuccess = false;
        } catch (Exception e) {
            authSuccess = false;
        }

        synchronized (authLockObject) {
            authLockObject.notify();
        }
    }

    /**
     * Blocks until it has a non-empty token, and returns null on cancellation or on any exception,
     * such as an interrupted wait. With invalidate set, the first pass fetches the cached token
     * and invalidates it so the next request yields a new one: fetch T1, invalidate T1, fetch T2,
     * return T2. A failure that is not a cancellation loops again with no limit.
     */
    public static String GetAccountManagerToken(Activity context, Account selectedAccount, boolean invalidate) {
        AccountManager accountManager = AccountManager.get(context);
        boolean firstToken;
        boolean gotToken = false;

        try {
            firstToken = invalidate;
            tryAgain = true;
            do {
                if (firstToken) {
                    authSuccess = false;

                    // fetch the current token so it can be invalidated
                    synchronized (authLockObject) {
                        // The request is issued while holding the lock, and wait releases it, so
                        // run cannot notify before this thread is waiting and the wake-up cannot
                        // be missed.
                        accountManager.getAuthToken(
                                selectedAccount, SCOPE, null, context,
                                new UserUtilities(), null);
                        authLockObject.wait();
                    }

                    // invalidate on success, otherwise retry unless cancelled
                    if (authSuccess) {
                        firstToken = false;
                        accountManager.invalidateAuthToken("com.google", token);
                    } else {
                        if (!tryAgain) {
                            return null;
                        }
                    }
                }

                authSuccess = false;

                synchronized (authLockObject) {
                    accountManager.getAuthToken(
                            selectedAccount, SCOPE, null, context, new UserUtilities(), null);
                    authLockObject.wait();
                }

                // keep trying until a non-empty token arrives, unless cancelled
                if (authSuccess) {
                    // A success with a null or empty token keeps the loop going, just like a
                    // failure that was not a cancellation.
                    if (token != null && !token.isEmpty()) {
                        gotToken = true;
                    }
                } else {
                    if (!tryAgain) {
                        return null;
                    }
                }
            } while (!gotToken);
        } catch (Exception e) {
            CamLogger.Error(e, true);
            return null;
        }

        return token;
    }

    /**
     * Non-interactive fetch: getAuthToken is called with notifyAuthFailure false and no callback,
     * and the future blocks for at most msTimeout milliseconds. A timeout returns null through the
     * catch. So does a missing token, because calling toString on it throws.
     */
    private static String GetTokenBackground(Context context, Account selectedAccount, boolean invalidate, int msTimeout) {
        String accessToken = null;

        try {
            AccountManager am = AccountManager.get(context);
            AccountManagerFuture<Bundle> future = am.getAuthToken(selectedAccount, SCOPE, false, null, null);
            Bundle bundle = future.getResult(msTimeout, TimeUnit.MILLISECONDS);
            accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN).toString();

            if (invalidate) {
                am.invalidateAuthToken("com.google", accessToken);
                // One recursive call with invalidate false fetches the replacement token, so the
                // whole call can wait up to twice msTimeout.
                accessToken = GetTokenBackground(context, selectedAccount, false, msTimeout);
            }
        } catch (Exception e) {
            CamLogger.Error(e, true);
            accessToken = null;
        }

        return accessToken;
    }

    /**
     * Takes an Activity because the interactive request may use it to prompt the user.
     */
    public static String GetTokenForName(Activity activity, String accountName, boolean invalidate) {
        String accessToken = null;

        Account selectedAccount = GetAccountForName(activity, accountName);

        // A name with no matching account returns null after logging to Crashlytics and BugSense,
        // with the device ID included when one is stored.
        if (selectedAccount == null) {
            if (StoredPreferences.IsDeviceValid()) {
                Crashlytics.log("Tried to get token for null account on device " + StoredPreferences.GetDeviceID());
                BugSenseHandler.sendEvent("Tried to get token for null account on device " + StoredPreferences.GetDeviceID());
            } else {
                Crashlytics.log("Tried to get token for null account on unknown device");
                BugSenseHandler.sendEvent("Tried to get token for null account on unknown device");
            }
        } else {
            accessToken = GetAccountManagerToken(activity, selectedAccount, invalidate);
        }

        return accessToken;
    }

    /**
     * Same lookup as GetTokenForName, but with no logging for a missing account, and it uses the
     * timed, non-interactive path.
     */
    public static String GetBackgroundTokenForName(Context context, String accountName, boolean invalidate, int msTimeout) {
        String accessToken = null;
        Account selectedAccount = GetAccountForName(context, accountName);

        if (selectedAccount == null) {
            accessToken = null;
        } else {
            accessToken = GetTokenBackground(context, selectedAccount, invalidate, msTimeout);
        }

        return accessToken;
    }
}
