/*
 * Shows the signed-in user's reports as a sectioned list: a pending section and a submitted
 * section that also holds unread requests, each backed by its own database cursor. On create and
 * on every resume it starts a background pull from the server. When that pull ends, when a menu
 * action or quick action changes statuses, or when a "refresh" broadcast arrives, updateLists
 * requeries both sections. A tap opens a comment or detail screen depending on the request's
 * status. A long-press opens a quick-action popup, and the action chosen there applies to the
 * request id saved at the long-press. The isUpdateRunning flag, shared with the pull task, stops a
 * new pull from starting while one is marked as running.
 */
package com.synero.report2gov.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.am.ui.quickactions.ActionItem;
import com.am.ui.quickactions.QuickAction;
import com.synero.report2gov.C2DMHelper;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.Account;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.control.CommentSubActivity;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.sync.SyncManager;
import com.synero.report2gov.sync.SyncService;
import com.synero.report2gov.utils.ApiExceptionUserReporter;
import com.synero.report2gov.view.adapter.RequestsCursorAdapter;
import com.synero.report2gov.view.adapter.SectionedAdapter;

/**
 * Acts as the list's tap and long-press listener and also as the quick-action popup's listener, so
 * every user action on a row arrives in this class.
 */
public class RequestListFrame extends MainFrameFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, QuickAction.OnActionItemClickListener {

	private final static String TAG = "RequestList";

	/**
	 * Set to true in PullUpdatesTask.onPreExecute and back to false in finishAnimation;
	 * pullUpdates reads it to decide whether to start a task.
	 */
	private boolean isUpdateRunning = false;

	/**
	 * Set to the application context in onCreateView, before initRefs and initQuickActions use it
	 * for the database lookup and the popup.
	 */
	private static Context context;
	private UserDataDb db;

	private LinearLayout emptyMessage;

    // Sections
	private RequestsCursorAdapter submittedRequestsAdapter, pendingRequestsAdapter;
	/**
	 * Record whether each section had rows the last time bind ran; the update methods compare them
	 * with the adapter's current emptiness to decide whether to rebuild.
	 */
	private boolean submittedVisible = true;
	private boolean pendingVisible = true;
	private RequestsSectionedAdapter mainAdapter;

	private ListView listView;
	private LinearLayout indicator;

	private View view;
    private Menu _menu;

    // QuickActions menu
    private QuickAction quickAction;
    /**
     * Saved in onItemLongClick and read later in the quick-action onItemClick, because the popup
     * callback does not carry the row id.
     */
    private long currentRequestId;
    /**
     * These ids are passed to ActionItem and come back as actionId in onItemClick(QuickAction,
     * ...).
     */
    private static final int QA_RESEND = 1; //re-send option for pending requests
    private static final int QA_ARCHIVE = 2;
    private static final int QA_REMOVE = 3;

    private PullUpdatesTask pullUpdatesTask = null;
    private ResendVerificationTask resendVerificationTask = null;

	public RequestListFrame() {
		// Sets the fields the MainFrameFragment base class reads: the frame id, the menu to
		// inflate, and the requirement that the user be logged in.
		frameId = REQUEST_LIST_FRAME_ID;
		menuId = R.menu.request_list_actions;
		requiresLogin = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout has to be inflated before initRefs, because initRefs looks up the list, the
		// indicator and the empty view inside it.
		view = inflater.inflate(R.layout.f_request_list, container, false);

		super.onCreate(savedInstanceState);

		context = Report2GoApp.getAppContext();

		//show action bar buttons
		setHasOptionsMenu(true);

		// This order matters: initRefs sets db and listView, which bind needs, and the popup has
		// to exist before any long-press can reach it.
		initRefs();
		initQuickActions();
		bind();
		pullUpdates();

		setTitle("Your Requests");

        Report2GoApp.trackScreen("Request List");
        Report2GoApp.trackAction("ui_action", "Request List Loaded", "Request List Loaded");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		pullUpdates();
		// The receiver is registered only while the fragment is resumed, and onPause unregisters
		// it.
		parentActivity.registerReceiver(broadcastReceiver, new IntentFilter("refresh"));
	}

