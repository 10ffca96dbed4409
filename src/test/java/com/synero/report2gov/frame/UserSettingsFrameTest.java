/*
 * Exercises both tabs of the Account screen, using the app's own API client singleton against the
 * test server. openSettings signs in, optionally seeds the server account or preferences through
 * that client, opens the drawer's Account entry and drains pending tasks. The tests then edit
 * fields, press save, and read back through client() what the server stored. Every helper looks up
 * views on the shared main field, so openSettings must run first in each test. The "Unsaved
 * Changes" dialog is answered through answer(), which also checks that it is showing and titled.
 */
package com.synero.report2gov.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.C2DMHelper;
import com.synero.report2gov.C2DMReceiver;
import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.contracts.Account;
import com.synero.report2gov.api.contracts.Preferences;
import com.synero.report2gov.control.MainFrameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Account screen: its Account and Notifications tabs. */
public class UserSettingsFrameTest extends AppTestBase {

	/**
	 * Set by openSettings and read by every view helper below.
	 */
	private MainFrameActivity main;

	/** Signs in, gives the account an alternate phone and the preferences when asked, and opens the Account screen. */
	private void openSettings(boolean altPhone, Preferences preferences) throws Exception {
		main = startApp();
		signIn(main);
		// Giving the account a second number makes the phone menu offer two numbers plus "Both".
		if (altPhone)
			client().updateAccount("Vera", "Hill", "verified@report2gov.test", "5550142", "5550199", "", "", "", "", "", "");
		if (preferences != null)
			client().updatePreferences(preferences);
		main.navToItem(MainFrameActivity.NAV_DRAWER_ACCOUNT);
		// Drains the account load so the fields are filled before the test reads them.
		finishTasks();
	}

	@Test
	public void accountTabShowsSavesAndReportsTheServersErrors() throws Exception {
		openSettings(false, null);
		assertEquals(Arrays.asList("Vera", "Hill", "verified@report2gov.test", "5550142", ""),
				Arrays.asList(text(R.id.firstnameeditText), text(R.id.lastnameeditText), text(R.id.emaileditText),
						text(R.id.homephoneeditText), text(R.id.cellphoneeditText)));
		// Save stays disabled until a field differs from what was loaded.
		assertFalse(save().isEnabled());

		// A five-digit phone is refused with a toast, and the server still holds the old number.
		type(R.id.homephoneeditText, "55501");
		assertTrue(save().isEnabled());
		save().performClick();
		finishTasks();
		assertEquals("Please enter a valid phone number.", ShadowToast.getTextOfLatestToast());
		assertEquals("5550142", client().getAccount().phone);

		type(R.id.homephoneeditText, "555-0188");
		type(R.id.cellphoneeditText, "555-0199");
		type(R.id.cityeditTextView, "Riverton");
		type(R.id.zipcodeeditText, "62701");
		save().performClick();
		finishTasks();
		// After a successful save the button turns off again, because the fields now match what is
		// stored.
		assertFalse(save().isEnabled());
		Account stored = client().getAccount();
		// The cell phone field is stored as the account's altPhone.
		assertEquals(Arrays.asList("555-0188", "555-0199", "Riverton", "62701"),
				Arrays.asList(stored.phone, stored.altPhone, stored.city, stored.zip));
	}

	@Test
	public void unsavedChangesAskBeforeTheTabTheBackKeyOrTheDrawerLeaves() throws Exception {
		openSettings(false, null);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		type(R.id.firstnameeditText, "Verity");
		// Switching tabs with an edit pending raises the dialog. The negative button keeps the
		// user on Tab1 with the edit intact.
		tabs.setCurrentTabByTag("Tab2");
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Tab1", tabs.getCurrentTabTag());
		// The back key and the drawer ask the same question, and both keep the edit when declined.
		main.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		main.navToItem(MainFrameActivity.NAV_DRAWER_REQUESTS);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Verity", text(R.id.firstnameeditText));

		tabs.setCurrentTabByTag("Tab2");
		// The positive button discards the edit and lets the tab switch go ahead.
		answer(AlertDialog.BUTTON_POSITIVE);
		finishTasks();
		assertTrue(main.findViewById(R.id.cb_email).isShown());
		tabs.setCurrentTabByTag("Tab1"); // shown again as loaded, without a new account/get
		finishTasks();
		assertTrue(main.findViewById(R.id.firstnameeditText).isShown());
		// The discarded edit is gone, so the loaded first name shows again.
		assertEquals("Vera", text(R.id.firstnameeditText));

		type(R.id.firstnameeditText, "Verity");
		main.navToItem(MainFrameActivity.NAV_DRAWER_REQUESTS);
		// Confirming from the drawer discards the edit and opens the requests list.
		answer(AlertDialog.BUTTON_POSITIVE);
		finishTasks();
		assertTrue(frame(main) instanceof RequestListFrame);
	}

