// Stand-in for Play services' com.google.android.gms.tasks.Task, for a result already known when
// the task is made: success listeners get it on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    /** Made by the stand-in location client with its answer. */
    public Task(TResult result) {
        this.result = result;
    }

    /** The listener is dropped when the activity is gone by the time the result is delivered. */
    public Task<TResult> addOnSuccessListener(final Activity activity,
                                              final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Play services drops the listener at the activity's onStop; here only a destroyed
                // activity skips it.
                if (!activity.isDestroyed())
                    listener.onSuccess(result);
            }
        });
        return this;
    }
}
