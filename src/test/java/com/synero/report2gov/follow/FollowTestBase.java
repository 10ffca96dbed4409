package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.C2DMReceiver;
import com.synero.report2gov.R;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.sync.SyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/** What the tests of following requests share: a signed-in app and requests sent as its submit sends them. */
public abstract class FollowTestBase extends AppTestBase {

	protected MainFrameActivity main;

	@Before
	public void signedIn() throws Exception {
		main = startApp();
		signIn(main);
		run(C2DMReceiver.class); // the push registration that signing in asked for
	}

	/** Runs the service that the app started last, as the system would. */
	protected Intent run(Class<? extends IntentService> service) {
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		return intent;
	}

	/** A request as the report screens leave it (pending), with its photos; sent when asked, as Submit does. */
	protected long request(boolean send, String type, long typeId, double lat, double lng, String address, String detail,
			String... photos) {
		UserDataDb db = SessionManager.getInstance(app).GetUserDataDb();
		long id = db.createRequest(type, typeId, lat, lng, address);
		db.updateDetail(id, detail);
		for (String photo : photos)
			db.addPhoto(id, photo);
		db.close();
		if (send) {
			SyncService.sendRequest(app, id);
			run(SyncService.class);
		}
		return id;
	}

	/** Becomes 1001 on the server. */
	protected long pothole(String... photos) {
		return request(true, "Pothole", 111, 39.78, -89.70, "12 Oak St, Riverton, IL 62701", "Deep pothole by the curb", photos);
	}

	/** A photo file as the camera leaves one. */
	protected String photo(String name, int width, int height) throws Exception {
		File file = new File(app.getExternalFilesDir(null), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366aa);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** The city's staff changes a request's status on the stand-in back end. */
	protected static void setStatus(long serverId, String status) throws Exception {
		Object server = backend();
		server.getClass().getMethod("setStatus", long.class, String.class).invoke(server, serverId, status);
	}

	protected static Object backend() throws Exception {
		return ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer").getMethod("shared").invoke(null);
	}

	protected ListView openRequests() throws Exception {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_requests, 0);
		finishTasks();
		finishTasks();
		return main.findViewById(R.id.listView);
	}

	/** Each row of the list as the texts it shows, "|"-joined. */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}

	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	protected static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Opens a request's detail as its list row does. */
	protected Activity detail(long id) throws Exception {
		IssueDetailSubActivity.start(main, id);
		Activity detail = start(shadowOf(app).getNextStartedActivity());
		finishTasks();
		return detail;
	}

	protected Intent assertOpened(Class<?> screen, long id) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("request_id", -1));
		return started;
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Hands an intent to the running main screen, as the system does for its singleTop launch mode. */
	protected void deliver(Intent intent) throws Exception {
		java.lang.reflect.Method onNewIntent = MainFrameActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
		onNewIntent.setAccessible(true);
		onNewIntent.invoke(main, intent);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
