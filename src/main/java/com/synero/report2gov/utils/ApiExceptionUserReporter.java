/*
 * Turns an ApiException into one toast, choosing the network, server or generic text.
 */
package com.synero.report2gov.utils;

import android.content.Context;
import android.widget.Toast;

import com.am.api.ApiException;
import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiException;

/**
 * Tells the user why an API call failed.
 */
public class ApiExceptionUserReporter {

	/**
	 * Shows a toast; call it on the UI thread. The message is the network-failure text when the
	 * network is down, else the server's first error text, else the technical-failure text. A null
	 * context shows nothing.
	 */
	public static void report(Context context, ApiException e) {
		if (context == null)
			return;
		String msg;
		// Checked first, so a transport failure always shows the network text, whatever else the
		// exception holds.
		if (e.isNetworkDown())
			msg = context.getString(R.string.toast_network_failure);
		else if (e instanceof AggregatorApiException && ((AggregatorApiException) e).isError())
			msg = ((AggregatorApiException) e).getErrors().get(0).message;
		else
			msg = context.getString(R.string.toast_technical_failure);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
