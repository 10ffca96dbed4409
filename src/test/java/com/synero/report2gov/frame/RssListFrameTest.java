/*
 * Drives the news screen through the app's UI under Robolectric and checks what its list shows.
 * Each test opens the screen either from the home button or with navigate(6, …) and a bundle of
 * feed and icon URLs. It then blocks in waitForTitles until the rows read the expected titles and
 * the loading indicator is gone. The cases are two feeds merged and ordered, one item opened and
 * read further in a browser, a refresh that rebuilds the items, dates parsed on a German device, a
 * failing feed or icon, and no feeds at all.
 */
package com.synero.report2gov.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.MainFrameActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** News (RssListFrame, RssItemAdapter): the feeds' items, one of them open, and the empty row. */
public class RssListFrameTest extends AppTestBase {

	/** Waits for the list to show the given titles, each row reading title then date. */
	private static ListView waitForTitles(MainFrameActivity main, String... titles) throws Exception {
		List<String> want = Arrays.asList(titles);
		waitFor("the news " + want, () -> {
			// visibleTexts yields each row's title followed by its date, so the loop below keeps
			// only the even positions.
			List<String> texts = visibleTexts(main.findViewById(R.id.rssFeed));
			// Removing at i and then stepping back means the i += 2 advances one slot: [T1, D1,
			// T2, D2] loses D1 at i=1, then i=0+2 removes D2, leaving [T1, T2].
			for (int i = 1; i < texts.size(); i += 2)
				texts.remove(i--);
			// Requiring the indicator to be gone means a list that matches while a load is still
			// running does not end the wait.
			return texts.equals(want) && main.findViewById(R.id.indicator).getVisibility() == View.GONE;
		});
		// The list is looked up again once the wait is over, after any rebuild of the rows.
		return main.findViewById(R.id.rssFeed);
	}

	@Test
	public void newsOfBothFeedsNewestFirstOpenedReadAndClosed() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "News & Events");
		// Days apart in the seed, the feeds' items merge newest first.
		ListView list = waitForTitles(main, "Street sweeping starts Monday", "Farmers market reopens",
				"New recycling carts arrive", "Town hall meeting");
		// Each item's picture (enclosure, media thumbnail), else its feed's icon.
		int[] iconWidths = { 160, 160, 160, 48 };
		// The first three rows carry their own 160-pixel pictures, while the last row falls back
		// to its feed's 48-pixel icon.
		for (int i = 0; i < 4; i++)
			assertEquals(iconWidths[i], ((ImageView) list.getChildAt(i).findViewById(R.id.img_rss_icon)).getDrawable().getIntrinsicWidth());

		// Position 1 is the second title. idleFor then runs the main looper's posted work so that
		// the row shows as expanded.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.more_info_container).getVisibility());
		// The expanded row's web view is filled from the item's description through
		// loadDataWithBaseURL.
		assertEquals("Saturdays from 8 to noon on the courthouse square.", shadowOf(webView(row)).getLastLoadDataWithBaseURL().data);
		row.findViewById(R.id.button_read_more).performClick();
		assertEquals(Uri.parse(backend("/rss/events/0.html")), shadowOf(app).getNextStartedActivity().getData());

		// Back closes the open item rather than leaving the screen, which is why the title still
		// reads News & Events.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.more_info_container).getVisibility());
		assertEquals("News & Events", main.getSupportActionBar().getTitle());

		// Keeping the first item and checking assertNotSame after the refresh shows that refresh
		// builds new item objects, even though the titles repeat.
		Object first = list.getItemAtPosition(0);
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitForTitles(main, "Street sweeping starts Monday", "Farmers market reopens", "New recycling carts arrive",
				"Town hall meeting");
		assertNotSame(first, list.getItemAtPosition(0));
	}

	@Test
	@Config(qualifiers = "de")
	public void englishFeedDatesAreReadOnAGermanDevice() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "News & Events");
		// Each row shows its date (no date would shift the titles), newest first.
		waitForTitles(main, "Street sweeping starts Monday", "Farmers market reopens", "New recycling carts arrive",
				"Town hall meeting");
	}

	/**
	 * Icons are passed as a separate array that may be shorter than the feeds, or empty.
	 */
	private void openFeeds(MainFrameActivity main, String[] feeds, String[] icons) {
		Bundle bundle = new Bundle();
		bundle.putStringArray("RssListUrls", feeds);
		bundle.putStringArray("RssListIcons", icons);
		main.navigate(6, bundle);
	}

	@Test
	public void failedFeedShowsTheEmptyRowAndAFailedIconStopsNoFeed() throws Exception {
		MainFrameActivity main = startApp();
		openFeeds(main, new String[] { backend("/rss/gone.xml") }, new String[0]);
		// A single failed feed leaves one empty row whose only text is the message, so
		// waitForTitles removes nothing from it.
		waitForTitles(main, "No news right now.");
		main.onBackPressed();
		// The icons pair up with the feeds by position, so the news feed gets the icon that fails
		// to load, yet its two items still appear.
		openFeeds(main, new String[] { backend("/rss/gone.xml"), backend("/rss/news.xml") },
				new String[] { backend("/rss/news/icon.png"), backend("/rss/gone/icon.png") });
		waitForTitles(main, "Street sweeping starts Monday", "New recycling carts arrive");
	}

	@Test
	public void noFeedsLeaveTheNews() throws Exception {
		MainFrameActivity main = startApp();
		// With a null feed list the screen closes itself, and after the tasks drain the app's home
		// title is back.
		openFeeds(main, null, new String[0]);
		finishTasks();
		assertEquals("Report2Gov", main.getSupportActionBar().getTitle());
	}
}
