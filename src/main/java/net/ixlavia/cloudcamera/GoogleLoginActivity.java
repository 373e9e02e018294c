/*
 * Runs the sign-in screen: it lists the Google account names from UserUtilities, and when one is
 * tapped, or when a user name and a valid device are already stored, it asks AccountController for
 * an auth token while a progress view is shown. AccountController reports each step back through
 * AccountNotify, which acts as a state machine. It starts the next step (device ID, account
 * verification, device creation or device server lookup) on a new thread until DeviceServerValid
 * moves on to the events screen or to Facebook login. The shared cancelObject monitor and the
 * webActionCancelled flag let the Cancel button wake waiting requests and keep later steps from
 * starting.
 */
package net.ixlavia.cloudcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.facebook.internal.Utility;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.AccountNotifyReceiver;
import net.ixlavia.cloudcamera.shared.webclient.UserUtilities;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectManager;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraDBManager;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareDBManager;

public class GoogleLoginActivity extends Activity implements AccountNotifyReceiver, AdapterView.OnItemClickListener {

    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private TextView mLoginErrorMessageView;
    private TextView mNoAccountsWarning;
    private TextView textViewVersion;

    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Holds the most recently created instance; the threads started in AccountNotify pass it to
     * AccountController, and MoveToLogin relaunches its class.
     */
    public static GoogleLoginActivity loginActivity = null;

    /**
     * Backs the list adapter, so a clicked position indexes it directly; PopulateAccountList
     * replaces the array and the adapter together.
     */
    String[] accountNames = null;
    ListView accountsListView = null;
    /**
     * Account being signed in: the tapped list entry, or the stored user name during auto-login;
     * it is passed to the token and account verify requests.
     */
    String currentAccount = null;

    /**
     * Set by Cancel and cleared whenever a login starts; while it is set, the token and device
     * branches of AccountNotify start no new step.
     */
    boolean webActionCancelled = false;

    /**
     * Monitor handed to each AccountController background call; StopRequests notifies it.
     */
    private Object cancelObject = new Object();

