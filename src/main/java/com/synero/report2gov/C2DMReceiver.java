/*
 * Handles C2DM callbacks. The sender comes from Config, and a new registration ID is sent to the
 * aggregator API with the user's login and brand ID. Incoming message extras are handed to
 * SyncService.pullUpdates, and errors are logged.
 */
package com.synero.report2gov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.am.api.ApiException;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.sync.SyncService;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	private static final String TAG = "C2DMReceiver";

	@Override
	protected String getSenderEmail() {
		return Config.instance(this).getSender();
	}

	@Override
	public void onRegistered(Context context, String registrationId) {

		// store app registration on the server
		UserProfile userProfile = SessionManager.getInstance(context).getUserProfile();
		String userLogin = userProfile.getUserLogin();
		// The ID that C2DMessaging still holds is passed to registerC2dm as the old ID, together
		// with the new one.
		String oldRegistrationId = C2DMessaging.getRegistrationId(this);

		try {
			int brandId = Config.instance(context).getBrandId();
			AggregatorApiClient.getInstance(this).registerC2dm(brandId, userLogin, registrationId, oldRegistrationId);

		} catch (ApiException e) {
			// A failure because the network is down is dropped silently, and any other API error
			// is only logged, so this method never retries the registration.
			if (!e.isNetworkDown()) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onUnregistered(Context context) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		SyncService.pullUpdates(this, extras);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, new RuntimeException(errorId).toString());
	}
}
