package com.synero.report2gov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synero.report2gov.control.IssueTypesSubActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the tests that report an issue: services, texts, dialogs, types, photos. */
public abstract class ReportTestBase extends AppTestBase {

	/**
	 * Runs the services started so far, in turn, as the system would; a geocoding service's
	 * geocoder finds the given addresses.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void runServices(Address... found) throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			IntentServiceController<?> service = Robolectric.buildIntentService(
					(Class) Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
			for (Field f : service.get().getClass().getDeclaredFields())
				if (f.getType() == Geocoder.class) {
					f.setAccessible(true);
					shadowOf((Geocoder) f.get(service.get())).setFromLocation(Arrays.asList(found));
				}
			service.handleIntent();
		}
		finishTasks();
	}

	protected static Address address(double lat, double lng, String... lines) {
		Address a = new Address(Locale.US);
		a.setLatitude(lat);
		a.setLongitude(lng);
		for (int i = 0; i < lines.length; i++)
			a.setAddressLine(i, lines[i]);
		return a;
	}

	/** The device's last known location. */
	protected void fix(double lat, double lng) {
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
	}

	/** The view under root that shows this text, or null. */
	protected static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The latest alert dialog's title and message ("" before the first). */
	protected static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	/** Presses a button of the latest alert dialog; its listener runs from the main looper. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A w x h JPEG file. */
	protected static String photo(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/**
	 * Opens the type list at a place, as the map's submit button does, taps the type at the
	 * position and returns the intent of the comment screen it opens for the new draft.
	 */
	protected Intent chooseType(String address, double lat, double lng, int position) throws Exception {
		Activity types = start(new Intent(app, IssueTypesSubActivity.class).putExtra("Address", address)
				.putExtra("Latitude", lat).putExtra("Longitude", lng));
		ListView list = (ListView) types.findViewById(R.id.issue_type_list);
		waitFor("the types", () -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		return shadowOf(types).getNextStartedActivityForResult().intent;
	}

	/** Attaches photos through the comment screen's Photos button, as the picker returns them. */
	protected static void attach(Activity comment, String... paths) {
		withText(comment.getWindow().getDecorView(), "Photos").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("all_path", paths));
	}

	/** A stand-in for a device's content provider: the tests' subclasses answer queries. */
	public abstract static class Provider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

}