	@Override
	public void onPause() {
		super.onPause();
		parentActivity.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_menu = menu;
		inflater.inflate(menuId, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		_menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int myChoice = item.getItemId();

		if (myChoice == R.id.action_refresh) {

			pullUpdates();
		} else if (myChoice == R.id.action_new) {

			parentActivity.navigate(REPORT_MAP_FRAME_ID);
		} else if (myChoice == R.id.action_unarchive) {

			// Moves every archived request back to submitted and then requeries, so the unarchived
			// rows show up in the submitted section.
			db.bulkReplaceRequestStatus(Request.LocalStatus.archived, Request.LocalStatus.submitted);
			updateLists();
		} else if (myChoice == R.id.action_mark_read) {

            // Both unread and submitted are shown in the submitted section, so these rows stay in
            // place and only their status changes.
            db.bulkReplaceRequestStatus(Request.LocalStatus.unread, Request.LocalStatus.submitted);
            updateLists();
        }

		// The base class's result is returned even when one of the branches above handled the
		// item.
		return super.onOptionsItemSelected(item);
	}

	private void initRefs(){

		db = SessionManager.getInstance(context).GetUserDataDb();

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		indicator = (LinearLayout) view.findViewById(R.id.indicator);

		emptyMessage = (LinearLayout) view.findViewById(R.id.v_request_list_empty);
		// The list shows this layout whenever mainAdapter reports no items, for example when both
		// sections were left out.
		listView.setEmptyView(emptyMessage);

	}

	private void initQuickActions(){

		// Quick Actions
        quickAction = new QuickAction(context);
        quickAction.setOnActionItemClickListener(this);
	}

	/**
	 * Creates a fresh outer adapter, adds the two sections from new queries, and attaches the
	 * result to the list.
	 */
	private void bind(){

        // The section adapters being replaced close their cursors.
        if (mainAdapter != null) {
            pendingRequestsAdapter.changeCursor(null);
            submittedRequestsAdapter.changeCursor(null);
        }
        mainAdapter = new RequestsSectionedAdapter();

        // Pending is added first, so its header appears above the submitted section.
        pendingRequestsAdapter = addSection(R.string.pendingsubmissions, Request.LocalStatus.pending);
        submittedRequestsAdapter = addSection(R.string.submitted, Request.LocalStatus.submitted, Request.LocalStatus.unread);
        // addSection leaves out a section that is empty now; updateLists rebuilds when that changes.
        pendingVisible = !pendingRequestsAdapter.isEmpty();
        submittedVisible = !submittedRequestsAdapter.isEmpty();
        
        listView.setAdapter(mainAdapter);

	}

    /**
     * Queries the requests with any of the given statuses, wraps the cursor in a row adapter, and
     * adds it under the string resource's title.
     */
    private RequestsCursorAdapter addSection(int sectionTitleId, Request.LocalStatus... status){
        Cursor c = db.getRequestsByStatus(status);
        parentActivity.startManagingCursor(c);//TODO: replace with cursor loader
        RequestsCursorAdapter adapter = new RequestsCursorAdapter(context, c);
        mainAdapter.addSection(getString(sectionTitleId), adapter);
        parentActivity.stopManagingCursor(c);//TODO: replace with cursor loader

        return adapter;
    }

    private RequestsCursorAdapter addSectionWithEmpty(int sectionTitleId, Request.LocalStatus... status){
        Cursor c = db.getRequestsByStatus(status);
        parentActivity.startManagingCursor(c);//TODO: replace with cursor loader
        RequestsCursorAdapter adapter = new RequestsCursorAdapter(context, c);
        mainAdapter.addSection(getString(sectionTitleId), adapter);
        parentActivity.stopManagingCursor(c);//TODO: replace with cursor loader

        return adapter;
    }

	//update our lists when they change
	private void updateLists(){
        // Submitted is refreshed first, then pending, and then the outer adapter is notified so
        // that headers and positions are recomputed.
        updateSubmittedList();
        updatePendingList();
		mainAdapter.notifyDataSetChanged();
	}

    /**
     * Swaps in a new submitted-or-unread cursor, then checks whether the section's visibility has
     * to change.
     */
    private void updateSubmittedList() {
        Cursor c = db.getRequestsByStatus(Request.LocalStatus.submitted, Request.LocalStatus.unread);
        parentActivity.startManagingCursor(c);//TODO: replace with cursor loader
        submittedRequestsAdapter.changeCursor(c);
        submittedRequestsAdapter.notifyDataSetChanged();
        parentActivity.stopManagingCursor(c);//TODO: replace with cursor loader

        // A section that became empty, or got its first rows, triggers bind(), which rebuilds
        // mainAdapter and both section adapters from fresh queries.
        if (submittedRequestsAdapter.isEmpty() == submittedVisible) {
            bind();
        }
    }

    /**
     * Does the same for the pending section; when pending had rows (pendingVisible is true) and is
     * now empty, both sides are true and bind rebuilds without it.
     */
    private void updatePendingList(){
        Cursor c = db.getRequestsByStatus(Request.LocalStatus.pending);
        parentActivity.startManagingCursor(c);//TODO: replace with cursor loader
        pendingRequestsAdapter.changeCursor(c);
        pendingRequestsAdapter.notifyDataSetChanged();
        parentActivity.stopManagingCursor(c);//TODO: replace with cursor loader

        if (pendingRequestsAdapter.isEmpty() == pendingVisible){
            bind();
        }
    }

    private void pullUpdates() {
		//only execute if update is not running
		if (!isUpdateRunning) {
            pullUpdatesTask = new PullUpdatesTask();
			pullUpdatesTask.execute();
		}
	}

	// handle list item clicks
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row id supplied by the adapter is used as the request id, and the status is read
        // fresh from the database.
        Request.LocalStatus status = db.getRequestStatus(id);

        // Pending requests open the comment screen; every other status opens the issue detail
        // screen.
        if (Request.LocalStatus.pending.equals(status)) {

            CommentSubActivity.start(parentActivity, id);
        } else {

			IssueDetailSubActivity.start(parentActivity, id);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Request.LocalStatus status = db.getRequestStatus(id);

        // Submitted requests offer only Archive, and pending ones offer Resend and Remove; any
        // other status, unread for example, shows no popup.
        if (Request.LocalStatus.submitted.equals(status)) {

            quickAction.clearActionItems();

            ActionItem itemArchive = new ActionItem(QA_ARCHIVE, "Archive", getResources()
                    .getDrawable(R.drawable.ic_qa_archive));
            quickAction.addActionItem(itemArchive);

            quickAction.show(view);
        } else if (Request.LocalStatus.pending.equals(status)) {

            quickAction.clearActionItems();

            ActionItem itemResend = new ActionItem(QA_RESEND, "Resend", getResources()
                    .getDrawable(R.drawable.ic_qa_send));
            quickAction.addActionItem(itemResend);

			ActionItem itemRemove = new ActionItem(QA_REMOVE, "Remove", getResources()
					.getDrawable(R.drawable.ic_qa_delete));
			quickAction.addActionItem(itemRemove);

			quickAction.show(view);
        }

		// The id is saved even when no popup is shown, and returning true consumes the long-press.
		currentRequestId = id;

		return true;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
        if (actionId == QA_ARCHIVE) {
			//update issue/request status to archive
			db.updateRequestStatus(currentRequestId, Request.LocalStatus.archived);

			UserProfile userProfile = SessionManager.getInstance(context).getUserProfile();
			// The sound plays only for one fixed alternate phone value combined with brand id 0;
			// the archive happens either way.
			if (userProfile.getUserAltPhone().equals("5550100123") && Config.instance(context).getBrandId() == 0){

				playSound("exterminate.mp3");
			}

			//update our lists
			updateLists();
		} else if (actionId == QA_RESEND) {

            // Hands the pending request to SyncService for sending; the list is not requeried
            // here.
            SyncService.sendRequest(context, currentRequestId);
        } else if (actionId == QA_REMOVE) {

			//delete from database
			db.delete(currentRequestId);

			//update our lists
			updateLists();
		}
	}

	/**
	 * Logs in again with the given credentials and, on an accepted result, records the login in
	 * the session and the user profile.
	 */
	public class ReLoginTask extends ApiTask<AggregatorApiClient.LoginStatus> {

		private String password;
		private String login;

		public ReLoginTask(Activity context, String login, String password) {
			super(context);

			this.login = login;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AggregatorApiClient.LoginStatus asyncRunApiRequest() throws ApiException {
			return getApiClient().login(login, password);
		}

		@Override
		protected void onSuccess(AggregatorApiClient.LoginStatus result) {
			// verified starts as false, so notVerified logs in as unverified and success as
			// verified, while accountBanned shows a toast and stops; any other status does
			// nothing.
			boolean verified = false;
			switch (result) {
				case accountBanned:
					Toast.makeText(getContext(), R.string.toast_account_banned, Toast.LENGTH_LONG).show();
					return;
				case notVerified:
					performLogin(verified, login, password);
					break;
				case success:
					verified = true;
					performLogin(verified, login, password);
					break;
			}
		}

		@Override
		protected void onException(ApiException e) {
			ApiExceptionUserReporter.report(getContext(), e);
		}


		protected void performLogin(boolean verified, String login, String pwd) {

            Activity context = getContext();

            // The session login runs first, then the profile is fetched and filled with the login,
            // the password and the verification flag.
            SessionManager.getInstance(context).login(login);
			UserProfile userProfile = SessionManager.getInstance(getContext()).getUserProfile();
			userProfile.setUserLogin(login);
			userProfile.setPassword(pwd);
			userProfile.setVerified(verified);

			// Update the push registration.
			C2DMHelper.init(context);
		}
	}

	/**
	 * Asks the server to resend the verification mail to the address stored in the profile's login
	 * field.
	 */
	private class ResendVerificationTask extends ApiTask<Boolean> {

		private boolean _finish = false;

		public ResendVerificationTask(Activity context, boolean finishUp) {
			super(context);

			_finish = finishUp;
		}

		@Override
		protected Boolean asyncRunApiRequest() throws ApiException {

			UserProfile userProfile = SessionManager.getInstance(getContext()).getUserProfile();
			String email = userProfile.getUserLogin();	//login field contains email

			Log.d("ACCOUNT", "RESEND -> " + email);

			return getApiClient().resendVerification(email);
		}

		@Override
		protected void onSuccess(Boolean result) {

			// A false result shows a failure toast; a true result shows a success toast and
			// finishes the activity only when the constructor was given finishUp.
			if(!result) {

				Toast.makeText(getContext(), R.string.verficationfailed, Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(getContext(), R.string.verficationsent, Toast.LENGTH_SHORT).show();

				if (_finish) getContext().finish();
			}
		}

		@Override
		protected void onException(ApiException e) {
			ApiExceptionUserReporter.report(getContext(), e);
		}
	}

	/**
	 * Fetches the account; an unverified account gets a dialog offering to resend, and a verified
	 * one triggers ReLoginTask with the stored login and password.
	 */
	public class checkVerificationTask extends ApiTask<Account> {

		private boolean _finish = true;
		private Context _context = null;

		public checkVerificationTask(Activity context, boolean finishUp) {
			super(context);

			_context = context;
			_finish = finishUp;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Account asyncRunApiRequest() throws ApiException {

			return getApiClient().getAccount();
		}

		@Override
		protected void onSuccess(Account result) {

			if (!result.verified) {

				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setTitle(R.string.accountunverified);
				// The dialog cannot be cancelled, so it closes only through Continue or Re-Send,
				// and both finish the activity when _finish is set.
				builder.setMessage(R.string.pleaseresendverificaiton)
						.setCancelable(false)
						.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (_finish) ((Activity) _context).finish();
							}
						})
						.setNegativeButton("Re-Send", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new ResendVerificationTask(getContext(), _finish).execute();
								Log.d("ACCOUNT", "RESEND VERIFICATION");
								dialog.dismiss();
								if (_finish) ((Activity) _context).finish();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {

				// Any exception thrown while reading the profile or starting the re-login is
				// caught and only logged.
				try {
					UserProfile userProfile = SessionManager.getInstance(_context).getUserProfile();
					String username = userProfile.getUserLogin();
					String password = userProfile.getPassword();
					ReLoginTask tryLogin = new ReLoginTask(parentActivity, username, password);
					tryLogin.execute();
				} catch (Exception e) {

					Log.d("DEBUG", e.getMessage());
				}
			}
		}

		@Override
		protected void onException(ApiException e) {
			ApiExceptionUserReporter.report(getContext(), e);
		}
	}

	private BroadcastReceiver broadcastReceiver  = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The list refresh is posted through runOnUiThread, so updateLists runs on the UI
	    	// thread.
	    	parentActivity.runOnUiThread(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    		updateLists();
	    		}
	    		});
	    	}
	    };

	/**
	 * Runs SyncManager.pullRequests in the background and, when it ends, hides the progress
	 * indicator and requeries the sections.
	 */
	private class PullUpdatesTask extends ApiTask<RequestUpdateObject>{

		public PullUpdatesTask() {
            super(parentActivity);
		}

		@Override
		protected void onPreExecute() {
			// The flag is set before the request starts, so pullUpdates ignores further refreshes
			// until finishAnimation clears it.
			isUpdateRunning = true;

			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					indicator.setVisibility(View.VISIBLE);
					indicator.requestLayout();
				}
			});
		}

		@Override
		protected RequestUpdateObject asyncRunApiRequest() throws ApiException {
			return SyncManager.pullRequests(getContext());
		}

		@Override
		protected void onSuccess(RequestUpdateObject result) {

			// When the activity is finishing, the indicator and the lists are left unchanged.
			if (!parentActivity.isFinishing()) {
				finishAnimation();
				updateLists();
			}
		}

		@Override
		protected void onException(ApiException e) {
			// On failure the lists are still requeried from local data, and only errors that are
			// not network-down are logged.
			finishAnimation();
			updateLists();
			if (!e.isNetworkDown()) {
				Log.e(TAG, e.toString());
			}
		}

		private void finishAnimation(){
			// Clearing the flag lets the next pullUpdates call start a new task.
			isUpdateRunning = false;

			//stop progress animation
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					indicator.setVisibility(View.GONE);
					indicator.requestLayout();
				}
			});
		}
	}

    /**
     * Plays an asset file once; any failure while opening, preparing or starting it is caught and
     * logged.
     */
    private void playSound(String filename){

        try {
            AssetFileDescriptor afd = parentActivity.getAssets().openFd(filename);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed right after setDataSource, which takes the file, offset and
            // length it needs from it.
            afd.close();
            // prepare() is the synchronous variant, so the player is ready by the time start() is
            // called.
            player.prepare();
            player.setVolume(1f, 1f);
            // The player is released once the sound has played.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.e("AUDIO", e.getMessage());
        }
    }

    /**
     * Supplies the section header rows, each a text view showing the section's title.
     */
    private class RequestsSectionedAdapter extends SectionedAdapter {

        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            View result = convertView;

            // A recycled view is reused only when its id is txt_request_type, the check used here
            // to recognise a header view; any other view is replaced by a freshly inflated header.
            if (result == null || result.getId() != R.id.txt_request_type) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                result = inflater.inflate(R.layout.v_request_type_header, parent, false);
            }

            TextView txtTitle = (TextView) result.findViewById(R.id.txt_request_type);
            txtTitle.setText(caption);
            return result;
        }
    }
}
