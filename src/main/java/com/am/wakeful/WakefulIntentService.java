/*
 * Runs subclass work with the CPU held awake until it is done. sendWakefulWork acquires one count
 * of a shared, reference-counted partial wake lock and then starts the service. onHandleIntent
 * runs doWakefulWork on the worker thread and drops one count afterwards, even if the work threw.
 */
package com.am.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work keeps the CPU awake: sendWakefulWork takes a partial wake lock before
 * starting the service, and the lock is let go once doWakefulWork has returned for that intent.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "com.am.wakeful.WakefulIntentService";

	/**
	 * Shared by all subclasses and created lazily under the class lock, so every acquire and
	 * release counts against the same lock.
	 */
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	/** Runs on the service's worker thread, one intent at a time. */
	protected abstract void doWakefulWork(Intent intent);

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock wakeLock = getLock(this);
			// Skipped when nothing is held, such as for an intent started without sendWakefulWork,
			// because releasing an unheld counted lock throws.
			if (wakeLock.isHeld())
				wakeLock.release();
		}
	}

	/** One lock for all the work, counted: each intent sent holds it once. */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lock.setReferenceCounted(true);
		}
		return lock;
	}
}
