/*
 * Stand-in for the GCM client library's service, not Google Cloud Messaging: it reads the c2dm
 * intents that GCMRegistrar or GCMBroadcastReceiver hand it and calls the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Reads registration and message intents and passes them to the app's callbacks. Unlike the GCM
 * library, this stub takes no wake lock, and after SERVICE_NOT_AVAILABLE it registers again at
 * once instead of retrying later with backoff.
 */
public abstract class GCMBaseIntentService extends IntentService
{
    final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    // True asks for the registration to be tried again.
    protected boolean onRecoverableError(Context context, String errorId)
    {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
        {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null)
            {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            }
            else if (intent.getStringExtra("unregistered") != null)
            {
                regId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                GCMRegistrar.prefs(context).edit().remove("serviceId").commit();
                onUnregistered(context, regId);
            }
            else if (!"SERVICE_NOT_AVAILABLE".equals(error))
                onError(context, error);
            else if (onRecoverableError(context, error))
                GCMRegistrar.register(context, senderIds);
        }
        else if (GCMRegistrar.ACTION_MESSAGE.equals(action))
        {
            if ("deleted_messages".equals(intent.getStringExtra("message_type")))
            {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            }
            else
                onMessage(context, intent);
        }
    }
}
