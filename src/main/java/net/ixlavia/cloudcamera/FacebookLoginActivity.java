/*
 * Runs the Facebook sign-in step. Once an open session yields a user, the user's ID and access
 * token are sent to the server; on success the activity moves to EventCamSwipeActivity and
 * finishes. The chain runs GetUser, then GetUserResult, then SetServerFacebookID, then
 * SetServerIDResult. It starts over at GetUser whenever the lookup comes back empty or the server
 * step fails, as long as the session stays open. Session changes, onResume and onCreate can each
 * start the chain, and results flagged alreadyRunning are ignored. The skip button records the
 * choice and goes straight on.
 */
package net.ixlavia.cloudcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.sharing.FacebookFriendManager;
import net.ixlavia.cloudcamera.viewer.sharing.FacebookUpdateReceiver;

public class FacebookLoginActivity extends ViewerPauseActivity implements FacebookUpdateReceiver
{
	/**
	 * Results for this request code are also passed to uiHelper in onActivityResult.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 123;

	private UiLifecycleHelper uiHelper;
	TextView facebookNameTextView;
	Button facebookSkipButton;
	boolean visible = false;

	/**
	 * Every Facebook session state change is routed to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};

	Object fbSyncObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AccountController.SetErrorActivity(this);

		setContentView(R.layout.activity_facebook_login);

		facebookNameTextView = (TextView) findViewById(R.id.textViewFacebookName);
		facebookSkipButton = (Button) findViewById(R.id.buttonFacebookSkip);

		facebookSkipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				StoredPreferences.SetFacebookSkipped(true);
				GoToMainActivity();
			}
		});

		// An open session with no stored ID is closed and its token cleared instead of being used;
		// otherwise the lookup chain starts at once.
		boolean hasLogin = FacebookFriendManager.CheckID();

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			if (!hasLogin)
			{
				session.closeAndClearTokenInformation();
			}
			else
			{
				FacebookFriendManager.GetUser(this, this);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AccountController.SetErrorActivity(this);

		visible = true;
		uiHelper.onResume();

		// The chain starts again whenever the screen comes back with an open session.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			FacebookFriendManager.GetUser(this, this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		visible = false;
		uiHelper.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Forward Facebook activity results
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		// The active session sees every result, but only results for REAUTH_ACTIVITY_CODE also
		// reach uiHelper.
		if (requestCode == REAUTH_ACTIVITY_CODE)
		{
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		if (session != null && session.isOpened())
		{
			FacebookFriendManager.GetUser(this, this);
		}
	}

	@Override
	public void SetServerIDResult(boolean alreadyRunning, boolean success)
	{
		// Results flagged alreadyRunning are dropped, and a failed server update starts again from
		// the user lookup.
		if (!alreadyRunning)
		{
			if (success)
			{
				GoToMainActivity();
			}
			else
			{
				FacebookFriendManager.GetUser(this, this);
			}
		}
	}

	@Override
	public void GetUserResult(boolean alreadyRunning, String result, String name)
	{
		if (!alreadyRunning)
		{
			// A null or blank ID means the lookup gave nothing, so it is retried while the session
			// is still open.
			if (result == null || result.trim().isEmpty())
			{
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
				{
					FacebookFriendManager.GetUser(this, this);
				}
			}
			else
			{
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
				{
					facebookNameTextView.setText("Logged in as " + name);
					String token = session.getAccessToken();
					FacebookFriendManager.SetServerFacebookID(this, result, token, this);
				}
			}
		}
	}

	private void GoToMainActivity()
	{
		// The switch is posted to the UI thread so this can be called from result callbacks as
		// well as from clicks.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MoveToActivity(EventCamSwipeActivity.class);
			}
		});
	}

	private void MoveToActivity(Class<?> activityClass)
	{
		Intent goToNextActivity = new Intent(getApplicationContext(), activityClass);
		// SINGLE_TOP reuses the target if it is already on top. finish() removes this screen from
		// the back stack, so Back does not return to the login.
		goToNextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(goToNextActivity);
		finish();
	}
}