    /**
     * Runs billing setup and then certificate loading, in that order, on one named thread so
     * onCreate is not blocked by them.
     */
    private void StartCertLoad(final Context context) {
        // Start loading certificate in background thread
        Thread t = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("Cert loader");
                BillingHelper.Init(context);
                ConnectManager.LoadCert();
            }
        });
        t.start();

    }

    /**
     * Opens the event, camera and share databases on the calling thread; onCreate runs this before
     * the certificate thread starts.
     */
    private void StartAllDatabases() {
        // Start the event DB
        EventDBManager.Init(this);
        // Start the camera DB
        CameraDBManager.Init(this);
        // Start the shared DB
        ShareDBManager.Init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountController.SetErrorActivity(this);

        // Crash reporting starts before the rest of setup so that failures there are captured.
        BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");
        Crashlytics.start(this);

        loginActivity = this;

        CamLogger.ReloadSettings(getApplicationContext());

        // Keep it in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Starts the databases
        StartAllDatabases();
        // Start loading certificate in background thread
        StartCertLoad(this);

        SharedInitialize.Init(getApplicationContext());

        // Registers this activity as the AccountNotify receiver before any token request below is
        // issued.
        AccountController.SetCallback(this);

        setContentView(R.layout.activity_googlelogin);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        mLoginErrorMessageView = (TextView) findViewById(R.id.textViewGoogleError);
        accountsListView = (ListView) findViewById(R.id.listViewGoogleAccount);
        mNoAccountsWarning = (TextView) findViewById(R.id.textViewNoAccounts);
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);

        // Fill the version text
        try {
            // getPackageInfo throws when the package is not found; the catch then logs the failure
            // and leaves the label as the layout set it.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            textViewVersion.setText(versionName);
        }
        catch (Exception ex) {
            CamLogger.Error("version not found");
        }

        findViewById(R.id.cancel_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        cancelWebAction();
                    }
                });

        PopulateAccountList();

        // If we have a user name stored then automatically log in
        CheckForAutoLogin(false);

    }

    /**
     * Rebuilds the adapter from the current account names; an empty array shows the no-accounts
     * warning above an empty list.
     */
    private void PopulateAccountList() {
        accountNames = UserUtilities.GetGoogleAccountNames(this);
        // Set list data
        ArrayAdapter<String> accountArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountNames);
        accountsListView.setAdapter(accountArrayAdapter);
        accountsListView.setOnItemClickListener(this);

        if (accountNames.length == 0) mNoAccountsWarning.setVisibility(View.VISIBLE);
        else mNoAccountsWarning.setVisibility(View.GONE);
    }

    /**
     * The configuration has changed, check orientation was fixed
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait is requested again on every configuration change.
        super.onConfigurationChanged(newConfig);

        // Keep it in portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        AccountController.SetErrorActivity(this);

        // Refreshed on each resume so the list matches the accounts present at that moment.
        PopulateAccountList();

        // Reports the app install to the Facebook SDK, using the application id that the Facebook
        // Utility reads for this context.
        Settings.publishInstallAsync(this, Utility.getMetadataApplicationId(this));// For Facebook install tracking
        super.onResume();
    }

    /**
     * Automatically perform login if a user name and a valid device are stored
     *
     * @return true if a login was started
     */
    private boolean CheckForAutoLogin(boolean noSlide) {
        boolean ret = true;
        // Both a stored user name and a valid device are needed; if either is missing, the account
        // form is shown and false is returned, e.g. a stored name with an invalid device still
        // waits for a tap.
        if (!StoredPreferences.CheckUserName() || !StoredPreferences.IsDeviceValid()) {
            showProgress(false, noSlide);
            ret = false;
        } else {
            CamLogger.Info("Performing login");
            // Wakes any request still waiting on cancelObject before the new login begins.
            StopRequests();

            ShowLoginText();
            showProgress(true, noSlide);

            // Cleared so that notifications from this new login are acted on.
            webActionCancelled = false;

            currentAccount = StoredPreferences.GetUserName();
            AccountController.StartGetAuthToken(this, currentAccount);
        }
        return ret;
    }

    /**
     * Attempts to sign in with the selected account.
     */
    public void AttemptLogin() {
        boolean cancel = false;

        StopRequests();

        if (!cancel) {
            ShowLoginText();
            showProgress(true, true);

            webActionCancelled = false;

            // Connect the account
            AccountController.StartGetAuthToken(this, currentAccount);
        }
    }

    /**
     * Uses the stored user name in the status text when one exists, otherwise the generic
     * signing-in string.
     */
    private void ShowLoginText() {
        if (StoredPreferences.CheckUserName())
            mLoginStatusMessageView.setText("Signing in as " + StoredPreferences.GetUserName() + "...");
        else
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
    }

    private void StopRequests() {
        // notify wakes at most one thread waiting on cancelObject, and only if one is waiting at
        // that moment; Object.notify requires holding the lock.
        synchronized (cancelObject) {
            cancelObject.notify();
        }
    }

    private void cancelWebAction() {
        try {
            // Set first so that notifications arriving during the wipe below start no new token or
            // device step.
            webActionCancelled = true;
            mLoginStatusMessageView.setText("Cancelling login...");
            StopRequests();
            // Clears the stored user name that CheckForAutoLogin checks, plus the Facebook id,
            // camera data and downloaded flag.
            StoredPreferences.SetUsername(false, null);
            StoredPreferences.SetFacebookID(null);
            CameraDBManager.ClearAllData(this);
            net.ixlavia.cloudcamera.viewer.shared.Settings.SetCamsDownloaded(false);
        } catch (Exception ex) {
            CamLogger.Error(ex, true);
        }
        // Runs even if the wipe threw, returning to the account list.
        showProgress(false, false);
    }

    /**
     * Shows or hides the progress UI, toggling the login form accordingly.
     */
    @SuppressLint("NewApi")
    private void showProgress(final boolean show, boolean noSlide) {
        // View.post queues the change on the UI thread, so this can be called from the threads
        // that deliver AccountNotify.
        mLoginStatusView.post(new Runnable() {
            @Override
            public void run() {
                if (show) ShowLoginText();
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void AccountNotify(final Context context, final Notification command, WebResponse response) {
        CamLogger.Info("GoogleLogin: Notify called with " + command);

        // Stop all requests when notification received
        StopRequests();

        // The four failure cases fall through: they pause one second and then retry through the
        // same branch as the three success cases.
        switch (command) {
            case DeviceAddFailed:
            case DeviceGetServerFailed:
            case DeviceIDDuplicate:
            case DeviceIDCheckUniqueFailed:
                net.ixlavia.cloudcamera.shared.Utility.Sleep(1000L);
            case TokenCreated:
            case DeviceAdded:
            case DeviceIDCreated:
                if (!webActionCancelled) {
                    // The branch depends on stored state: with no valid device a device ID is
                    // created; with a valid device and a stored user name the device server is
                    // fetched; with a valid device and no stored name currentAccount is verified
                    // or created. E.g. TokenCreated on first use, with no device, starts device ID
                    // creation, and a later DeviceIDCreated comes back here.
                    if (!StoredPreferences.IsDeviceValid()) {

                        // generate device id on separate thread
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                CamLogger.Info("Creating device ID from " + command);
                                AccountController.StartCreateDeviceID(loginActivity, cancelObject);
                            }
                        });
                        t.start();

                    } else if (StoredPreferences.CheckUserName()) {
                        // Get the device server
                        CamLogger.Info("Getting device server");
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                AccountController.StartGetDeviceServer(loginActivity, cancelObject);
                            }
                        });
                        t.start();
                    } else {
                        // Account name verifying so we have a device id
                        CamLogger.Info("Creating/Verifying account");
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                AccountController.StartVerifyOrCreateAccount(loginActivity, currentAccount, cancelObject);
                            }
                        });
                        t.start();
                    }
                }
                break;

            case AccountVerified:
                if (command == Notification.AccountVerified) {
                    CamLogger.Error("Account verified/created");
                }
                // Once the account is verified, the device is created; a later DeviceAdded
                // re-enters the branch above.
                if (!webActionCancelled) {
                    // Create the device on a separate thread
                    CamLogger.Info("Creating device");
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            AccountController.StartCreateDevice(loginActivity, cancelObject);
                        }
                    });
                    t.start();
                }
                break;

            case AccountVerifyFailed:
                // Waits one second, then restarts the login screen on the UI thread with progress
                // shown and the cancel flag reset, and waits another second before returning.
                net.ixlavia.cloudcamera.shared.Utility.Sleep(1000L);

                mLoginErrorMessageView.post(new Runnable() {
                    @Override
                    public void run() {

                        CamLogger.Error("Device add failed, trying again");

                        showProgress(true, true);
                        webActionCancelled = false;

                        MoveToLogin();

                    }
                });

                net.ixlavia.cloudcamera.shared.Utility.Sleep(1000L);

                break;

            case DeviceServerValid:
                // The server was valid so now let the user go
                CamLogger.Error("Device server found");
                String fbID = StoredPreferences.GetFacebookID();
                // && binds tighter than ||, so the user goes to the events screen if Facebook was
                // skipped or a non-blank Facebook id is stored; e.g. an id of "  " with no skip
                // goes to Facebook login.
                if (StoredPreferences.IsFacebookSkipped() || fbID != null && !fbID.trim().isEmpty())
                    MoveToActivity(EventCamSwipeActivity.class);
                else
                    MoveToFacebookLogin();
                break;

            case UserNameInvalid:
            case TokenCreateFailed:
                // Pauses, wipes the stored user name and camera data, then shows the error and
                // relaunches the login screen on the UI thread, so the next attempt starts from
                // choosing an account.
                net.ixlavia.cloudcamera.shared.Utility.Sleep(1000L);
                CamLogger.Info("Wiping data");
                // Wipe user data and perform login again
                StoredPreferences.SetUsername(false, null);
                CameraDBManager.ClearAllData(this);
                net.ixlavia.cloudcamera.viewer.shared.Settings.SetCamsDownloaded(false);

                mLoginErrorMessageView.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false, true);
                        mLoginErrorMessageView.setText("Failed to login with your account. Please try again");
                        MoveToLogin();
                    }
                });

                break;

            case TokenInvalid:
                // On the UI thread, relaunches the login screen and requests a new token for
                // currentAccount.
                mLoginErrorMessageView.post(new Runnable() {
                    @Override
                    public void run() {

                        showProgress(true, true);
                        MoveToLogin();

                        CamLogger.Info("Getting account token");
                        AccountController.StartGetAuthToken(loginActivity, currentAccount);
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // accountNames is the array given to the adapter, so position maps straight to the tapped
        // name.
        currentAccount = accountNames[position];
        AttemptLogin();
    }

    private void MoveToActivity(Class<?> activityClass) {
        // Go to next activity
        Intent goToNextActivity = new Intent(getApplicationContext(), activityClass);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and removes the
        // activities above it; finish then closes this screen.
        goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToNextActivity);

        // Close google login activity
        finish();
    }

    private void MoveToLogin() {
        // Go to login
        Intent goToNextActivity = new Intent(getApplicationContext(), loginActivity.getClass());
        goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(goToNextActivity);

    }

    private void MoveToFacebookLogin() {
        // Go to next activity
        Intent goToNextActivity = new Intent(getApplicationContext(), FacebookLoginActivity.class);
        startActivity(goToNextActivity);

        // Close google login activity
        finish();
    }

}
