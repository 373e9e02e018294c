/*
 * Settings screen that shows the account name, device ID and subscription state, and offers
 * account deletion, a support e-mail, a local data refresh and subscription management. onCreate
 * starts logging, crash reporting and the camera, event and share list managers before it builds
 * the view. The subscription label is filled at once if BillingHelper has finished checking;
 * otherwise a background thread polls UpdateSubscriptionText every 500 ms. BillingUpdate starts
 * the same poll, and it is registered with BillingHelper only between onStart and onStop.
 * DeleteUserTask performs account deletion and, on success, clears the stored identity and
 * restarts the app.
 */
package net.ixlavia.cloudcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;

import net.ixlavia.cloudcamera.shared.AppRestartActivity;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.billing.BillingUpdateCallback;
import net.ixlavia.cloudcamera.shared.billing.Subscription;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.events.EventsListWrapper;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

public class AppSettingsActivity extends ViewerPauseActivity implements BillingUpdateCallback
{
	TextView textViewUserAccount;
	TextView textViewDeviceID;

	Button buttonEmailSupport;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Logger settings are reloaded first so that everything logged from here on follows the
		// current settings.
		CamLogger.ReloadSettings(getApplicationContext());

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		Crashlytics.start(this);

		CameraListManager.Start(getApplicationContext());
		EventsListWrapper.Init(getApplicationContext());
		ShareListManager.Start(getApplicationContext());

		setContentView(R.layout.activity_viewer_settings);

		TextView textViewWebLink = (TextView) findViewById(R.id.textViewWebLink);
		textViewWebLink.setMovementMethod(LinkMovementMethod.getInstance());

		textViewUserAccount = (TextView) findViewById(R.id.textViewUserAccount);
		textViewDeviceID = (TextView) findViewById(R.id.textViewDeviceID);
		buttonEmailSupport = (Button) findViewById(R.id.buttonEmailSupport);

		// The device ID is shown as upper-case hexadecimal with no prefix, so an ID of 255 reads
		// "FF".
		textViewDeviceID.setText(String.format("%X", StoredPreferences.GetDeviceID()));
		TextView textViewUserSubscription = (TextView) findViewById(R.id.textViewUserSubscription);