	@Test
	public void notificationsTabChoosesNumbersSavesAndRegistersForPush() throws Exception {
		openSettings(true, null);
		// The push service's answer to the sign-in's registration is never delivered.
		while (shadowOf(app).getNextStartedService() != null)
			;
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("Tab2");
		finishTasks();
		// The order is push, email, phone, SMS and post, and only email starts on.
		assertEquals(Arrays.asList(false, true, false, false, false), boxes());

		click(R.id.cb_phone);
		// The menu lists a title, then the two numbers, then "Both".
		assertEquals(Arrays.asList("Choose contact phone", "5550142", "5550199", "Both"), visibleTexts(menu().getRootView()));
		// List position 2 is "Both", stored below as phonebits 3. For SMS, position 1 is the
		// second number, stored as smsbits 2.
		menu().performItemClick(null, 2, 2);
		click(R.id.cb_sms);
		menu().performItemClick(null, 1, 1);
		click(R.id.cb_push);
		assertEquals(Arrays.asList(true, true, true, true, false), boxes());
		assertEquals("Both", text(R.id.text_phone_details));
		assertEquals("5550199", text(R.id.text_sms_details));
		save().performClick();
		finishTasks();
		assertFalse(save().isEnabled());
		Preferences stored = client().getPreferences();
		assertEquals(Arrays.asList(true, true, true, 3, true, 2, false),
				Arrays.asList(stored.push, stored.email, stored.phone, stored.phonebits, stored.sms, stored.smsbits, stored.mail));
		// Turning push on also sets the device's local pushPref.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pushPref", false));

		// Shown again, the tab reloads; push is on and the device not registered, so it registers.
		assertFalse(C2DMHelper.isRegistered(app));
		tabs.setCurrentTabByTag("Tab1");
		finishTasks();
		tabs.setCurrentTabByTag("Tab2");
		finishTasks();
		assertEquals(Arrays.asList(true, true, true, true, false), boxes());
		// Runs the receiver service that the reload started, which completes the registration.
		runService(C2DMReceiver.class);
		assertTrue(C2DMHelper.isRegistered(app));
	}

	@Test
	public void revertingAnSmsOnlyChoiceAsksForNoNumber() throws Exception {
		// Seeds an SMS choice of the second number only (smsbits 2).
		Preferences sms = new Preferences();
		sms.sms = true;
		sms.smsbits = 2;
		openSettings(true, sms);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tab2");
		finishTasks();
		assertEquals("5550199", text(R.id.text_sms_details));
		// Unchecking SMS opens no number menu. The only dialog is the unsaved one, and once it is
		// answered nothing is left showing.
		click(R.id.cb_sms);
		main.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(frame(main) instanceof UserSettingsFrame);
	}

	@Test
	public void backOnTheScreenShowsTheTabsItHad() throws Exception {
		openSettings(false, null);
		// Captures the Tab1 child fragment, so the test can check that coming back reuses the same
		// instance with its loaded data.
		Fragment account = frame(main).getChildFragmentManager().findFragmentByTag("Tab1");
		main.navToItem(MainFrameActivity.NAV_DRAWER_REQUESTS);
		finishTasks();
		main.onBackPressed();
		finishTasks();
		assertSame(account, frame(main).getChildFragmentManager().findFragmentByTag("Tab1"));
		assertEquals("Vera", text(R.id.firstnameeditText));
	}

	@Test
	public void aSaveFailingAfterTheScreenWasLeftIsStillReported() throws Exception {
		openSettings(false, null);
		CountDownLatch hold = new CountDownLatch(1);
		// Blocking AsyncTask's serial executor holds the save task queued behind this job until
		// the address has been changed and the screen left.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		type(R.id.homephoneeditText, "555-0188");
		save().performClick();
		setConfig("api_url", "http://127.0.0.1:9/api/v1/"); // no server there: the save fails
		main.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Releasing the latch lets the save run and fail. Its toast still appears even though the
		// settings frame is gone.
		hold.countDown();
		finishTasks();
		assertFalse(frame(main) instanceof UserSettingsFrame);
		assertEquals("No network connection. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	private AggregatorApiClient client() {
		return AggregatorApiClient.getInstance(app);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private View save() {
		return main.findViewById(R.id.btn_save);
	}

	/**
	 * Idling the main looper lets the number menu that the click opens be shown before menu()
	 * reads it.
	 */
	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Push, email, phone, SMS and post. */
	private List<Boolean> boxes() {
		List<Boolean> checked = new ArrayList<>();
		for (int id : new int[] { R.id.cb_push, R.id.cb_email, R.id.cb_phone, R.id.cb_sms, R.id.cb_post })
			checked.add(((CheckBox) main.findViewById(id)).isChecked());
		return checked;
	}

	/** The number menu a phone or SMS box opened. */
	private static ListView menu() {
		// Fails the test unless the latest dialog is still showing.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		return menu.getListView();
	}

	/** Presses a button of the "Unsaved Changes" dialog. */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unsaved Changes", shadowOf(dialog).getTitle());
		press(button);
	}
}
