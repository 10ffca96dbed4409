package com.synero.report2gov;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.am.wakeful.WakefulIntentService;
import com.firebase.client.Firebase;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests that run the app. Before each test the stand-in back end listens on 8642
 * (app.config's api_url) with its seed state; after it, the activities it started are destroyed,
 * background tasks have ended and the app's static singletons, which outlive a test inside
 * Robolectric's sandbox, are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@Before
	public void startBackend() throws Exception {
		// Loaded outside the sandbox, so that every sandbox of this JVM shares one server.
		Object server = ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")
				.getMethod("shared").invoke(null);
		server.getClass().getMethod("reset").invoke(server);
		Firebase.goOnline();
		app = RuntimeEnvironment.getApplication();
		newProcess(); // a test class not based here may have left singletons holding its Application
	}

	private void pointAtBackend() throws Exception {
		String port = System.getProperty("backend.port");
		if (port != null) // a developer's own port, beside others' test runs on this machine
			setConfig("api_url", "http://127.0.0.1:" + port + "/api/v1/");
	}

	/** Sets an app.config value for the rest of the test (Config keeps them in its singleton). */
	protected void setConfig(String key, String value) throws Exception {
		Field prop = Config.class.getDeclaredField("prop");
		prop.setAccessible(true);
		((java.util.Properties) prop.get(Config.instance(app))).setProperty(key, value);
	}

	/** As a new process of the app would: the singletons dropped, Config pointed at this test's back end. */
	protected void newProcess() throws Exception {
		resetSingletons();
		pointAtBackend();
	}

	@After
	public void resetApp() throws Exception {
		for (ActivityController<? extends Activity> controller : started)
			controller.close();
		drainTasks();
		resetSingletons();
	}

	/** A URL of the stand-in back end's server. */
	protected static String backend(String path) {
		return "http://127.0.0.1:" + System.getProperty("backend.port", "8642") + path;
	}

	/** Waits until the AsyncTasks started so far have ended (they run one at a time). */
	protected static void drainTasks() throws Exception {
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(30, TimeUnit.SECONDS);
	}

	/** Lets the AsyncTasks started so far end, then runs what they posted to the main looper. */
	protected static void finishTasks() throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // a dialog button's click is a message, which may start a task
		drainTasks();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drops the app's static singletons, as a new process would; their next use makes them anew. */
	protected static void resetSingletons() throws Exception {
		for (Field f : new Field[] { Config.class.getDeclaredField("instance"),
				SessionManager.class.getDeclaredField("instance"), AggregatorApiClient.class.getDeclaredField("instance"),
				PersistentCookieStore.class.getDeclaredField("instance"), WakefulIntentService.class.getDeclaredField("lock") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, to which background tasks post, until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Creates, starts and resumes the activity that the intent names. */
	protected Activity start(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		started.add(controller);
		return controller.get();
	}

	/**
	 * Hands the result of the finished activity to the one that started it for a result, as Android
	 * does: the caller stops meanwhile, gets onActivityResult, then restarts and resumes.
	 */
	protected void returnResult(Activity finished, Activity caller) {
		for (ActivityController<? extends Activity> controller : started)
			if (controller.get() == caller) {
				controller.pause().stop();
				shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
				controller.restart().resume();
			}
	}

	/**
	 * Starts the app as the launcher does, follows the splash to the main screen and lets the tasks
	 * started so far finish.
	 */
	protected MainFrameActivity startApp() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor("the splash to open the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		MainFrameActivity main = (MainFrameActivity) start(shadowOf(app).getNextStartedActivity());
		finishTasks();
		return main;
	}

	/** Signs in through the drawer's sign-in dialog, as the seed's verified account unless given another. */
	protected static void signIn(MainFrameActivity main, String email, String password) throws Exception {
		main.callLoginDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		dialog.findViewById(R.id.btn_login_go).performClick();
		finishTasks();
	}

	protected static void signIn(MainFrameActivity main) throws Exception {
		signIn(main, "verified@report2gov.test", "secret12");
		waitFor("the sign-in", main::loggedIn);
	}

	/**
	 * Stores the settings (as the settings pull gets them: app_settings and buttons) as an earlier
	 * pull would have, so that the app starts from them and does not pull.
	 */
	protected void storeSettings(String json) throws Exception {
		JSONObject settings = new JSONObject(json);
		SessionManager.getInstance(app).GetAppSettingsDb().updateSettings(settings);
		SessionManager.getInstance(app).GetFeaturesDb().setButtons(settings);
		app.getSharedPreferences("control.MainFrameActivity", 0).edit().putString("LAST_APP_SETTINGS", json).commit();
	}

	/**
	 * Runs the geocoding service of the given class that the app started last (other started
	 * services are passed over), its geocoder finding the place given. Returns the service's intent.
	 */
	protected Intent geocode(Class<? extends IntentService> service, double latitude, double longitude, String line)
			throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(service.getName()))
			intent = shadowOf(app).getNextStartedService();
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(service, intent).create();
		Field geocoder = service.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		Address found = new Address(Locale.US);
		found.setLatitude(latitude);
		found.setLongitude(longitude);
		found.setAddressLine(0, line);
		shadowOf((Geocoder) geocoder.get(controller.get())).setFromLocation(Collections.singletonList(found));
		controller.handleIntent();
		finishTasks();
		return intent;
	}

	/** The first TextView (or Button) under the view whose text is the given one, else null. */
	protected static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The web view of the in-app web page frame. */
	protected static WebView webView(MainFrameActivity main) {
		return (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.webViewHolder)).getChildAt(0)).getChildAt(0);
	}

	/** The texts of the TextViews (Buttons too) under the view that are shown on the screen, in tree order. */
	protected static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()
				&& view.getGlobalVisibleRect(new Rect()))
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
