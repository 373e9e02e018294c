/*
 * Drives account setup against the web service. Each Start method runs its network call on a new
 * background thread and reports the outcome to the single static AccountNotifyReceiver as a
 * Notification, while DeleteUser and DeleteCamera block the caller and return a boolean. Results
 * such as the user name, token, device ID and device server are saved in StoredPreferences, and
 * later calls read them back from there. Failed responses pass through HandleErrorResponse, which
 * clears stored values, sends a notification, or refreshes the token through UserUtilities or a
 * login screen.
 */
package net.ixlavia.cloudcamera.shared.webclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import net.ixlavia.cloudcamera.GoogleLoginActivity;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;

public class AccountController
{	
	/**
	 * Receiver for every notification the Start methods send. SetCallback replaces it, so only the
	 * latest receiver hears results, and while it is null those results are dropped.
	 */
	private static AccountNotifyReceiver callback = null;
	
	/**
	 * Activity that HandleErrorResponse uses to refresh an invalid token when no callback is
	 * given. It is package-visible, and SetErrorActivity only ever replaces it with a non-null
	 * value.
	 */
	static Activity errorActivity = null;
	
	public static void SetCallback(AccountNotifyReceiver newCallback)
	{
		callback = newCallback;	
	}

    /**
     * Captures the current call stack as text by printing a freshly created exception into a
     * string, so the log shows which caller passed the bad value. The exception is never thrown.
     */
    private static String GetStackTrace() {
        final Throwable exception = new IllegalArgumentException("Test");
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        return result.toString();
    }

    public static void SetErrorActivity(Activity activity)
	{
        // A null activity is logged with the caller's stack and ignored, so the previously set
        // error activity stays in place.
        if(activity == null)
        {
            CamLogger.Error("Tried to set a null error activity " + GetStackTrace());
        }
        else
		    errorActivity = activity;
	}
	
	// handles a response from a web call, returns whether the error was handled here
	public static boolean HandleErrorResponse(AccountNotifyReceiver callback, Context context, WebResponse response)
	{		
		// A null response is never handled here and returns false. Checks run in a fixed order: an
		// invalid user name wins over everything, and an invalid token skips the duplicate and
		// device checks because they share the same else-if chain.
		if(response != null)
		{
			if(response.userNameInvalid)
			{
				CamLogger.Info("Server says username is invalid, resetting username");
				
				// The stored user name is cleared before the receiver is told, so the receiver
				// sees the reset state.
				StoredPreferences.SetUsername(false,null);
				
				if(callback != null)
					callback.AccountNotify(context, AccountNotifyReceiver.Notification.UserNameInvalid, null);
				
				return true;
			}
			
			if(!response.tokenValid)
			{	
				// The callback parameter shadows the static field. Callers in this class pass the
				// static one, so when no receiver is registered the fallbacks below run.
				if(callback != null)
				{
                    CamLogger.Error( "Notifying login that token is invalid");
					callback.AccountNotify(context, AccountNotifyReceiver.Notification.TokenInvalid, null);
					return true;
				}
				else
				{
					// With neither a receiver nor an error activity, the user is sent to
					// GoogleLoginActivity. FLAG_ACTIVITY_NEW_TASK is needed because the context
					// may not be an activity. The method returns false so the caller still sends
					// its own failure notice.
					if(errorActivity == null)
					{
						CamLogger.Error("Callback is null, error activity is null, going to login activity");
						Intent loginIntent = new Intent(context.getApplicationContext(), GoogleLoginActivity.class);
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
						context.startActivity(loginIntent);
						
						return false;
					}				
					else
					{
                        CamLogger.Error("Callback is null, getting new token");
						
						// Fetches a fresh token on the current thread with invalidate set, which
						// blocks until the account manager answers. A null or blank result leaves
						// the old token stored, yet the error still counts as handled.
						String token = UserUtilities.GetTokenForName(errorActivity, StoredPreferences.GetUserName(), true);
						
						if(token != null && !token.trim().isEmpty())
							StoredPreferences.SetUserToken(token);
						
						return true;
					}
				}														
			}
			
			else if(response.idDuplicate)
			{	
				// A duplicate device ID is wiped so that a new one has to be generated, for
				// example through StartCreateDeviceID.
				StoredPreferences.SetDeviceID(false, null);
				
				if(callback != null)
					callback.AccountNotify(context, AccountNotifyReceiver.Notification.DeviceIDDuplicate, null);
				
				return true;
			}
			else if(!response.deviceValid)
			{
				StoredPreferences.SetDeviceID(false, null);
				
				if(callback != null)
					callback.AccountNotify(context, AccountNotifyReceiver.Notification.DeviceAddFailed, null);
				
				return true;
			}
		}
		
		return false;	
	}
	
