/*
 * Receives GCM registration, message and error callbacks and passes them to NotificationHandler.
 * Before logging, each callback reloads CamLogger settings from the given context. Unregistration
 * reaches the server only if GCMRegistrar still marks the device as registered there. When GCM
 * reports deleted messages, the loss is passed to NotificationHandler.MessagesLost.
 */
package net.ixlavia.cloudcamera;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;

public class GCMIntentService extends GCMBaseIntentService
{
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Info("GCM: Device registered: regId = " + registrationId);
		NotificationHandler.RegisterID(context, registrationId);
		
		Crashlytics.start(this);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Info("GCM: Device unregistered");
		// The server is told only while it still holds the registration. After account deletion
		// clears that flag, an unregister callback is only logged.
		if (GCMRegistrar.isRegisteredOnServer(context))
		{
			NotificationHandler.UnRegisterID(context);
		}
		else
		{
			CamLogger.Info("Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Info("GCM: Received message");

		// The whole intent is handed over, so NotificationHandler decides what the message means.
		NotificationHandler.InterpretMessage(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Error("GCM: Received deleted messages notification");
		NotificationHandler.MessagesLost(context);
	}

	@Override
	public void onError(Context context, String errorId)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Info("GCM: Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		CamLogger.ReloadSettings(context);
		
		CamLogger.Info("GCM: Received recoverable error: " + errorId);
		// The base class's return value decides whether GCM retries the failed operation.
		return super.onRecoverableError(context, errorId);
	}
}
