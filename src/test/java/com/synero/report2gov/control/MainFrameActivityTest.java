/*
 * Robolectric tests of the main screen's drawer and its account dialogs, run against the test back
 * end set up by AppTestBase. Each test picks a drawer item that needs a login and drives the
 * dialog that appears through its fields and buttons or the keyboard's action key. It then calls
 * finishTasks, so the background calls end before the frame, the drawer menu and header, toasts
 * and alerts are checked. The helpers read a dialog's text and fill the register form in a fixed
 * field order. They also assert the drawer's signed-in state for a given login.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.frame.HomeFrame;
import com.synero.report2gov.frame.RequestListFrame;
import com.synero.report2gov.frame.UserSettingsFrame;
import com.synero.report2gov.utils.PersistentCookieStore;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's drawer and its sign-in, password reset, register and sign-out dialogs. */
public class MainFrameActivityTest extends AppTestBase {

	/**
	 * Set at the start of each test; `nav` and `assertSignedIn` read it, so they only work after
	 * `startApp`.
	 */
	private MainFrameActivity main;

	@Test
	public void signInFromAnItemGoesOnToItAndSignOutEndsTheSession() throws Exception {
		main = startApp();
		drawer(main, R.id.drawer_account);
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("Please sign in to continue.", text(login, R.id.dlg_txt_message));
		// Once signed in, the screen moves on to the item that asked for the login, here the
		// account frame.
		type(login, "verified@report2gov.test", "secret12").findViewById(R.id.btn_login_go).performClick();
		finishTasks();
		assertTrue(frame(main) instanceof UserSettingsFrame);
		assertSignedIn("verified@report2gov.test");
		// A successful sign-in starts the push-registration service, identified here by class
		// name.
		assertEquals("com.synero.report2gov.C2DMReceiver", shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The session cookie is kept before signing out so it can be put back after.
		Cookie session = PersistentCookieStore.getInstance(app).getCookies().get(0);
		drawer(main, R.id.drawer_sign_out);
		assertTrue(frame(main) instanceof HomeFrame); // the account screen needs a login
		assertEquals(MainFrameActivity.RESULT_LOGOUT, shadowOf(main).getResultCode());
		assertTrue(PersistentCookieStore.getInstance(app).getCookies().isEmpty());
		assertNull(nav().getMenu().findItem(R.id.drawer_sign_out));
		assertFalse(nav().getHeaderView(0).findViewById(R.id.username).isShown());
		// Restoring the old cookie and still finding the session invalid shows that sign-out ended
		// it on the server, not only on the device.
		PersistentCookieStore.getInstance(app).addCookie(session);
		assertFalse(AggregatorApiClient.getInstance(app).isSessionValid()); // the server was told
	}

	@Test
	public void failedSignInsOfferAPasswordResetOrTellOfTheBan() throws Exception {
		main = startApp();
		drawer(main, R.id.drawer_requests);
		Dialog login = ShadowDialog.getLatestDialog();
		// A wrong password leaves the dialog open with a message and raises the "Login Failed"
		// alert, whose negative button asks for a reset.
		type(login, "verified@report2gov.test", "secret13").findViewById(R.id.btn_login_go).performClick();
		finishTasks();
		assertEquals("Please check your credentials and try again.", text(login, R.id.dlg_txt_message));
		assertEquals("Login Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		resetPassword();
		assertEquals("Password Request: Password Reset Request Sent. Please check your email.", alert());

		// The same reset path with an unknown email fails instead, with its own message.
		type(login, "nobody@report2gov.test", "secret12").findViewById(R.id.btn_login_go).performClick();
		finishTasks();
		resetPassword();
		assertEquals("Password Request: Password Reset Request Failed. Please check your email address and try again.", alert());

		// The keyboard action on the password field submits like the button; a banned account
		// closes the dialog with a toast and stays signed out on the home frame.
		pressKeyboardAction(type(login, "banned@report2gov.test", "secret12").findViewById(R.id.login_password));
		finishTasks();
		assertEquals("This account has been blocked.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isShowing());
		assertFalse(main.loggedIn());
		assertTrue(frame(main) instanceof HomeFrame);
	}

	@Test
	public void registerNeedsEveryFieldShowsTheServersErrorThenSignsInUnverified() throws Exception {
		main = startApp();
		drawer(main, R.id.drawer_favs);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_lnk_register).performClick();
		// An empty last name is refused with a toast, and the dialog stays open for the next
		// attempt.
		register("Ann", "", "ann@report2gov.test", "annpass1");
		assertEquals("All fields are required.", ShadowToast.getTextOfLatestToast());
		register("Ann", "Lee", "verified@report2gov.test", "annpass1");
		assertEquals("An account with this email address already exists.", text(ShadowDialog.getLatestDialog(), R.id.dlg_txt_message));
		// The fifth argument makes `register` submit with the keyboard action rather than the
		// button.
		register("Ann", "Lee", "ann@report2gov.test", "annpass1", "keyboard");
		assertEquals("Account Created", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertSignedIn("ann@report2gov.test");
		assertTrue(AggregatorApiClient.getInstance(app).isSessionValid());
		assertNull(shadowOf(main).peekNextStartedActivity()); // Favourites waits for the alert
		press(DialogInterface.BUTTON_POSITIVE);
		finishTasks();
		assertOpened(FavoritesSubActivity.class);
		// Only one screen was started, so Favourites was not opened twice.
		assertNull(shadowOf(main).getNextStartedActivity());

		// After signing out, a normal login with the new account through the requests item lands
		// on that list.
		drawer(main, R.id.drawer_sign_out);
		drawer(main, R.id.drawer_requests);
		type(ShadowDialog.getLatestDialog(), "ann@report2gov.test", "annpass1").findViewById(R.id.btn_login_go).performClick();
		finishTasks();
		assertTrue(frame(main) instanceof RequestListFrame);
		assertSignedIn("ann@report2gov.test");
	}

	@Test
	public void drawerItemsReachTheirScreens() throws Exception {
		main = startApp();
		signIn(main);
		drawer(main, R.id.drawer_requests);
		assertTrue(frame(main) instanceof RequestListFrame);
		drawer(main, R.id.drawer_account);
		assertTrue(frame(main) instanceof UserSettingsFrame);
		drawer(main, R.id.drawer_home);
		assertTrue(frame(main) instanceof HomeFrame);
		assertTrue(frame(main).isVisible());
		drawer(main, R.id.drawer_favs);
		assertOpened(FavoritesSubActivity.class);
		drawer(main, R.id.drawer_about);
		assertOpened(AboutSubActivity.class);
		drawer(main, R.id.drawer_feedback);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Feedback opens the app's store page through a `market:` view intent.
		assertEquals("market://details?id=com.synero.report2gov", store.getDataString());
	}

	private NavigationView nav() {
		return main.findViewById(R.id.nav_view);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The "Login Failed" alert's Reset Password button. */
	private static void resetPassword() throws Exception {
		// Waits for the reset call to end before the caller reads the resulting alert.
		press(DialogInterface.BUTTON_NEGATIVE);
		finishTasks();
	}

	/**
	 * Fields go in the order first name, last name, email, password, and fewer than four throw
	 * ArrayIndexOutOfBoundsException. Any fifth value, whatever it is, submits through the
	 * password field's keyboard action; otherwise the Register button is clicked.
	 */
	private static void register(String... fields) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.account_first_name, R.id.account_last_name, R.id.account_email, R.id.account_password };
		for (int i = 0; i < ids.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
		if (fields.length > ids.length)
			pressKeyboardAction(dialog.findViewById(R.id.account_password));
		else
			dialog.findViewById(R.id.btn_register_go).performClick();
		finishTasks();
	}

	/** The keyboard's action key ("Sign In", "Register") on the field. */
	private static void pressKeyboardAction(EditText field) {
		EditorInfo editor = new EditorInfo();
		// onCreateInputConnection fills the EditorInfo from the field's own settings, so the
		// action sent is the one the field declares.
		field.onCreateInputConnection(editor).performEditorAction(editor.actionId);
	}

	/** The drawer's signed-in menu, with Sign Out, and the login in its header. */
	private void assertSignedIn(String login) {
		assertTrue(main.loggedIn());
		// Sign Out exists and is visible only in the signed-in menu.
		assertTrue(nav().getMenu().findItem(R.id.drawer_sign_out).isVisible());
		TextView username = nav().getHeaderView(0).findViewById(R.id.username);
		assertEquals(login, username.getText().toString());
		// The header shows the login and is visible, the reverse of the signed-out checks
		// elsewhere.
		assertEquals(android.view.View.VISIBLE, username.getVisibility());
	}
}
