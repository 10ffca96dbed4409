/*
 * Tests of C2DM push handling. They check that signing in registers the device with the backend. A
 * pushed message makes the app pull updates and post a notification, and tapping it opens the
 * request detail over the request list. A push naming an unknown request gives a generic
 * notification that opens the list. After sign-out the device is unregistered and pushes give no
 * notification. push() copies the delivery path: it sends the receive broadcast, then runs the
 * receiver's service and the sync service in that order.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;
import com.synero.report2gov.C2DMReceiver;
import com.synero.report2gov.R;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.sync.SyncService;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class PushTest extends FollowTestBase {

	@Test
	public void signingInRegistersAndAPushedUpdateNotifiesAndOpensTheRequest() throws Exception {
		String device = C2DMessaging.getRegistrationId(app);
		// The backend server's devices map links this registration id to "7".
		assertEquals("7", ((Map<?, ?>) field(backendServer(), "devices")).get(device)); // the brand's device, sent after sign-in

		long id = pothole();
		openRequests();
		setStatus(1001, "Closed");
		// "1001" is the server id of the pothole, whose status was just changed on the server.
		Notification pushed = push("Your pothole report was closed", "1001");
		assertEquals("Pothole / Your pothole report was closed", text(pushed));

		Intent tap = shadowOf(pushed.contentIntent).getSavedIntent();
		// The tap intent carries frame id 22 and the local request id, not the server id.
		assertEquals(Arrays.asList(22, id), Arrays.asList(tap.getIntExtra("extra_frame_id", 0), tap.getLongExtra("extra_request_id", 0)));
		deliver(main, tap);
		assertOpened(IssueDetailSubActivity.class, id);
		// The request list stays visible under the detail screen, and picking Requests in the
		// drawer does not finish the main activity.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("RequestListFrame").isVisible());
		drawer(main, R.id.drawer_requests);
		assertFalse(main.isFinishing());
	}

	@Test
	public void aPushAboutNoKnownRequestOpensTheListAndNoneIsPulledSignedOut() throws Exception {
		pothole();
		Notification pushed = push("Updated", "9999");
		// Because 9999 matches no local request, a generic title and body are used in place of the
		// request's name and message.
		assertEquals("There is new activity on your request. / A request you submitted has been updated", text(pushed));
		deliver(main, shadowOf(pushed.contentIntent).getSavedIntent());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("RequestListFrame").isVisible());

		drawer(main, R.id.drawer_sign_out);
		// Sign-out queues an unregistration for the receiver's service; running it clears the
		// stored registration id to "".
		runService(C2DMReceiver.class); // the unregistration
		assertEquals("", C2DMessaging.getRegistrationId(app));
		setStatus(1001, "Closed");
		// With no registration, a push leads to no notification, so push() returns null.
		assertNull(push("Closed", "1001"));
	}

	/** A push message as the push service delivers it; returns the notification it led to, if any. */
	private Notification push(String msg, String req) throws Exception {
		// Clearing old notifications makes sure the one returned comes from this push.
		app.getSystemService(NotificationManager.class).cancelAll();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("msg", msg).putExtra("req", req));
		// Idling delivers the broadcast; the receiver's service then starts SyncService with
		// pull_updates, and running that posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		runService(C2DMReceiver.class);
		assertEquals("pull_updates", runService(SyncService.class).getAction());
		return notifications().isEmpty() ? null : notifications().get(0);
	}
}
