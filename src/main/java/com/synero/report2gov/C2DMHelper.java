/*
 * Wraps C2DM registration. An empty registration ID counts as unregistered, and in that case only
 * init registers with the sender from Config; isRegistered applies the same test.
 */
package com.synero.report2gov;

import android.content.Context;

import com.google.android.c2dm.C2DMessaging;

public class C2DMHelper {
	
	public static void init(Context context) {
		context = context.getApplicationContext();
		String registrationId = C2DMessaging.getRegistrationId(context);

		if ("".equals(registrationId)) {
			C2DMessaging.register(context, Config.instance(context).getSender());
		}
	}
	
	public static boolean isRegistered(Context context) {
		context = context.getApplicationContext();
		String registrationId = C2DMessaging.getRegistrationId(context);
		return !"".equals(registrationId);
	}
}
