// Stand-in for the C2DM client library's com.google.android.c2dm.C2DMBroadcastReceiver,
// declared in the manifest for the REGISTRATION and RECEIVE broadcasts: it hands each to the
// app's push service, <package>.C2DMReceiver.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // No wake lock is taken, unlike in the library's receiver.
        context.startService(new Intent(intent)
                .setClassName(context, context.getPackageName() + ".C2DMReceiver"));
    }
}
