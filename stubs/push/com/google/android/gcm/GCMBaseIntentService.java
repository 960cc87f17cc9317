/*
 * Stand-in for the push client's base service: turns the push service's intents into the
 * onRegistered / onUnregistered / onMessage / onError calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /**
     * This stub ignores the sender ids, whereas the library's class keeps them and returns them
     * from getSenderIds.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.getStringExtra("registration_id") != null) {
            GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
            onRegistered(context, intent.getStringExtra("registration_id"));
        } else if (intent.getStringExtra("unregistered") != null) {
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, intent.getStringExtra("unregistered"));
        } else if (intent.getStringExtra("error") != null) {
            onError(context, intent.getStringExtra("error"));
        }
    }
}
