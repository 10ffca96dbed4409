/*
 * Shows the photos stored for one request in a multi-select grid and deletes the chosen ones from
 * the user database. start passes the request id as an extra. onCreate sets up the toolbar, views
 * and column width, then bind attaches the listeners and the adapter, along with any selection
 * restored from saved state. The photo paths are loaded by a runnable posted to the main-thread
 * handler, so they reach the adapter after onCreate returns, when requestId and the restored
 * selection are already set. The OK button removes the selected paths, shows a toast if there were
 * any, and closes the screen.
 */
package com.synero.report2gov.control;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.CustomGallery;
import com.synero.report2gov.view.adapter.GalleryAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemovePhotoSubActivity extends AppCompatActivity {

	/**
	 * Column count in portrait; landscape uses two more.
	 */
	private final static int COLUMNS = 3;
    public static final String EXTRA_REQUEST_ID = "request_id";
    private static final String STATE_REQUEST_ID = "request_id";
	private static final String STATE_SELECTED_PHOTOS = "selected_photos";

	private ActionBar actionBar;
	

	GalleryAdapter adapter;
	ImageView imgNoMedia;
	Button btnGalleryOk;


	String action;
	Handler handler;
	private GridView grid;
    private UserDataDb db;

	private Context context;
	private int columnWidth;

	private long requestId;
	/**
	 * Paths restored from saved state, or null on a fresh start; galleryFromArray marks matching
	 * photos as selected.
	 */
	private ArrayList<String> selectedPhotos;

	public static void start(Context context, long requestId) {
		Intent i = new Intent(context, RemovePhotoSubActivity.class);
        i.putExtra(EXTRA_REQUEST_ID, requestId);

		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_custom_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Add Photos");

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Remove Photos");
		}

		context = this;
		initRefs();
        initGrid();

        if (savedInstanceState == null) {
            // Falls back to 0 when the extra is absent.
            requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, 0l);
            bind(requestId, null);
        } else {
            // After recreation the id and the selection come from the bundle written by
            // onSaveInstanceState; the selection list may be null.
            requestId = savedInstanceState.getLong(STATE_REQUEST_ID);
            ArrayList<String> selectedPhotos =
                savedInstanceState.getStringArrayList(STATE_SELECTED_PHOTOS);
            bind(requestId, selectedPhotos);
        }
		
		Report2GoApp.trackScreen("Remove Photos");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_REQUEST_ID, requestId);
        ArrayList<String> selectedPhotos = getSelectedPhotos();
		// An ArrayList is Serializable, and it is read back with getStringArrayList in onCreate.
		outState.putSerializable(STATE_SELECTED_PHOTOS, selectedPhotos);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // db is assigned in initRefs, so it is closed only if onCreate got that far.
        if (db != null) {
            db.close();
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// The up arrow closes the screen without removing anything.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape gives 5 columns and portrait 3; any other orientation keeps the current count.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			grid.setNumColumns(COLUMNS + 2);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			grid.setNumColumns(COLUMNS);
		}

		grid.setColumnWidth(adapter.measureScreen());
	}


	/**
	 * Collects the sdcardPath of each item the adapter reports as selected, in that order; gives
	 * an empty list when nothing is selected.
	 */
	private ArrayList<String> getSelectedPhotos() {
		ArrayList<String> selectedPhotos = new ArrayList<String>();
		ArrayList<CustomGallery> selected = adapter.getSelected();
		for (CustomGallery item : selected) {
            selectedPhotos.add(item.sdcardPath);
        }
		return selectedPhotos;
	}


	/**
	 * Initialize the components in the activity
	 */
	private void initRefs() {
        db = SessionManager.getInstance(this).GetUserDataDb();
        db.getRequestPhotos(requestId);
		// The Handler is bound to the calling main thread, so runnables posted to it run there,
		// after onCreate finishes.
		handler = new Handler();
		grid = (GridView) findViewById(R.id.gridGallery);
		grid.setFastScrollEnabled(true);
		adapter = new GalleryAdapter(getApplicationContext());

        findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);

        adapter.setMultiplePick(true);
		imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);
		btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);

		// The thread only prepares its own looper, posts one runnable to the main handler and
		// loops until that runnable quits it. The database read and the adapter update therefore
		// happen on the main thread.
		Thread thread = new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				handler.post(new Runnable() {

					@Override
					public void run() {
                        List<String> photos = SessionManager.getInstance(context)
                            .GetUserDataDb().getRequestPhotos(requestId);
						// Runs after bind has stored selectedPhotos, so restored selections are
						// applied here.
						adapter.addAll(galleryFromArray(photos));
						checkImageStatus();
						// A selection restored after recreation shows on the button as well.
						if (!adapter.getSelected().isEmpty()) {
							btnGalleryOk.setText("Remove "+String.valueOf(adapter.getSelected().size())+ " Photos");
						}
						// Nothing else runs on this thread's looper, so it ends here.
						looper.quit();
					}
				});

				Looper.loop();
			}
		};

		thread.start();
	}

	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}


	private void initGrid() {
		// Init columnWidth for portrait mode
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The smaller side is the portrait width in either orientation, minus 10 px.
		int displayWidth = Math.min(dm.widthPixels, dm.heightPixels) - 10;
		float spacing = 4 * getResources().getDimension(
				R.dimen.photo_spacing);
		// The float is cast before the integer division by 3; e.g. width 1080 gives 1070, and with
		// a spacing of 5 px (20 in total) the result is (1070 - 20) / 3 = 350.
		columnWidth = (int) (displayWidth - spacing) / 3;
		grid.setColumnWidth(columnWidth);
	}


	private void bind(long requestId, ArrayList<String> selectedPhotos) {
		this.selectedPhotos = selectedPhotos;
		// Multi-select listener; the label is reset here and is updated later by the loader
		// runnable if a selection was restored.
		grid.setOnItemClickListener(mItemMulClickListener);
		btnGalleryOk.setOnClickListener(mOkClickListener);
		btnGalleryOk.setText("Remove Photos");
		grid.setAdapter(adapter);
	}


	public void onRemovePhotos(View view) {
		ArrayList<String> selectedPhotos = getSelectedPhotos();
        // Removal is called even with an empty list; the toast appears only when at least one path
        // was removed.
        db.removeRequestPhotos(requestId, selectedPhotos);
		if (selectedPhotos.size() > 0) {
            Toast.makeText(this, R.string.notification_photos_removed, Toast.LENGTH_LONG).show();
        }
		finish();
	}

	View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<String> selectedPhotos = getSelectedPhotos();
            db.removeRequestPhotos(requestId, selectedPhotos);
			if (selectedPhotos.size() > 0) {
                Toast.makeText(context, R.string.notification_photos_removed, Toast.LENGTH_LONG).show();
            }
			finish();
		}
	};


	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// For example, selecting a second photo enables the button with "Remove 2 Photos";
			// deselecting the last one disables it and restores the plain label.
			adapter.changeSelection(v, position);
			int photoCount = adapter.getSelected().size();
			if (photoCount > 0) {
				btnGalleryOk.setEnabled(true);
				btnGalleryOk.setText("Remove "+String.valueOf(photoCount)+ " Photos");
			} else {
				btnGalleryOk.setEnabled(false);
				btnGalleryOk.setText("Remove Photos");
			}
		}
	};

	AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Returns one path under "single_path" with RESULT_OK and closes.
			CustomGallery item = adapter.getItem(position);
			Intent data = new Intent().putExtra("single_path", item.sdcardPath);
			setResult(RESULT_OK, data);
			finish();
		}
	};


    /**
     * Each path becomes one gallery item, in the same order, selected if it was selected before
     * recreation. An empty list gives an empty gallery.
     */
    private ArrayList<CustomGallery> galleryFromArray(List<String> photos) {
        ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
        for (String photo : photos) {
            CustomGallery item = new CustomGallery();
            item.sdcardPath = photo;
            // Matches paths by equals; a null selectedPhotos leaves every item unselected.
            item.isSeleted = selectedPhotos != null && selectedPhotos.contains(photo);
            galleryList.add(item);
        }
        return galleryList;
    }
}
