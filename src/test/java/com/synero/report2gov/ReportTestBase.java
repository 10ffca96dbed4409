/*
 * Shared steps for tests that report an issue. chooseType drives the issue-type list the way the
 * map's submit does and returns the intent for the screen that comes next. Provider gives tests a
 * content provider whose write methods do nothing, so a subclass only has to answer query and,
 * where it needs to, call.
 */
package com.synero.report2gov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.synero.report2gov.control.IssueTypesSubActivity;

/** Helpers of the tests that report an issue: types and the device's content providers. */
public abstract class ReportTestBase extends AppTestBase {

	/**
	 * Opens the type list at a place, as the map's submit button does, taps the type at the
	 * position and returns the intent of the comment screen it opens for the new draft.
	 */
	protected Intent chooseType(String address, double lat, double lng, int position) throws Exception {
		// The address and coordinates go in as extras named Address, Latitude and Longitude, so
		// the type screen gets the same input the map would give it.
		Activity types = start(new Intent(app, IssueTypesSubActivity.class).putExtra("Address", address)
				.putExtra("Latitude", lat).putExtra("Longitude", lng));
		ListView list = (ListView) types.findViewById(R.id.issue_type_list);
		// The list's adapter is not set yet when start returns, so the click waits for it;
		// clicking earlier would find no rows.
		waitFor("the types", () -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		// The tap starts the comment screen for a result; reading the shadow's next
		// started-for-result entry both fetches that entry and removes it from the queue.
		return shadowOf(types).getNextStartedActivityForResult().intent;
	}

	/** A stand-in for a device's content provider: the tests' subclasses answer queries. */
	public abstract static class Provider extends ContentProvider {
		/**
		 * onCreate returns true so the provider counts as loaded; insert, delete and update report
		 * that nothing changed, by returning null or zero.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

}
