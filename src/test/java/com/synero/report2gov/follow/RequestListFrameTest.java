/*
 * Tests of the request list. Rows are grouped into Pending Submissions and Submitted sections, and
 * each row shows its status in a colour, with an unread icon after a refresh brings a change. Taps
 * open the comment screen for pending requests and the detail screen for submitted ones. The
 * long-press quick actions Resend, Remove and Archive are covered, along with the menu's refresh,
 * mark-read, unarchive and new-report items. Rows are found by the text that starts their
 * "|"-joined view texts, so position(), assertRow() and quickAction() all depend on rows()
 * producing those strings.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.control.CommentSubActivity;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.sync.SyncService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class RequestListFrameTest extends FollowTestBase {

	@Test
	public void sectionsShowStatusColoursAndUnreadMarksAfterARefresh() throws Exception {
		pothole();
		request(true, "Graffiti", 104, 39.76, -89.60, "40 Elm St, Riverton, IL", "Tags on the wall");
		request(false, "Streetlight Out", 103, 39.79, -89.66, "7 Pine St, Riverton, IL", "Dark all week");
		ListView list = openRequests();
		// A pending row is orange with no unread mark; a row's texts read name|address|...|status.
		assertRow(list, "Streetlight Out|7 Pine St, Riverton, IL|", "Pending", R.color.orange, false);
		assertRow(list, "Graffiti|40 Elm St, Riverton, IL|", "Open", R.color.green, false);

		setStatus(1001, "In Progress"); // the city works on the pothole and closes the graffiti report
		setStatus(1003, "Closed");
		// Refresh pulls the new server statuses; each changed row takes its status colour and
		// shows the unread icon.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		finishTasks();
		assertRow(list, "Graffiti|", "Closed", R.color.red, true);
		assertRow(list, "Pothole|12 Oak St, Riverton, IL 62701|", "In Progress", R.color.blue, true);

		// Mark read hides every unread icon and leaves the statuses as they are.
		shadowOf(main).clickMenuItem(R.id.action_mark_read);
		assertRow(list, "Pothole|", "In Progress", R.color.blue, false);
	}

	@Test
	public void quickActionsResendRemoveAndArchiveAndTapsOpenTheRightScreen() throws Exception {
		long pothole = pothole();
		long far = request(false, "General Request", 901, 10.0, 10.0, "Somewhere at sea", "Buoy adrift here");
		long light = request(false, "Streetlight Out", 103, 39.79, -89.66, "7 Pine St, Riverton, IL", "Dark all week");
		ListView list = openRequests();

		// A pending request opens the comment screen, while a submitted one opens the detail
		// screen.
		list.performItemClick(null, position(list, "General Request|"), far);
		assertOpened(CommentSubActivity.class, far);
		list.performItemClick(null, position(list, "Pothole|"), pothole);
		assertOpened(IssueDetailSubActivity.class, pothole);

		quickAction(list, "General Request|", "Resend"); // a place the server doesn't serve: it stays pending
		runService(SyncService.class);
		assertTrue(notifications().stream().anyMatch(n -> text(n).endsWith(" / This location is outside the area we serve.")));
		// Resending the streetlight succeeds, so it moves under Submitted as Open and unread.
		quickAction(list, "Streetlight Out|", "Resend");
		runService(SyncService.class);
		// The General Request is still pending at row 1, so the headers sit at rows 0 and 2.
		assertEquals(Arrays.asList("Pending Submissions", "Submitted"), Arrays.asList(rows(list).get(0), rows(list).get(2)));
		assertRow(list, "Streetlight Out|", "Open", R.color.green, true);

		// Removing the last pending request deletes it, so its section header goes too and
		// Submitted becomes row 0.
		quickAction(list, "General Request|", "Remove");
		assertEquals("Submitted", rows(list).get(0));
		quickAction(list, "Pothole|", "Archive");
		// Three rows (the header, the streetlight and the pothole) drop to two once the pothole is
		// archived; unarchiving brings the count back to three.
		assertEquals(2, list.getAdapter().getCount());
		UserDataDb db = SessionManager.getInstance(app).GetUserDataDb();
		// A removed request is gone from the database, so it has no status, while an archived one
		// keeps the archived local status.
		assertNull(db.getRequestStatus(far));
		assertEquals(Request.LocalStatus.archived, db.getRequestStatus(pothole));
		db.close();
		shadowOf(main).clickMenuItem(R.id.action_unarchive);
		assertEquals(3, list.getAdapter().getCount());

		shadowOf(main).clickMenuItem(R.id.action_new);
		finishTasks();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ReportMapFrame"));
	}

	private static int position(ListView list, String start) {
		// The first row whose joined text starts with the prefix; indexOf then finds the first
		// identical row text, so two identical rows would both map to the first.
		return rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith(start)).findFirst().get());
	}

	private void assertRow(ListView list, String start, String status, int colour, boolean unread) {
		View row = list.getAdapter().getView(position(list, start), null, list);
		String texts = String.join("|", texts(row));
		// The joined row text is the failure message, so a mismatch shows the whole row.
		assertEquals(texts, true, texts.startsWith(start) && texts.endsWith("|" + status));
		assertEquals(app.getColor(colour), ((TextView) row.findViewById(R.id.txt_request_name)).getCurrentTextColor());
		assertEquals(unread, row.findViewById(R.id.img_status_icon).getVisibility() == View.VISIBLE);
	}

	/** Long-presses the row and taps the named item of the quick action popup it shows. */
	private void quickAction(ListView list, String row, String item) throws Exception {
		int position = position(list, row);
		// getChildAt(position) assumes child indexes equal adapter positions, which holds only
		// while the list is not scrolled.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getAdapter().getItemId(position));
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
		// The quick action popup is taken to be the view most recently added to the window
		// manager.
		View popup = windows.getViews().get(windows.getViews().size() - 1);
		// Every touchable TextView whose text equals the item is clicked.
		for (View label : popup.getTouchables())
			if (label instanceof TextView && ((TextView) label).getText().toString().equals(item))
				label.performClick();
		finishTasks();
	}
}
