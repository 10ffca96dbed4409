/*
 * Tests of the photo-attachment viewer for a sent request: pages and thumbnails come from the
 * server's photos. A pinch zooms in, hiding the toolbar and thumbnails and stopping paging, and a
 * pinch back restores them. Save writes to the gallery, Add goes to the comment screen, and the
 * screen rebuilds after its process ends. The pinch is built from raw MotionEvents: one finger
 * down, a second pointer down, eleven move steps, then both up. The second test blocks AsyncTask's
 * serial executor to show that a refresh during the first load waits for it without blocking the
 * main thread.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.synero.report2gov.R;
import com.synero.report2gov.control.AddCommentSubActivity;
import com.synero.report2gov.control.AttachmentSubActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.sync.SyncService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AttachmentTest extends FollowTestBase {

	@Test
	public void pagesAndThumbnailsZoomStopsPagingSaveAndAddAPhoto() throws Exception {
		// Two photo sizes let each page be told apart by its drawable's size.
		long id = pothole(photo("a.jpg", 200, 100), photo("b.jpg", 2000, 1500));
		detail(id).findViewById(R.id.btn_photo_attachments).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<AttachmentSubActivity> screen = Robolectric.buildActivity(AttachmentSubActivity.class, intent).setup();
		AttachmentSubActivity attachments = screen.get();
		finishTasks();
		ViewGroup pager = attachments.findViewById(R.id.pager);
		assertEquals(2, ((Gallery) attachments.findViewById(R.id.Gallery)).getAdapter().getCount());
		List<String> pages = new ArrayList<>(); // the photos the server keeps
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = pager.getChildAt(i).findViewById(R.id.thisImage);
			pages.add(page.getDrawable().getIntrinsicWidth() + "x" + page.getDrawable().getIntrinsicHeight());
		}
		assertEquals(Arrays.asList("200x100", "2000x1500"), pages);

		// Widening the span from 200 to 460 zooms in, and narrowing it from 460 to 180 zooms back
		// out.
		pinch(attachments, 200, 460);
		assertUi(attachments, false);
		pinch(attachments, 460, 180);
		assertUi(attachments, true);

		ByteArrayOutputStream saved = new ByteArrayOutputStream(); // the device's gallery
		// Writes to this gallery URI go into `saved`, so the saved bytes can be checked.
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		shadowOf(attachments).clickMenuItem(R.id.action_save);
		// Save asks for confirmation before writing.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Saved image to device.", ShadowToast.getTextOfLatestToast());
		assertEquals((byte) 0xFF, saved.toByteArray()[0]); // a JPEG

		shadowOf(attachments).clickMenuItem(R.id.action_add);
		// Add opens the comment screen for the same request, asking it to open its photo menu at
		// once.
		assertTrue(assertOpened(AddCommentSubActivity.class, id).getBooleanExtra("open_photo_menu", false));

		Bundle state = new Bundle(); // the app's process ends behind the screen, which comes back from its state
		// The state is saved before stop, and resetSingletons drops the in-memory state, so the
		// screen must rebuild from the bundle alone.
		screen.pause().saveInstanceState(state).stop().destroy();
		resetSingletons();
		screen = Robolectric.buildActivity(AttachmentSubActivity.class, intent).setup(state);
		finishTasks();
		pinch(screen.get(), 200, 460);
		assertUi(screen.get(), false);
		screen.pause().stop().destroy();
	}

	@Test
	public void aRefreshDuringTheFirstLoadListsThePhotosOffTheMainThreadOnce() throws Exception {
		long id = pothole(photo("a.jpg", 200, 100), photo("b.jpg", 300, 200));
		detail(id).findViewById(R.id.btn_photo_attachments).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// A third photo is added and sent after the viewer's intent was made, so the refresh has
		// something new to list.
		SessionManager.getInstance(app).GetUserDataDb().addPhoto(id, photo("c.jpg", 400, 300)); // sent meanwhile
		SyncService.addPhotos(app, id);
		runService(SyncService.class);
		CountDownLatch loading = new CountDownLatch(1); // the thumbnails' load still under way
		// A task on the serial executor holds every later AsyncTask until the latch opens or 10
		// seconds pass, keeping the thumbnails' load pending.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loading.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		AttachmentSubActivity screen = (AttachmentSubActivity) start(intent);
		ViewPager pager = screen.findViewById(R.id.pager);
		// The refresh arrives while the first load is still held.
		app.sendBroadcast(new Intent("refresh"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getAdapter().getCount()); // the main thread did not wait for the list
		loading.countDown();
		finishTasks(); // the listing, whose end starts the new thumbnails' load
		// The second drain runs the thumbnails' load started by the first, after which both
		// adapters show three photos.
		finishTasks();
		assertEquals(Arrays.asList(3, 3), Arrays.asList(pager.getAdapter().getCount(),
				((Gallery) screen.findViewById(R.id.Gallery)).getAdapter().getCount()));
	}

	/** Toolbar and thumbnails shown and paging on, or all off. */
	private static void assertUi(AttachmentSubActivity screen, boolean shown) {
		// Lets the posted UI changes of the pinch apply before reading them.
		shadowOf(Looper.getMainLooper()).idle();
		// Checked together: the action bar showing, the gallery's visibility, and whether the
		// pager takes a down touch, which it does only while paging is on.
		assertEquals(Arrays.asList(shown, shown ? View.VISIBLE : View.GONE, shown),
				Arrays.asList(screen.getSupportActionBar().isShowing(), screen.findViewById(R.id.Gallery).getVisibility(),
						screen.findViewById(R.id.pager).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0))));
	}

	/** Two fingers on the first page, one above the other, going from one span to another. */
	private static void pinch(Activity screen, float from, float to) {
		View page = ((ViewGroup) screen.findViewById(R.id.pager)).getChildAt(0);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// The centre of the first page in window coordinates; both fingers stay on this x.
		float x = at[0] + page.getWidth() / 2f, y = at[1] + page.getHeight() / 2f;
		// The pointer index goes into the action's index bits, so ACTION_POINTER_DOWN (5) with
		// index 1 becomes 5 | 256 = 261.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger lands where `fingers` puts pointer 0, half the span above the centre.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y - from / 2, 0));
		// Step 0 puts the second finger down at the starting span, and steps 1 to 10 move
		// linearly; for 200 to 460, step 5 gives 330.
		for (int step = 0; step <= 10; step++)
			screen.dispatchTouchEvent(fingers(step == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, x, y,
					from + (to - from) * step / 10));
		screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, x, y, to));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y - to / 2, 0));
	}

	private static MotionEvent fingers(int action, float x, float y, float span) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = x;
			// Pointer 0 sits half a span above y and pointer 1 half a span below, so their
			// distance is exactly the span.
			at[i].y = y + (i - 0.5f) * span;
			at[i].pressure = 1;
		}
		// Two pointers with no meta or button state, a precision of 1 on both axes, and zero
		// device, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
