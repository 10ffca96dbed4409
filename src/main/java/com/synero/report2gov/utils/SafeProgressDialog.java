/*
 * Wraps one lazily created ProgressDialog: show builds it on first use and reuses it with a new
 * message afterwards, and hide dismisses it only while it is showing.
 */
package com.synero.report2gov.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class SafeProgressDialog {
    private ProgressDialog progressDialog;
    private Context context;

    public SafeProgressDialog(Context ctx) {
        context = ctx;
    }

    public void show(String message, boolean blocking) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            // blocking takes effect only when the dialog is first created; later calls keep the
            // first setting.
            progressDialog.setCancelable(!blocking);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hide() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
