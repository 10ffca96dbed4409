/*
 * Shows one request from the local user database: its ids, type, location, dates, status, activity
 * list, attachments and a map marker that cannot be moved or zoomed. onCreate reads the request id
 * and any upload-error list from the intent, binds the activity list, asks for the map
 * asynchronously and fills the views. While the activity is resumed, a handler starts a background
 * pull every 10 seconds, and each success fills the views again and rebinds the list. A "refresh"
 * broadcast, received only between onResume and onPause, refills the views from the local
 * database. Failed photo uploads, taken from the intent or from a string set in default
 * preferences, are shown in a dialog that can re-add the photos or drop the saved list.
 */
package com.synero.report2gov.control;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.ReportMapSettings;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.sync.SyncManager;
import com.synero.report2gov.sync.SyncService;
import com.synero.report2gov.utils.UiUtils;
import com.synero.report2gov.view.adapter.ActivityCursorAdapter;
import com.synero.report2gov.view.adapter.ErrorAdapter;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueDetailSubActivity extends AppCompatActivity implements
		OnMapReadyCallback {

	public static final String TAG = "IssueDetailSubActivity";
	public static final int ISSUE_DETAIL_SUB_ID = 22;

	private LinearLayout indicator;


	private ActionBar actionBar;
	private UserDataDb userDataDb = null;

	private JSONArray photoList;
	private String photoURLs;
	private Button btnPhotoAttachments;
	private Dialog errorDialog;
	private ErrorAdapter errorAdapter;
	private Button btnAddComment;
	/**
	 * File names whose photo upload failed; the retry button passes each one back to addPhoto for
	 * this request.
	 */
	private ArrayList<String> errorList;

	private TextView textRequestID, textRequestTypeName, textRequestLocation,
			textRequestDate, textLastActivity, textModifiedDate,
			editOriginalComment;

	private long requestId;
	private ReportMapSettings mapSettings;

	private GoogleMap googleMap;
	private ListView listview;
	/**
	 * Looked up from the local requestId in populate; the pull task uses it to fetch the request's
	 * photos from the server.
	 */
	private long serverRequestId;
	/**
	 * Kept as strings from the cursor so that onMapReady can place the marker if populate ran
	 * before the map was ready.
	 */
	private String latitude;
	private String longitude = null;
	private String userId;
	/**
	 * True only between onResume and onPause; autoUpdate checks it before it runs a pull and
	 * before it posts the next one.
	 */
	private boolean update = false;
	/**
	 * Passed as updateMarquees by the receiver and by each pull success. It starts false and is
	 * only ever set false, so those calls refresh only the status, modified date, map and
	 * attachments, while onCreate's populate fills the other texts.
	 */
	private boolean firstUpdate = false;
	private final Handler pollHandler = new Handler();

	/**
	 * Refills the views from the local database only, with no server call.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populate(requestId, firstUpdate);
				}
			});
		}
	};

	public static void start(Context c, long requestId) {
		Intent i = new Intent(c, IssueDetailSubActivity.class);
		i.putExtra(EXTRA_REQUEST_ID, requestId);
		c.startActivity(i);
	}

	/**
	 * The error list is read once in onCreate and then removed from the intent, so a later
	 * getIntent read does not return it again.
	 */
	public static void start(Context c, long requestId,
			ArrayList<String> errorList) {
		Intent i = new Intent(c, IssueDetailSubActivity.class);
		i.putExtra(EXTRA_REQUEST_ID, requestId);
		i.putExtra(EXTRA_REQUEST_ERRORS, errorList);
		c.startActivity(i);
	}

	public final static String EXTRA_REQUEST_ID = "request_id";
	public final static String EXTRA_REQUEST_PHOTOS = "request_photos";
	public final static String EXTRA_REQUEST_ERRORS = "request_errors";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout for the detail view.
		setContentView(R.layout.sub_issue_detail);

		// Falls back to 0 when the extra is missing.
		requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, 0);
		errorList = getIntent()
				.getStringArrayListExtra(EXTRA_REQUEST_ERRORS);
		getIntent().removeExtra(EXTRA_REQUEST_ERRORS);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle("Issue Details");

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Issue Details");
		}

		userId = SessionManager.getInstance(this).getUserId();
		// An empty user id becomes "noUser", so the map settings and preference keys still have a
		// user part; for example, request 42 with no user uses the key "noUser42".
		userId = "".equals(userId) ? "noUser" : userId;

		mapSettings = new ReportMapSettings(this,userId);
		// initRefs must run first because bind and populate write to the views it looks up. Any
		// populate call before the map is ready does not move the camera, and onMapReady places
		// the marker later from the saved coordinates.
		initRefs();
		bind(requestId);
		initializeMap();
		populate(requestId);

		// load photo upload errors saved for this request
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The key is the user id followed directly by the request id with no separator; for
		// example, user "u1" and request 23 give "u123". A non-empty saved set replaces any list
		// that came in the intent.
		Set<String> set = prefs.getStringSet(userId
				+ String.valueOf(requestId), null);
		if (set != null) {
			if (set.size() > 0) {
				errorList = new ArrayList<String>();
				for (String b : set) {
					errorList.add(b);
				}
			}
		}
		handleErrors();
		
		Report2GoApp.trackScreen("Request Details");


	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_REQUEST_ID, requestId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		update = true;
		// Registered before the first poll and unregistered in onPause, so the two calls stay
		// paired.
		registerReceiver(broadcastReceiver, new IntentFilter("refresh"));

		try {
			autoUpdate();
		} catch (Exception e) {
			Log.d("Error", e.getMessage());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		update = false;
		// The pending poll is dropped, so onResume's new chain is the only one.
		pollHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Polls every 10 seconds by re-posting itself. onPause ends the chain by dropping the pending
	 * run and setting update false.
	 */
	private void autoUpdate() {
		if (update) {
			new PullUpdatesTask().execute();

			// The next run is posted whether or not the task just started has finished, so a slow
			// pull is not waited for.
			pollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					autoUpdate();
				}
			}, 10000);
		}
	}

	/**
	 * Caches the view references; this must run before any method that sets text or visibility.
	 */
	private void initRefs() {
		textRequestID = (TextView) findViewById(R.id.text_request_id);
		textRequestTypeName = (TextView) findViewById(R.id.text_request_name);
		textRequestLocation = (TextView) findViewById(R.id.text_request_location);
		textRequestDate = (TextView) findViewById(R.id.text_submission_time);
		textModifiedDate = (TextView) findViewById(R.id.text_modification_time);
		textLastActivity = (TextView) findViewById(R.id.text_last_activity_status);
		editOriginalComment = (TextView) findViewById(R.id.edit_original_comment);
		btnPhotoAttachments = (Button) findViewById(R.id.btn_photo_attachments);
		btnAddComment = (Button) findViewById(R.id.btn_add_comment);
		listview = (ListView) findViewById(R.id.listView1);
		indicator = (LinearLayout) findViewById(R.id.indicator);
	}

	/**
	 * The map arrives later through onMapReady. If the fragment lookup or cast throws, only a
	 * toast is shown and googleMap stays null, so locationUpdate does nothing.
	 */
	private void initializeMap() {
		if (googleMap == null) {
			try {
				SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				fm.getMapAsync(this);
			} catch (Exception e) {
				if (googleMap == null) {
					Toast.makeText(getApplicationContext(),
							"Sorry! unable to create maps", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	private void populate(long requestId) {
		populate(requestId,true);
	}

	/**
	 * Reads the first row for the request, then updates the views. In the finally block it closes
	 * this handle and, unless the activity is finishing, records a last-read time one minute
	 * before now.
	 */
	private void populate(final long requestId, boolean updateMarquees) {

		UserProfile userInfo = SessionManager.getInstance(this)
				.getUserProfile();
		// This is a separate handle from userDataDb and is closed at the end of every call.
		final UserDataDb db = SessionManager.getInstance(this).GetUserDataDb();

		try {

			userInfo.getLastUpdateTimestamp();

			// Every call marks the request as submitted locally, so the receiver and each poll
			// repeat this.
			db.updateRequestStatus(requestId, Request.LocalStatus.submitted);

			serverRequestId = db.getRequestServerId(requestId);
			Cursor c = db.getRequestById(requestId);

			c.moveToFirst();
			String qalertRequestID = c
					.getString(c.getColumnIndex("qalert_request_id"));
			String requestName = c.getString(c
					.getColumnIndex("request_type_name"));
			String requestDate = UiUtils.formatDateTime(c.getLong(c
					.getColumnIndex("request_date")));
			long lastRead = c.getLong(c.getColumnIndex("last_read"));
			String lastModifiedDate = UiUtils.formatDateTime(c.getLong(c
					.getColumnIndex("last_modified")));
			long lastActivityId = c.getLong(c
					.getColumnIndex("last_activity_id"));
			String issueLocation = c.getString(c.getColumnIndex("location"));
			String detail = c.getString(c.getColumnIndex("detail"));

			String status = c.getString(c.getColumnIndex("status"));
			longitude = c.getString(c.getColumnIndex("longitude"));
			latitude = c.getString(c.getColumnIndex("latitude"));

			db.getActivityType(lastActivityId);

			long lStatus = c.getLong(c.getColumnIndex("local_status"));

			if (lStatus == Request.LocalStatus.unread.ordinal()) {
			}
			c.close();

			textRequestID.setText(String.valueOf(qalertRequestID));
			// A "Closed" status hides the add-comment button, and nothing in this activity shows
			// it again.
			if(status != null){
				if(status.equals("Closed"))
				{
					btnAddComment.setVisibility(View.GONE);
				}
			}

			if(updateMarquees){
				textRequestTypeName.setText(requestName);
				// Selecting the view lets a marquee text scroll.
				textRequestTypeName.setSelected(true);

				// A null or empty location hides the field instead of showing blank text.
				if (issueLocation != null && !issueLocation.equals("")) {
					textRequestLocation.setText(issueLocation);
					textRequestLocation.setSelected(true);
				} else {
					textRequestLocation.setVisibility(View.GONE);
				}

				textRequestDate.setText(requestDate);
				editOriginalComment.setText(detail);
			}

			// The map is updated only when the modified date text differs from the one shown. This
			// avoids re-animating the camera on every poll with no change.
			textLastActivity.setText(status);
			if (!textModifiedDate.getText().equals(lastModifiedDate)) {
				textModifiedDate.setText(lastModifiedDate);
				locationUpdate(Double.parseDouble(latitude),Double.parseDouble(longitude));
			}

			Log.d("LocalStatus", "LastRead -> " + String.valueOf(lastRead));

			// photoList stays null until the first pull returns, so the first populate in onCreate
			// leaves the attachments button as the layout defines it. For example, three photos
			// give three attachment URLs joined by commas and the text "3 Attachments", while one
			// photo gives "1 Attachment".
			if (photoList != null && photoList.length() > 0) {
				photoURLs = "";
				// If any entry lacks an integer "id", the loop stops there, the URLs gathered so
				// far are kept, and the button text is not changed.
				try {
					for (int i = 0; i < photoList.length(); i++) {
						JSONObject jb = photoList.getJSONObject(i);
						long id = jb.getInt("id");
						AggregatorApiClient apiClient = AggregatorApiClient
								.getInstance(this);
						photoURLs += apiClient.attachmentUrl(id);
						if (i < (photoList.length() - 1)) {
							photoURLs += ",";
						}
					}
					String btnText = String.valueOf(photoList.length())
							+ " Attachment";
					btnText += (photoList.length() > 1 ? "s" : "");
					btnPhotoAttachments.setVisibility(View.VISIBLE);
					btnPhotoAttachments.setText(btnText);
				} catch (JSONException je) {
				}
			}

		} finally {
			db.close();
			if (!isFinishing()) {
				// 60 * 1000 ms is one minute, so the stored time is the current time less 60,000.
				long curTime = System.currentTimeMillis() - 60 * 1000;
				db.updateRequestRead(requestId, curTime);
			}
		}
	}

	/**
	 * Centres the camera on the point at zoom 13. clear() removes the previous marker, so only one
	 * marker remains. Nothing happens until onMapReady has set googleMap.
	 */
	public void locationUpdate(Double mLatitude, Double mLongitude) {
		MarkerOptions options = new MarkerOptions().position(new LatLng(
				mLatitude, mLongitude));
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(mLatitude, mLongitude)).zoom(13).build();

		if (googleMap != null) {
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			googleMap.clear();
			googleMap.addMarker(options);
		}
	}

	/**
	 * The dialog is not cancelable, so only the close or retry button dismisses it.
	 */
	private void initDialogs() {
		this.errorDialog = new Dialog(this);
		this.errorDialog.setTitle("Error Uploading Photos");
		this.errorDialog.setContentView(R.layout.dialog_errors);
		this.errorDialog.setCancelable(false);
	}

	/**
	 * Needs initDialogs to have created errorDialog and needs a non-null errorList, because the
	 * adapter and both buttons use it.
	 */
	private void bindDialogs() {

		ListView list = (ListView) this.errorDialog
				.findViewById(R.id.errorList);
		Button close = (Button) this.errorDialog
				.findViewById(R.id.btn_error_close);
		Button retry = (Button) this.errorDialog
				.findViewById(R.id.btn_error_retry);

		errorAdapter = new ErrorAdapter(this, errorList);
		list.setAdapter(errorAdapter);

		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses userDataDb, which bind opened in onCreate before handleErrors runs.
				for (String file : errorList) {
					userDataDb.addPhoto(requestId, file);
				}

				// clear the saved errors for this request
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// Removes the saved set so the dialog is not shown again the next time this
				// request is opened; commit writes it synchronously.
				prefs.edit()
						.remove(userId + String.valueOf(requestId))
						.commit();

				SyncService.addPhotos(
						Report2GoApp.getAppContext(),
						requestId);

				errorDialog.dismiss();
			}
		});

		// Drops the saved failures without re-adding any photo.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// clear the saved errors for this request
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit()
						.remove(userId + String.valueOf(requestId))
						.commit();

				errorDialog.dismiss();
			}
		});
	}

	/**
	 * The dialog is shown only when there is at least one failed file.
	 */
	private void handleErrors() {
		if (errorList != null) {
			if (errorList.size() > 0) {
				new ShowErrors().execute();
			}
		}
	}

	/**
	 * All gestures and zoom controls are turned off, so the map only shows where the request is.
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.getUiSettings().setZoomGesturesEnabled(false);
		googleMap.setMapType(mapSettings.getMapType());
		// The coordinates are set only after populate has read them, so a map that is ready first
		// waits for the next populate.
		if(latitude != null && longitude != null){
			locationUpdate(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}
	}

	public void onBtnAddCommentClick(View v) {
		Intent intent = new Intent(this, AddCommentSubActivity.class);
		intent.putExtra("request_id", requestId);
		// Uses request code 0; onActivityResult starts a pull for any result.
		startActivityForResult(intent, 0);
	}

	public void onBtnAttachmentClick(View v) {
		// Opens the attachments only after a pull has produced at least one URL.
		if (photoURLs != null) {
			if (photoURLs.length() > 0) {
				Intent intent = new Intent(this, AttachmentSubActivity.class);
				intent.putExtra(EXTRA_REQUEST_PHOTOS, photoURLs);
				intent.putExtra(EXTRA_REQUEST_ID, requestId);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data); // always call super...
		// Any return from a started activity, such as after adding a comment, fetches fresh data
		// right away.
		new PullUpdatesTask().execute();
	}

	/**
	 * Queries the request's activities and shows them with an ActivityCursorAdapter. It is called
	 * from onCreate and again after each successful pull.
	 */
	private void bind(long requestId) {

		// One handle serves every poll; onDestroy closes it.
		if (userDataDb == null)
			userDataDb = SessionManager.getInstance(this).GetUserDataDb();
		Cursor c = userDataDb.getRequestActivities(requestId);

		// Ties the cursor to the activity lifecycle; the else branch stops this before closing a
		// cursor it does not show.
		startManagingCursor(c);

		ActivityCursorAdapter adapter = new ActivityCursorAdapter(this, c);

		// The adapter is replaced only when the row count changed, so an unchanged list is not
		// reset; the unshown cursor is then closed.
		if (adapter.getCount() != listview.getCount()) {
			listview.setAdapter(adapter);
		} else {
			stopManagingCursor(c);
			c.close();
		}
	}

	/**
	 * Closes the shared handle that bind opened; populate closes its own handle each time.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (userDataDb != null) {
			userDataDb.close();
			userDataDb = null;
		}
	}

	/**
	 * Each run fetches the request's photos and pulls requests through SyncManager, shows the
	 * indicator while it works, and on success refills the views and rebinds the activity list.
	 */
	private class PullUpdatesTask extends
			ApiTask<RequestUpdateObject> {

		public PullUpdatesTask() {
			super(IssueDetailSubActivity.this);
		}

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null) {
						indicator.setVisibility(View.VISIBLE);
					}
				}
			});

		}

		@Override
		protected RequestUpdateObject asyncRunApiRequest()
				throws ApiException {
			// Assigned on the background thread before the pull; populate reads it in onSuccess.
			photoList = AggregatorApiClient
					.getInstance(IssueDetailSubActivity.this)
					.pullRequestPhotos(serverRequestId);

			return SyncManager.pullRequests(getContext(), false);
		}

		@Override
		protected void onSuccess(RequestUpdateObject result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null) {
						indicator.setVisibility(View.GONE);
					}
				}
			});
			// Refreshes the views before rebinding the list, then keeps firstUpdate false for
			// later calls.
			populate(requestId, firstUpdate);
			IssueDetailSubActivity.this.bind(requestId);
			
			firstUpdate = false;
		}

		@Override
		protected void onException(ApiException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null) {
						indicator.setVisibility(View.GONE);
						indicator.requestLayout();
					}
				}
			});
			// Network-down failures are not logged, so a lost connection during polling logs
			// nothing.
			if (e.isNetworkDown() == false) {
				Log.e(TAG, e.toString());
			}
		}

	}

	/**
	 * Creates the dialog before the background step, binds its list and buttons there, then shows
	 * it at full width with the height wrapping its content.
	 */
	class ShowErrors extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			initDialogs();
		}

		@Override
		protected Void doInBackground(Void... params) {
			bindDialogs();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			errorDialog.show();
			errorDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

	}

}
