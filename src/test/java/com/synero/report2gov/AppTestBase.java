/*
 * Gives Robolectric tests of the whole app a per-test lifecycle, plus helpers that drive the app
 * as a user and the system would. startBackend resets the shared back end server, drops singletons
 * and points Config at that server. resetApp closes the activities that start recorded, waits out
 * the serial AsyncTask queue, drops singletons again and rethrows any uncaught background
 * exception. Most helpers combine two pumps: drainTasks for the AsyncTask executor and the shadow
 * main looper's idle for what tasks post back, joined in finishTasks and waitFor. Robolectric
 * never runs services, so runServices and runService build and handle them here, seeding any
 * Geocoder field with chosen addresses.
 */
package com.synero.report2gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.am.wakeful.WakefulIntentService;
import com.firebase.client.Firebase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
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
import org.robolectric.shadows.ShadowAlertDialog;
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
	/**
	 * Every activity built through start, so resetApp can close them all even when a test fails
	 * midway.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	/**
	 * Copy-on-write because the uncaught-exception handler adds from background threads while the
	 * test thread reads the list.
	 */
	private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

	@Before
	public void startBackend() throws Exception {
		Object server = backendServer();
		// Called reflectively because the server class comes from the system class loader, outside
		// the sandbox, so its type cannot be named here.
		server.getClass().getMethod("reset").invoke(server);
		Firebase.goOnline();
		app = RuntimeEnvironment.getApplication();
		newProcess(); // a test class not based here may have left singletons holding its Application
		// Replaces the default handler for the whole JVM, so a background thread's exception is
		// recorded instead of ending the run; resetApp turns it into a failure.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	/**
	 * Only api_url is overridden; every other Config value comes from app.config.
	 */
	private void pointAtBackend() throws Exception {
		String port = System.getProperty("backend.port");
		if (port != null) // a developer's own port, beside others' test runs on this machine
			setConfig("api_url", "http://127.0.0.1:" + port + "/api/v1/");
	}

	/** Sets an app.config value for the rest of the test (Config keeps them in its singleton). */
	protected void setConfig(String key, String value) throws Exception {
		((Properties) field(Config.instance(app), "prop")).setProperty(key, value);
	}

	/** A field's value, read past its access modifier. */
	protected static Object field(Object of, String name) {
		try {
			// getDeclaredField searches only the object's runtime class, not its superclasses, so
			// the field must be declared there.
			Field field = of.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(of);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test at once instead of yielding null.
			throw new AssertionError(e);
		}
	}

	/** As a new process of the app would: the singletons dropped, Config pointed at this test's back end. */
	protected void newProcess() throws Exception {
		// Order matters: Config is dropped first, so the Config.instance call inside setConfig
		// builds a fresh one for pointAtBackend to override.
		resetSingletons();
		pointAtBackend();
	}

	@After
	public void resetApp() throws Exception {
		// Destroys the activities first, so no live screen queues new tasks while the queue
		// drains.
		for (ActivityController<? extends Activity> controller : started)
			controller.close();
		drainTasks();
		resetSingletons();
		if (!crashes.isEmpty()) // a background task's exception, which would end the app's process
			throw new AssertionError("Crashed in the background", crashes.get(0));
	}

	/** The stand-in back end's server: loaded outside the sandbox, so that every sandbox of this JVM shares one. */
	protected static Object backendServer() throws Exception {
		return ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer").getMethod("shared").invoke(null);
	}

	/** A URL of the stand-in back end's server. */
	protected static String backend(String path) {
		// Reads the same backend.port property as pointAtBackend, so URLs built here and the app's
		// api_url agree on the server.
		return "http://127.0.0.1:" + System.getProperty("backend.port", "8642") + path;
	}

	/** Waits until the AsyncTasks started so far have ended (they run one at a time). */
	protected static void drainTasks() throws Exception {
		// A no-op task queued behind everything on SERIAL_EXECUTOR: once it has run, every task
		// queued before it has ended. Tasks that those tasks queue afterwards may still be
		// pending.
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		// Throws TimeoutException after 30 s, so a stuck task fails the test instead of hanging
		// it.
		drained.get(30, TimeUnit.SECONDS);
	}

	/** Lets the AsyncTasks started so far end, then runs what they posted to the main looper. */
	protected static void finishTasks() throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // a dialog button's click is a message, which may start a task
		drainTasks();
		// The second idle runs the onPostExecute callbacks the drained tasks posted. Tasks those
		// callbacks start are not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drops the app's static singletons, as a new process would; their next use makes them anew. */
	protected static void resetSingletons() throws Exception {
		// A renamed field in any of these classes makes getDeclaredField throw
		// NoSuchFieldException, which fails every test.
		for (Field f : new Field[] { Config.class.getDeclaredField("instance"),
				SessionManager.class.getDeclaredField("instance"), AggregatorApiClient.class.getDeclaredField("instance"),
				PersistentCookieStore.class.getDeclaredField("instance"), WakefulIntentService.class.getDeclaredField("lock") }) {
			f.setAccessible(true);
			// The fields are static, so the receiver is null.
			f.set(null, null);
		}
	}

	/** Runs the main looper, to which background tasks post, until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Idles once before the first check, so a condition already met after the pending messages
		// costs no sleep. Between checks it sleeps 20 ms so background threads can progress.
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
				// Only a caller built through start is handled; any other caller gets no result
				// and no failure.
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
		// The class comes from the launch intent, so this follows whatever activity the manifest
		// marks as launcher.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The splash opens the main screen on its own schedule, so this pumps the looper until an
		// activity start is recorded.
		waitFor("the splash to open the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes that start, so later assertOpened calls see only the
		// starts that follow.
		MainFrameActivity main = (MainFrameActivity) start(shadowOf(app).getNextStartedActivity());
		finishTasks();
		return main;
	}

	/** Signs in through the drawer's sign-in dialog, as the seed's verified account unless given another. */
	protected static void signIn(MainFrameActivity main, String email, String password) throws Exception {
		main.callLoginDialog();
		// finishTasks then lets any task the click started end and delivers its result to the
		// screen.
		type(ShadowDialog.getLatestDialog(), email, password).findViewById(R.id.btn_login_go).performClick();
		finishTasks();
	}

	/** Types into the sign-in dialog. */
	protected static Dialog type(Dialog dialog, String email, String password) {
		((EditText) dialog.findViewById(R.id.login_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		return dialog;
	}

	protected static void signIn(MainFrameActivity main) throws Exception {
		// Also waits until main reports loggedIn, as the sign-in may complete after finishTasks
		// returns.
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
		// commit writes synchronously, so the value is stored before anything reads it.
		app.getSharedPreferences("control.MainFrameActivity", 0).edit().putString("LAST_APP_SETTINGS", json).commit();
	}

	/**
	 * Runs the services started so far, in turn, as the system would (Robolectric does not); a
	 * geocoding service's geocoder finds the given addresses.
	 */
	protected void runServices(Address... found) throws Exception {
		// getNextStartedService removes each intent it returns, so the loop ends once every queued
		// start is handled, including any started while earlier ones were handled.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			handle(intent, found);
		// Then lets the tasks and posted replies that the services triggered run.
		finishTasks();
	}

	/**
	 * Runs the next started service of the given class as runServices does, passing over the
	 * services of other classes started before it. Returns the service's intent.
	 */
	protected Intent runService(Class<? extends IntentService> service, Address... found) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		// Intents passed over are consumed and never run.
		while (intent != null && !intent.getComponent().getClassName().equals(service.getName()))
			intent = shadowOf(app).getNextStartedService();
		// Fails if no service of that class was started.
		assertNotNull(service.getSimpleName() + " started", intent);
		handle(intent, found);
		finishTasks();
		return intent;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void handle(Intent intent, Address... found) throws Exception {
		IntentServiceController<?> service = Robolectric.buildIntentService(
				(Class) Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
		// Finds every field of type Geocoder declared on the service's own class and makes its
		// shadow answer with found; with no addresses given, the lookup finds nothing.
		for (Field f : service.get().getClass().getDeclaredFields())
			if (f.getType() == Geocoder.class) {
				f.setAccessible(true);
				shadowOf((Geocoder) f.get(service.get())).setFromLocation(Arrays.asList(found));
			}
		// handleIntent calls onHandleIntent on this thread, so the service's work, including any
		// receiver.send, is done when it returns.
		service.handleIntent();
	}

	protected static Address address(double lat, double lng, String... lines) {
		// Locale.US whatever the device locale; address lines are indexed from 0.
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
		// Sets the fix for the gps provider only.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
	}

	/** A width x height JPEG file. */
	protected static String photo(File dir, String name, int width, int height) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// Writes a blank bitmap as a JPEG, so the file decodes with real dimensions but carries no
		// EXIF orientation.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** A photo file as the camera leaves one, in the app's external files. */
	protected String photo(String name, int width, int height) throws Exception {
		// The same directory FileHelper.generatePhotoFile uses, so screens treat these files as
		// their own photos.
		return photo(app.getExternalFilesDir(null), name, width, height);
	}

	/** Attaches photos through the screen's Photos button, as the picker returns them. */
	protected static void attach(Activity screen, String... paths) {
		withText(screen.getWindow().getDecorView(), "Photos").performClick();
		// Item 0 of the source dialog is taken as the choice that starts the picker. The picker's
		// result is then delivered with the paths under all_path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("all_path", paths));
	}

	/** The latest alert dialog's title and message ("" before the first). */
	protected static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are joined with ": ", so title T and message M give "T: M".
		return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	/** Presses a button of the latest alert dialog; its listener runs from the main looper. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles because the button's listener is delivered as a looper message, not during
		// performClick.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A notification's title and text, as "title / text". */
	protected static String text(Notification n) {
		// A missing extra appears as null, for example "Title / null".
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** The next activity started is this screen; returns its intent. */
	protected Intent assertOpened(Class<?> screen) {
		Intent started = shadowOf(app).getNextStartedActivity();
		// Consumes the start, so successive calls check successive starts in order.
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Hands an intent to the running activity, as the system does for a single-top one. */
	protected static void deliver(Activity screen, Intent intent) {
		// Calls onNewIntent through the instrumentation, then idles to run what it posted.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the drawer's menu item and lets the tasks it starts end. */
	protected static void drawer(MainFrameActivity main, int item) throws Exception {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		finishTasks();
	}

	/** Taps the home grid's button with this label and lets the tasks it starts end. */
	protected static void tapHomeButton(MainFrameActivity main, String label) throws Exception {
		// Searches only under the pager, so a view with the same label elsewhere is not hit.
		withText(main.findViewById(R.id.pager), label).performClick();
		finishTasks();
	}

	/** The fragment the main screen shows. */
	protected static Fragment frame(MainFrameActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The map of the screen's map fragment, once ready. */
	protected static GoogleMap googleMap(Activity screen) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(m -> map[0] = m);
		// getMapAsync delivers the map through the main looper; without this idle, map[0] would
		// still be null.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** A finger held on the screen's map at a place, moved to another (or not) and lifted. */
	protected static void longPress(Activity screen, LatLng at, LatLng to) {
		Projection projection = googleMap(screen).getProjection();
		// A null to gives a press at one spot, with no move.
		Point a = projection.toScreenLocation(at), b = projection.toScreenLocation(to == null ? at : to);
		touch(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map).getView(), a.x, a.y,
				b.x - a.x, b.y - a.y, true);
	}

	/** Touches the view at (x, y), holds it if long, moves it by (dx, dy) and lets go. */
	protected static void touch(View view, float x, float y, float dx, float dy, boolean hold) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A long touch is held for twice the long-press timeout, so the long press fires before
		// any move; a short one is held 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 2 * ViewConfiguration.getLongPressTimeout() : 50));
		if (dx != 0 || dy != 0)
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Lets the effects of lifting the finger, such as the end of a drag, run before returning.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The first TextView (or Button) under the view whose text is the given one, else null. */
	protected static View withText(View view, String text) {
		// contentEquals compares against any CharSequence, such as a Spanned. The search is
		// depth-first and returns the first match in child order.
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
		// Searches the whole window, so it finds the web view of whatever frame is shown.
		return webView(main.getWindow().getDecorView());
	}

	/** The web view of the HTML5WebView layout under the view. */
	protected static WebView webView(View view) {
		// Takes the first child of webViewHolder as a container whose first child is the WebView.
		return (WebView) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.webViewHolder)).getChildAt(0)).getChildAt(0);
	}

	/** The texts of the TextViews (Buttons too) under the view that are shown on the screen, in tree order. */
	protected static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		// getGlobalVisibleRect is false for a view clipped entirely or off screen, so text
		// scrolled out of view is left out, along with hidden and empty text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()
				&& view.getGlobalVisibleRect(new Rect()))
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
