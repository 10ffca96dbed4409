/*
 * Loads every image path from the external media store into a GalleryAdapter set for multiple
 * picks, shows the paths in a grid, and lets the user toggle selections. Each tap updates the
 * adapter's selection and then the button, which stays disabled while nothing is chosen and shows
 * the count otherwise. Confirming packs the selected paths, in the order getSelected returns them,
 * into the result intent and finishes. The up arrow finishes without setting a result. The column
 * count follows orientation, both at start and on configuration changes delivered to this
 * activity.
 */
package com.synero.report2gov.control;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.objects.CustomGallery;
import com.synero.report2gov.view.adapter.GalleryAdapter;

import java.util.ArrayList;

/**
 * The photo picker for Action.ACTION_MULTIPLE_PICK: shows the device's images, newest first, in a
 * multi-select grid and returns the chosen file paths as the String[] extra "all_path" with
 * RESULT_OK.
 */
public class CustomGallerySubActivity extends AppCompatActivity {

	private final static int COLUMNS = 3;
	/**
	 * The key callers read the chosen paths from, so it must match what every caller of this
	 * picker expects.
	 */
	private static final String EXTRA_ALL_PATH = "all_path";

	GalleryAdapter adapter;
	ImageView imgNoMedia;
	Button btnGalleryOk;
	private GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_custom_gallery);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Select Photos");
		}

		grid = (GridView) findViewById(R.id.gridGallery);
		grid.setFastScrollEnabled(true);
		adapter = new GalleryAdapter(getApplicationContext());
		adapter.setMultiplePick(true);
		// Must run after both grid and adapter exist, since the column width comes from the
		// adapter.
		fitGrid(getResources().getConfiguration().orientation);

		findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);
		imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);
		btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);
		btnGalleryOk.setOnClickListener(mOkClickListener);
		// Sets the initial disabled "Add Photos" state before any selection exists.
		updateButton();

		grid.setOnItemClickListener(mItemMulClickListener);
		grid.setAdapter(adapter);
		adapter.addAll(getGalleryPhotos());
		// The empty-state image shows only when the query found no image paths.
		imgNoMedia.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

		Report2GoApp.trackScreen("Select Photos");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		fitGrid(newConfig.orientation);
	}

	private void fitGrid(int orientation) {
		// Landscape gets two extra columns: 5 instead of 3.
		grid.setNumColumns(orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMNS + 2 : COLUMNS);
		grid.setColumnWidth(adapter.measureScreen());
	}

	private void updateButton() {
		int photoCount = adapter.getSelected().size();
		btnGalleryOk.setEnabled(photoCount > 0);
		// Three selected gives "Add 3 Photos"; zero gives the disabled "Add Photos".
		btnGalleryOk.setText(photoCount > 0 ? "Add " + photoCount + " Photos" : "Add Photos");
	}

	/**
	 * The paths of the images in MediaStore's external volume, newest first.
	 */
	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
		// Asks only for the DATA column, the file path, sorted by DATE_ADDED descending so the
		// newest images come first.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Rows without a path are skipped, so the list can be shorter than the cursor.
					if (c.getString(0) != null) {
						CustomGallery item = new CustomGallery();
						item.sdcardPath = c.getString(0);
						galleryList.add(item);
					}
				}
			} finally {
				// The finally block closes the cursor even if reading a row throws.
				c.close();
			}
		}
		return galleryList;
	}

	View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<CustomGallery> selected = adapter.getSelected();
			String[] allPath = new String[selected.size()];
			for (int i = 0; i < allPath.length; i++) {
				allPath[i] = selected.get(i).sdcardPath;
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ALL_PATH, allPath));
			finish();
		}
	};

	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			adapter.changeSelection(v, position);
			updateButton();
		}
	};
}