		if (BillingHelper.SubscriptionChecked())
		{
			Subscription subscription = BillingHelper.GetSubscription();
			if (subscription == null)
			{
				textViewUserSubscription.setText("None");
			}
			else
			{
				textViewUserSubscription.setText(subscription.GetName());
			}
		}
		else
		{
			textViewUserSubscription.setText("Checking...");
			// The poll runs until the billing check finishes. UpdateSubscriptionText posts the
			// label change to the UI thread, so this thread never touches views itself.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (!UpdateSubscriptionText())
					{
						Utility.Sleep(500);
					}
				}
			});
			t.start();
		}

		findViewById(R.id.buttonDeleteAccount).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (StoredPreferences.CheckUserName())
				{
					new DeleteUserTask().execute();
				}
			}
		});

		// The user must confirm before deletion. The task gets the application context because
		// onPostExecute needs it to clear the GCM server-registration flag.
		findViewById(R.id.buttonDeleteAccount).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(AppSettingsActivity.this);

				myAlertDialog.setTitle("Delete Account");
				myAlertDialog.setMessage("Are you sure you want to delete your Account?");

				myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DeleteUserTask dut = new DeleteUserTask();

						dut.context = getApplicationContext();
						dut.execute();
					}
				});

				myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing
					}
				});

				myAlertDialog.show();
			}
		});

		buttonEmailSupport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* Creating a new Intent for Email application */
				Intent email = new Intent(Intent.ACTION_SEND);

				// Device details from BugSenseGrabber, plus the stored device ID and user name, go
				// at the top of the e-mail body so the user sends them along with the problem
				// report.
				String phoneData =
						"Android Version: " + BugSenseGrabber.GetAndroidVer() + "\n" +
								"App version: " + BugSenseGrabber.GetAppVersion() + "\n" +
								"Phone Model: " + BugSenseGrabber.GetPhoneModel() + "\n" +
								"Phone brand: " + BugSenseGrabber.GetPhoneBrand() + "\n" +
								"Wifi on: " + BugSenseGrabber.GetWifiOn() + "\n" +
								"Locale: " + BugSenseGrabber.GetLocale() + "\n" +
								"Phone Net on: " + BugSenseGrabber.GetMobileOn() + "\n" +

								"2020 ID: " + StoredPreferences.GetDeviceID() + "\n" +
								"Username: " + StoredPreferences.GetUserName() + "\n" +

								"\n";
				String to[] = { "support@mail.example" };
				email.putExtra(Intent.EXTRA_EMAIL, to);

				// This will depend on the selected app
				String subject = "2020 Android Support";
				email.putExtra(Intent.EXTRA_SUBJECT, subject);

				String body = phoneData;
				body += "Please include the above information to help us troubleshoot any issues.\n";
				body += "Give the details of your problem below and we'll do our best to fix them.\n";
				body += "-------------------------------------------------------------------------\n";
				email.putExtra(Intent.EXTRA_TEXT, body);
				// need this to prompts email client only
				email.setType("message/rfc822");

				// The chooser lets the user pick a mail app each time instead of going straight to
				// a default.
				startActivity(Intent.createChooser(email, "Choose an Email client :"));
			}
		});

		findViewById(R.id.buttonClearData).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Marks the camera, event and share lists as out of date, then wakes EventSync so
				// the refresh can begin without waiting.
				new CameraListManager().UpdatesLost();
				new EventsListWrapper().TotalEventRefreshNeeded();
				new ShareListManager().UpdatesLost();
				EventSync.WakeUp();
			}
		});

		findViewById(R.id.buttonManageSubscriptions).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Buying is offered only when a user name is stored; otherwise the tap does
				// nothing.
				if (StoredPreferences.CheckUserName())
				{
					BillingHelper.ShowBuyDialog(AppSettingsActivity.this);
				}
			}
		});
	}

	/**
	 * Returns false while billing is still being checked, so the polling loops keep waiting. Once
	 * the check is done it posts the label update to the UI thread, because its callers run on
	 * background threads, and returns true. A null subscription shows "None".
	 */
	private boolean UpdateSubscriptionText()
	{
		if (BillingHelper.SubscriptionChecked())
		{
			final Subscription subscription = BillingHelper.GetSubscription();
			AppSettingsActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					TextView textViewUserSubscription = (TextView) findViewById(R.id.textViewUserSubscription);
					if (subscription == null)
					{
						textViewUserSubscription.setText("None");
					}
					else
					{
						textViewUserSubscription.setText(subscription.GetName());
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Sets this activity as the one AccountController reports errors on while it is in front.
		AccountController.SetErrorActivity(this);

		// The name is read again on every resume, so the label follows any change to the stored
		// user name.
		if (StoredPreferences.CheckUserName())
		{
			textViewUserAccount.setText(StoredPreferences.GetUserName());
		}
		else
		{
			textViewUserAccount.setText("");
		}

	}

	@Override
	protected void onStart()
	{
		// The callback is added here and removed in onStop, so BillingUpdate runs only while the
		// activity is started.
		BillingHelper.AddCallback(this);
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		BillingHelper.RemoveCallback(this);
		super.onStop();
	}

	@Override
	public void BillingUpdate()
	{
		// Starts the same 500 ms poll that onCreate uses, so the label changes only after
		// BillingHelper reports the check complete.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!UpdateSubscriptionText())
				{
					Utility.Sleep(500);
				}
			}
		});
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up navigation returns to the parent activity within the same task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Deletes the account off the UI thread behind a progress dialog. The dialog's Cancel button
	 * only sets a flag, and the background loop stops retrying the next time it checks that flag.
	 */
	private class DeleteUserTask extends AsyncTask<Void, Void, Boolean>
	{

		private ProgressDialog dialog = new ProgressDialog(AppSettingsActivity.this);
		private boolean cancelled = false;
		public Context context = null;

		@Override
		protected void onPreExecute()
		{
			cancelled = false;
			dialog.setMessage("Deleting account");
			// Back presses and outside touches cannot dismiss the dialog; only its Cancel button
			// can.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					cancelled = true;
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}

			// Only an account the server deleted, even after Cancel, clears the stored identity.
			if (result)
			{
				// A device ID of -1 and a null user name clear the stored identity. GCM is then
				// marked as not registered on the server, and the app restarts.
				StoredPreferences.SetDeviceID(false, -1L);
				StoredPreferences.SetUsername(false, null);

				GCMRegistrar.setRegisteredOnServer(context, false);
				AppRestartActivity.doRestart(AppSettingsActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Tries again for as long as the server refuses and the user has not cancelled. The
			// result tells onPostExecute whether the server deleted the account.
			while (true)
			{
				// Each attempt passes a fresh cancel object.
				Object cancelObject = new Object();
				final boolean deleted = AccountController.DeleteUser(getApplicationContext(), cancelObject);
				if (deleted || cancelled)
				{
					return deleted;
				}
				// Only the UI thread may change the dialog text, so the retry notice is posted
				// there.
				AppSettingsActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.setMessage("Retrying...");
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results are passed on to BillingHelper after super, so it can handle the outcome of a
		// purchase flow started from ShowBuyDialog.
		BillingHelper.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean DoSubCancel(Subscription sub)
	{
		// Returns false for every subscription passed in.
		return false;
	}

}
