package com.synero.report2gov.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

import com.synero.report2gov.R;
import com.synero.report2gov.objects.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomGallerySubActivityTest {

    /** The device's image store: rows inserted through the content resolver. */
    public static class MediaProvider extends ContentProvider {
        private final MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.addRow(new Object[] { values.getAsString(MediaStore.Images.Media.DATA) });
            return uri;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void returnsTheChosenPaths() {
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        for (String path : new String[] { "/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg" }) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, path);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        Intent pick = new Intent(Action.ACTION_MULTIPLE_PICK);
        assertEquals(CustomGallerySubActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(CustomGallerySubActivity.class, pick).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridGallery);
        Button ok = (Button) activity.findViewById(R.id.btnGalleryOk);
        assertFalse(ok.isEnabled());
        for (int position : new int[] { 0, 1, 2, 1 }) {
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        ok.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] { "/sdcard/DCIM/a.jpg", "/sdcard/DCIM/c.jpg" },
                shadowOf(activity).getResultIntent().getStringArrayExtra("all_path"));
    }
}
