// Stand-in for the C2DM client library's com.google.android.c2dm.C2DMBaseReceiver: the service
// that C2DMBroadcastReceiver starts with each push intent. A registration answer goes to
// onRegistered (the new id is stored only after it returns, so it still reads the old one),
// onUnregistered or onError; a pushed message goes to onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

    public C2DMBaseReceiver() {
        super("C2DMBaseReceiver");
    }

    /** The sender the app registers with. */
    protected abstract String getSenderEmail();

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (C2DMessaging.RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
            if (error != null) {
                // Unlike the C2DM library, an error here keeps the stored id and schedules no
                // retry, not even for SERVICE_NOT_AVAILABLE.
                onError(context, error);
            } else if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
                onUnregistered(context);
                C2DMessaging.setRegistrationId(context, "");
            } else {
                String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
                onRegistered(context, registrationId);
                C2DMessaging.setRegistrationId(context, registrationId);
            }
        }
    }
}
