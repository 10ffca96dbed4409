package com.synero.report2gov;

import static org.junit.Assert.assertEquals;

import com.synero.report2gov.control.MainFrameActivity;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void splashLeadsToTheHomeGridOfTheBrandsSettings() throws Exception {
		MainFrameActivity main = startApp();
		assertEquals(new TreeSet<>(Arrays.asList("Trash & Recycling", "Where's My Bus", "News & Events", "City Services",
				"City Website", "Call City Hall", "Transit App")), new TreeSet<>(visibleTexts(main.findViewById(R.id.pager))));
	}
}
