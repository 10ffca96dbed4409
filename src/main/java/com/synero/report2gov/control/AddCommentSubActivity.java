/*
 * Screen for adding a comment, with optional photos, to an existing request identified by
 * requestId. Photos are stored as file paths in the user-data database under that request: a
 * dialog opens a picker, the camera or a removal screen, and onActivityResult writes the outcome
 * to the database and refreshes the count badge. Submitting posts the comment through
 * UploadCommentTask, then hands any attached photos to SyncService and finishes. If the screen
 * finishes without that hand-off, photo files under the app's external files directory are deleted
 * and the request's photo rows removed. The camera target path and the pre-removal snapshot are
 * saved in instance state so they survive recreation while another screen is in front.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.Action;
import com.synero.report2gov.sync.SyncService;
import com.synero.report2gov.utils.ApiExceptionUserReporter;
import com.synero.report2gov.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddCommentSubActivity  extends AppCompatActivity {
	/**
	 * Also reused as the saved-state key for requestId and as the extra passed to
	 * RemovePhotoSubActivity.
	 */
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_ADD_PHOTO = "open_photo_menu";
	private static final String STATE_PATH = "path";
	private static final String STATE_CURRENT_PATHS = "current_paths";

	/**
	 * Request codes that onActivityResult switches on to tell the picker, camera and removal
	 * results apart.
	 */
	private final static int SELECT_PHOTO = 44;
	private final static int TAKE_PHOTO_CODE = 1;

	private static final int REMOVE_PHOTOS = 777;

	private EditText editComment;
	private LinearLayout errorBox;
    private ImageButton btnAdd;
	private TextView headerText;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private RelativeLayout photoCountBadge;

	private long totalPhotoSize;
	/**
	 * Cached database count, set only by updatePhotoCounter; it decides whether a photo-only
	 * comment is valid and whether the remove option is offered. It starts at 0 on every creation,
	 * including after recreation.
	 */
	private int photosCount;
	private UserDataDb db;
	private AppSettings appSettings;
	private Context context;
	private Handler handler;
	private List<String> photoFilePaths;
	/**
	 * Snapshot of the request's photo paths taken just before the removal screen opens; afterwards
	 * it is cut down to the paths that were removed.
	 */
	private ArrayList<String> currentFilePaths;
	/**
	 * File the camera was told to write to; read back when TAKE_PHOTO_CODE returns, because the
	 * camera result intent is not used.
	 */
	private String photoFilePath;
	private long requestId;
	private boolean openPhotoMenu;
	/**
	 * Set once photos are queued with SyncService, so onDestroy keeps their files.
	 */
	private boolean uploadingPhotos = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout inflates sub_add_comment into itself, so the findViewById calls below work as
		// soon as it is the content view.
		CommentScreenLayout rootView = new CommentScreenLayout(this, null);
		setContentView(rootView);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle("Add Comment");

		Iconify.with(new FontAwesomeModule());

		this.actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Add Comment");
		}

		// On a fresh start the values come from the intent; after recreation they come from the
		// bundle. openPhotoMenu is not restored, so the photo dialog opens by itself only on first
		// creation.
		if (savedInstanceState == null) {
			this.requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, 0);

			this.openPhotoMenu = getIntent().getBooleanExtra(EXTRA_ADD_PHOTO, false);
		} else {
			this.requestId = savedInstanceState.getLong(EXTRA_REQUEST_ID);
			this.photoFilePath = savedInstanceState.getString(STATE_PATH);
			this.currentFilePaths = savedInstanceState.getStringArrayList(STATE_CURRENT_PATHS);
		}

		// db must be set before sendphoto runs below, because its remove option and the result
		// handlers read it.
		this.db = SessionManager.getInstance(this).GetUserDataDb();
		this.appSettings = SessionManager.getInstance(this).GetAppSettings();
		this.initRefs();

		this.context = this;

		Report2GoApp.trackScreen("Add Comment");
		if( this.openPhotoMenu ) {
			sendphoto(rootView);
		}
	}


	public void initRefs() {
		this.editComment = (EditText) findViewById(R.id.edit_comment);
		this.headerText = (TextView) findViewById(R.id.header_text);
		this.btnAdd = (ImageButton) findViewById(R.id.btn_add);
		this.errorBox = (LinearLayout) findViewById(R.id.error);
		this.photoCountBadge = (RelativeLayout) findViewById(R.id.photo_count_badge);
	}

	private void keyboardShow() {
		editComment.setHint("Enter comments here.");
		headerText.setVisibility(View.GONE);
	}

	private void keyboardHide() {
		editComment.setHint(null);
		headerText.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Inner (non-static) class, so onMeasure can call the activity's keyboardShow and keyboardHide
     * directly.
     */
    public class CommentScreenLayout extends RelativeLayout
    {
	    /**
	     * Tallest height this view has had; a smaller proposed height is read as the keyboard
	     * taking space.
	     */
	    private int actualHeight = 0;

		public CommentScreenLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.sub_add_comment, this);
		}

		// A shrinking measured height means the soft keyboard is showing
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
			// Example: laid out at 1800 px, then offered 1000 px gives 1800 > 1000, so
			// keyboardShow. On the first pass getHeight() is 0, so the header is shown.
			actualHeight = Math.max(actualHeight, getHeight());
			if (actualHeight > proposedheight) {
				keyboardShow();
			} else {
				keyboardHide();
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_REQUEST_ID, requestId);
        outState.putString(STATE_PATH, photoFilePath);
        outState.putStringArrayList(STATE_CURRENT_PATHS, currentFilePaths);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cleanup temp photos once the screen is left, not when it is recreated
		if( !uploadingPhotos && isFinishing()) {
			cleanupPhotos();
		}
	}

    /**
     * Rejects text under 5 trimmed characters unless at least one photo is attached, and rejects
     * over 4000 trimmed characters even with photos. Example: "abc" with no photos shows the
     * invalid dialog, while "abc" with one photo is uploaded.
     */
    public void onBtnAddClick(View v) {

		String commentsText = editComment.getText().toString();

		// make sure there is either 5 letter minimum or 1 photo
		if( (commentsText == null || commentsText.trim().length() < 5) && this.photosCount < 1 ) {
			// invalid input
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.dlg_invalid_comment_title);
			builder.setMessage(R.string.dlg_invalid_add_comment_message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if(commentsText.trim().length() > 4000) {
			// invalid input
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.dlg_invalid_max_comment_length_title);
			builder.setMessage(R.string.dlg_invalid_max_comment_length_message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			(new UploadCommentTask(this)).execute();
		}
    }

	/**
	 * Item indexes map to actions: 0 is the library picker, 1 the camera, and 2 (removal) exists
	 * only when photosCount is above zero.
	 */
	public void sendphoto(View v) {
		CharSequence[] items = {getString(R.string.choosefromlibrary), getString(R.string.takeaphoto)};
		if( this.photosCount > 0 ) {
			items = new CharSequence[]{getString(R.string.choosefromlibrary), getString(R.string.takeaphoto), getString(R.string.removephoto)};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.addphotos));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // select photo
					Intent photoPickerIntent = new Intent(Action.ACTION_MULTIPLE_PICK);
					startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Photos"), SELECT_PHOTO);
				} else if (item == 1) { // take a photo
					// The path is stored before launching so the result handler knows which file
					// to attach.
					File file = FileHelper.generatePhotoFile();
					photoFilePath = file.getAbsolutePath();

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

					startActivityForResult(intent, TAKE_PHOTO_CODE);
				} else if (item == 2) { // remove photo
					// Snapshot taken now so the REMOVE_PHOTOS result can work out which paths the
					// removal screen dropped.
					currentFilePaths = db.getRequestPhotos(requestId);
					Intent intent = new Intent(AddCommentSubActivity.this, RemovePhotoSubActivity.class);
					intent.putExtra(EXTRA_REQUEST_ID, requestId);
					startActivityForResult(intent, REMOVE_PHOTOS);
				}
			}

		});

		AlertDialog alert = builder.create();

		alert.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case TAKE_PHOTO_CODE:
				if (resultCode == RESULT_OK) {
					this.db.addPhoto(this.requestId, this.photoFilePath);
					updatePhotoCounter();
				}
				break;

			case SELECT_PHOTO:
				if (resultCode == RESULT_OK) {
					// The picker returns its selection as a string array; paths already attached
					// or repeated are filtered out before insertion.
					String[] all_path = data.getStringArrayExtra("all_path");
					all_path = removeDupes(all_path);
					for (String p : all_path) {
						this.db.addPhoto(requestId, p);
					}
					updatePhotoCounter();
				}
				break;
			// Handled whatever the resultCode, since the database is re-read to see what changed.
			case REMOVE_PHOTOS:
				photoFilePaths = this.db.getRequestPhotos(requestId);
				if (photoFilePaths.size() != this.currentFilePaths.size()) {
					// keep only the removed photos in currentFilePaths
					int i = photoFilePaths.size();
					while (i-- > 0) {
						if (this.currentFilePaths.indexOf(photoFilePaths.get(i)) > -1) {
							this.currentFilePaths.remove(this.currentFilePaths.indexOf(photoFilePaths.get(i)));
						}
					}
					this.cleanupPhotos(this.currentFilePaths);
				}
				updatePhotoCounter();
				break;
			default:
		}
	}

	public String getPathFromURI(Uri contentUri) {
		// Returns the DATA column of the first row, or null when the query returns no rows.
		String res = null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}

		cursor.close();

		return res;
	}


	private class UploadCommentTask extends ApiTask<Long> {
		public UploadCommentTask(Activity context) {
			super(context);
		}

		@Override
		protected Long asyncRunApiRequest() throws ApiException {
			String commentsText = editComment.getText().toString();
			long requestServerId = 0;
			requestServerId = db.getRequestServerId(requestId);

			db.close();
			return getApiClient().addComment(requestServerId, commentsText);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Inputs are locked while the request runs so the comment cannot be sent twice.
			btnAdd.setEnabled(false);
			editComment.setEnabled(false);
		}

		@Override
		protected void onSuccess(Long result) {
			Toast.makeText(getContext(), "Comment has been added", Toast.LENGTH_LONG).show();
			Report2GoApp.trackAction("request_submission", "Comment Added","Comment Added");
			// btnAdd stays disabled because the screen finishes right after.
			editComment.setEnabled(true);

			ArrayList<String> photos = db.getRequestPhotos(requestId);
			// Photos are queued against the application context so the upload can continue after
			// this activity is gone; the flag stops onDestroy from deleting them.
			if( photos.size() > 0 ) {
				SyncService.addPhotos(Report2GoApp.getAppContext(), requestId);
				uploadingPhotos = true;
			}

			setResult(Activity.RESULT_OK);

			finish();
		}

		@Override
		protected void onException(ApiException e) {
			// Re-enables the inputs so the user can retry after the error is shown.
			btnAdd.setEnabled(true); //resetting button
			editComment.setEnabled(true);
			ApiExceptionUserReporter.report(getContext(), e);
		}
	}


	/*
	 *
	 * Photo Helpers
	 *
	 */
	private String[] removeDupes(String[] photoPaths) {
		// Keeps each path that is not already attached and not yet seen in this batch. Example:
		// input [x,y,x] with [y] attached gives [x].
		List<String> newPaths = new ArrayList<String>();
		List<String> alreadyAttached = db.getRequestPhotos(this.requestId);
		for (String filePath : photoPaths) {

			if (alreadyAttached.indexOf(filePath) == -1) {
				if (newPaths.indexOf(filePath) == -1) {
					newPaths.add(filePath);
					continue;
				}
			}
		}

		String[] result = new String[newPaths.size()];
		newPaths.toArray(result);
		return result;
	}

	private void cleanupPhotos() {
		// Deletes each attached file that lies under the external files directory unless
		// duplicatePhoto returns true for it, then removes every photo row for the request,
		// including rows whose files lie elsewhere and are left on disk.
		this.photoFilePaths = this.db.getRequestPhotos(requestId);
		if (this.photoFilePaths.size() > 0) {
			File deleteFile;
			String tempPath = this.context.getExternalFilesDir(null).getPath();
			for (String f : this.photoFilePaths) {
				if (f.contains(tempPath)) {
					if (!this.db.duplicatePhoto(requestId, f)) {
						deleteFile = new File(f);
						deleteFile.delete();
					}
				}
			}
			this.db.removeRequestPhotos(requestId, this.photoFilePaths);
		}
	}

	private void cleanupPhotos(List<String> filePaths) {
		// Same file deletion rule as the no-argument version, but for the given paths only and
		// without changing the database.
		if (filePaths.size() > 0) {
			File deleteFile;
			String tempPath = this.context.getExternalFilesDir(null).getPath();
			for (String f : filePaths) {
				if (f.contains(tempPath)) {
					if (!this.db.duplicatePhoto(requestId, f)) {
						deleteFile = new File(f);
						deleteFile.delete();
					}
				}
			}
		}
	}
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi relative to the default density; for example 15 dp at 320 dpi gives
		// 15 × 2 = 30 px.
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	private void updatePhotoCounter() {
		// Reads the count from the database rather than tracking it, so it matches whatever the
		// other screens changed.
		photosCount = this.db.getRequestPhotosCount(requestId);
		TextView textView = (TextView) findViewById(R.id.text_counter);
		textView.setText(String.valueOf(photosCount));

		try {
			if (photosCount > 0) {
				Report2GoApp.trackAction("request_submission", "Photos Added", "Count of photos", photosCount);
				this.photoCountBadge.setVisibility(View.VISIBLE);
				// The badge moves further left as the number gains digits: 15 dp for 1 digit, 19
				// dp for 2, 24 dp for 3 or more.
				if (photosCount < 10) {
					this.photoCountBadge.setTranslationX(-convertDpToPixel(15f, this.context));
				} else if (photosCount < 100) {
					this.photoCountBadge.setTranslationX(-convertDpToPixel(19f, this.context));
				} else {
					this.photoCountBadge.setTranslationX(-convertDpToPixel(24f, this.context));
				}
			} else {
				this.photoCountBadge.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			// Badge and tracking failures are only logged, so a counter problem never interrupts
			// the photo flow.
			Log.e("AddCommentSubActivity", ex.getMessage());
		}
	}
}
