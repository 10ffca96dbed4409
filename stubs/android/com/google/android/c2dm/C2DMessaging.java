// Stand-in for the C2DM client library's com.google.android.c2dm.C2DMessaging. register and
// unregister also stand in for Google's push service, which can't be reached here: it answers
// at once with a REGISTRATION broadcast to this app, carrying a new id (or the INVALID_SENDER
// error for a sender that is no account address), or the unregistration. C2DMBroadcastReceiver
// hands that to the app's C2DMReceiver, whose base class stores the id.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "c2dm";

    private C2DMessaging() {
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(EXTRA_REGISTRATION_ID, "");
    }

    public static void register(Context context, String senderId) {
        Intent answer = answer(context);
        // Only the '@' is checked, whereas Google's service judges the sender itself, so here any
        // address with '@' gets an id.
        if (senderId == null || !senderId.contains("@"))
            answer.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        else
            answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(answer);
    }

    public static void unregister(Context context) {
        context.sendBroadcast(answer(context).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_REGISTRATION_ID, registrationId).commit();
    }

    private static Intent answer(Context context) {
        return new Intent(REGISTRATION).setPackage(context.getPackageName());
    }
}