	/**
	 * A null or empty name is reported as UserNameInvalid at once, on the caller's thread.
	 * Otherwise the lookup runs on a new thread, because GetTokenForName blocks until the account
	 * manager answers.
	 */
	public static void StartGetAuthToken(final Activity activity, final String username)
	{
		if(username != null && !username.isEmpty())
		{
			Thread t =  new Thread(new Runnable()
			{			
				public void run() {		    
		    		String token = UserUtilities.GetTokenForName(activity, username, true);		    
		    		
		    		// A failed lookup also clears the stored user name, so no user name stays
		    		// stored without a token.
		    		if(token == null || token.isEmpty())
		    		{
		    			CamLogger.Error("Failed to get token");
		    			StoredPreferences.SetUsername(false, null);
		    			
		    			if(callback != null)
		    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.TokenCreateFailed, null);
		    		}
		    		else
		    		{
		    			StoredPreferences.SetUserToken(token);
		    			
		    			if(callback != null)
		    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.TokenCreated, null);
		    		}
		    	};
			});
			t.start();
		}
		else
		{										
			if(callback != null)
				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.UserNameInvalid, null);
		}						
	}
	
	/**
	 * Runs the web call on the caller's thread and clears the stored user name only when the
	 * server reports success. A null response or a failure returns false and leaves preferences
	 * untouched.
	 */
	public static boolean DeleteUser(Context context, Object cancelObject)
	{		
		boolean success = false;
		
		String token = StoredPreferences.GetUserToken();
		WebResponse response = WebClient.DeleteUser(StoredPreferences.GetUserName(), token, cancelObject);	
		
		if(response != null && response.success)
		{
			StoredPreferences.SetUsername(false, null);					
			success = true;			
		}
		
		return success;
	}
	
	/**
	 * Returns true only for a non-null response marked as a success. Stored preferences are not
	 * changed either way.
	 */
	public static boolean DeleteCamera(Context context, Object cancelObject, long deviceID)
	{			
		String token = StoredPreferences.GetUserToken();
		WebResponse response = WebClient.DeleteDevice(StoredPreferences.GetUserName(), token, deviceID, cancelObject);	
		
		return (response!=null && response.success);		
	}
	
	public static void StartCreateDeviceID(final Context context, final Object cancelObject)
	{
		Thread t =  new Thread(new Runnable() {			
    		public void run() 
	    	{		    	
		    	// The stored device ID is marked invalid first, so a failed or duplicate check
		    	// leaves no usable ID behind.
		    	StoredPreferences.SetDeviceID(false, -1L);
		    	
		    	// The generator is seeded from Utility.GetUWTime and the candidate is a single
		    	// 64-bit draw. Only the server decides whether it is unique.
		    	Random rand =  new Random(Utility.GetUWTime());
		    	
		    	long id = rand.nextLong();
		    	
		    	Long response = WebClient.CheckDeviceIDUnique(id, cancelObject);
		    	
		    	// The server answer is read as a code: null or negative means the check itself
		    	// failed, zero means the ID is taken, and any positive value accepts it. For
		    	// example, 1 stores the ID as valid and sends DeviceIDCreated.
		    	if(response == null || response < 0)
		    	{
		    		if(callback != null)
		    			callback.AccountNotify(context, AccountNotifyReceiver.Notification.DeviceIDCheckUniqueFailed, null);
		    		
		    		return;
		    	}		    	
		    	
		    	if(response == 0)
		    	{	
		    		if(callback != null)
		    			callback.AccountNotify(context, AccountNotifyReceiver.Notification.DeviceIDDuplicate, null);
		    		
		    		return;
		    	}
			    	    	    	
		    	StoredPreferences.SetDeviceID(true, id);
		    	
    			if(callback != null)
    				callback.AccountNotify(context, AccountNotifyReceiver.Notification.DeviceIDCreated, null);
	    	};
		});
		t.start();				
    }
	
	public static void StartVerifyOrCreateAccount(final Activity activity, final String username, final Object cancelObject)
	{		
	    Thread t =  new Thread(new Runnable() {			
    		public void run() 
	    	{    			
	    		// first verify that this user can be added
	    		String token = StoredPreferences.GetUserToken();			
	    		// The token comes from StoredPreferences, not from this call's arguments, so it is
	    		// whichever token was stored last, such as by StartGetAuthToken.
	    		WebResponse response = WebClient.VerifyOrCreateAccount(username, token, cancelObject);
	    			    		
	    		if(response == null)
	    		{
	    			if(callback != null)
	    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.AccountVerifyFailed, null);
    		    	CamLogger.Error("No response verify or create account");
	    		}
	    		else
	    		{
	    			if(response.success)
		    		{
	    				// The user name is stored only once the server accepts it, and before the
	    				// receiver is told.
	    				StoredPreferences.SetUsername(true, username);
	    				
		    			if(callback != null)
		    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.AccountVerified, response);
		    			
		    			CamLogger.Error("Succeeded verify or create account");
		    		}
		    		else
		    		{
                        CamLogger.Error("Failed verify or create account");
		    			
		    			// Errors that HandleErrorResponse does not take, including the case where
		    			// it opens the login screen, are reported as UserNameInvalid with the
		    			// response attached.
		    			if(AccountController.HandleErrorResponse(callback, activity, response))
		    			{
		    				// handled, do nothing		    				
		    			}
		    			else
		    			{
		    				if(callback != null)
				    			callback.AccountNotify(activity, AccountNotifyReceiver.Notification.UserNameInvalid, response);
				    	}
		    		}
	    		}	    		
		   }
		});
		t.start();	
	}
	
	public static void StartCreateDevice(final Activity activity, final Object cancelObject)
	{		
		// wipe registration ID, so we try and register again
		GCMRegistrar.setRegisteredOnServer(activity, false);
		
	    Thread t =  new Thread(new Runnable() {			
    		public void run() 
	    	{    			
	    		// add this device to the user's account
	    		String token = StoredPreferences.GetUserToken();
	    		// User name, token and device ID are all read from StoredPreferences, so the
	    		// device is registered with whatever values were stored last. The GCM flag reset
	    		// above runs on the caller's thread before this thread starts.
	    		WebResponse response = WebClient.AddDevice(StoredPreferences.GetUserName(), token, StoredPreferences.GetDeviceID(), cancelObject);
	    			    		
	    		if(response == null)
	    		{
	    			if(callback != null)
	    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceAddFailed, null);
    		    	CamLogger.Error("No response create device");
	    		}
	    		else
	    		{
	    			if(response.success)
		    		{
		    			// An exception thrown by the receiver while handling DeviceAdded is caught
		    			// and turned into a DeviceAddFailed notice to the same receiver.
		    			try
		    			{		    				
		    				// was succesfully added or updated
		    				if(callback != null)
		    					callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceAdded, response);
		    				
		    				CamLogger.Error("Created device");
		    			}
		    			catch(Exception e)
		    			{
		    				if(callback != null)
		    					callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceAddFailed, response);		
		    			}
		    		}
		    		else
		    		{
                        CamLogger.Error("Failed create device");
		    			
		    			if(AccountController.HandleErrorResponse(callback, activity, response))
		    			{
		    				// handled, do nothing		    				
		    			}
		    			else
		    			{
		    				if(callback != null)
		    					callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceAddFailed, response);
		    			}
		    		}
	    		}	    		
		   }
		});
		t.start();	
	}
	
	public static void StartGetDeviceServer(final Activity activity, final Object cancelObject)
	{
		// The thread starts only when a user name and a valid device ID are both stored. Otherwise
		// one failure is reported at once, with the user name checked first, so when both are
		// missing only UserNameInvalid is sent.
		if(StoredPreferences.CheckUserName() && StoredPreferences.IsDeviceValid())
		{
		    Thread t =  new Thread(new Runnable() {			
	    		public void run() 
		    	{    	    	
		    		String token = StoredPreferences.GetUserToken();
		    		WebResponse response = WebClient.GetDeviceServer(StoredPreferences.GetUserName(), token, StoredPreferences.GetDeviceID(), cancelObject);
		    			    		
		    		if(response == null)
		    		{
                        CamLogger.Error("No response Get device server");
		    			if(callback != null)
		    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceGetServerFailed, null);		    					    		
		    		}
		    		else
		    		{
		    			// A successful response still counts as a failure unless its data passes
		    			// Utility.ValidateIPV4.
		    			if(response.success && Utility.ValidateIPV4(response.data))
			    		{
			    			// store the IPV4 of the new server
			    			StoredPreferences.SetDeviceServer(response.data);
			    			
			    			if(callback != null)
			    				callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceServerValid, response);
			    		}
			    		else
			    		{
                            CamLogger.Error("Fail get device server");
			    			
			    			if(AccountController.HandleErrorResponse(callback, activity, response))
			    			{
			    				// handled, do nothing		    				
			    			}
			    			else
			    			{
			    				if(callback != null)
			    					callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceGetServerFailed, response);
			    			}
			    		}
		    		}
		    		
		    	};
			});	 
			t.start();
		}
		else
		{
			if(!StoredPreferences.CheckUserName())
			{
				if(callback != null)
	    			callback.AccountNotify(activity, AccountNotifyReceiver.Notification.UserNameInvalid, null);
			}
			else if(!StoredPreferences.IsDeviceValid())
			{
				if(callback != null)
	    			callback.AccountNotify(activity, AccountNotifyReceiver.Notification.DeviceGetServerFailed, null);
			}
		}
	}
}
