/*
 * Checks that brand 12's slideshow shows its pictures in turn on first start, with a picture
 * loaded whenever a title shows. Titles are collected as they change until four have been seen,
 * then compared with the expected cycle.
 */
package com.synero.report2gov.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.MainFrameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The welcome slideshow (SlideshowFragment on the home screen) of a brand whose settings have one. */
public class SlideshowFragmentTest extends AppTestBase {

	@Test
	public void firstStartShowsTheListedPicturesInTurnWithTheirTitles() throws Exception {
		setConfig("brand", "12");
		MainFrameActivity main = startApp();

		// The show never ends, so the main looper runs a bounded number of its tasks at a time
		// (idling it would not return) while the downloads go on.
		List<String> titles = new ArrayList<>();
		// Four titles cover the three pictures and then the first one again, which proves the show
		// wraps round; the 20 s limit ends the loop so that a stalled show fails on the list
		// comparison instead of hanging.
		for (long end = System.currentTimeMillis() + 20000; titles.size() < 4 && System.currentTimeMillis() < end; ) {
			drainTasks();
			for (int i = 0; i < 100; i++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			// An empty title means no picture is up yet, so it is never recorded.
			String title = ((TextView) main.findViewById(R.id.imgAttribute)).getText().toString();
			// A title is added only when it differs from the last one recorded, so a picture that
			// stays up across several batches counts once.
			if (!title.isEmpty() && (titles.isEmpty() || !title.equals(titles.get(titles.size() - 1)))) {
				titles.add(title);
				// Either of the two image views may hold the current picture, so the check passes
				// if at least one of them has a drawable.
				assertTrue(((ImageView) main.findViewById(R.id.welcomeImage)).getDrawable() != null
						|| ((ImageView) main.findViewById(R.id.welcomeImage2)).getDrawable() != null);
			}
		}
		assertEquals(Arrays.asList("Riverfront at dusk", "Spring in Lincoln Park", "Main Street festival",
				"Riverfront at dusk"), titles);
	}
}
