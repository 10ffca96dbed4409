/*
 * Shows one attachment image as a page of a swipeable pager. onCreateView reads the URL from the
 * arguments and starts ShowImageTask, which fetches the stream through AggregatorApiClient on a
 * worker thread and then puts the drawable into the view on the main thread. The zoomable view
 * calls back zoomedIn and zoomedOut, which switch pager swiping and broadcast "HideUi" or "ShowUi"
 * to the activity. saveImageToGallery resets the zoom before copying the shown image into
 * MediaStore.
 */
package com.synero.report2gov.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.objects.AttachmentViewPager;
import com.synero.report2gov.objects.ZoomableImageView;

import java.io.InputStream;

public class AttachmentItemFragment extends Fragment {
    /**
     * Argument key whose string value onCreateView loads; without it no load starts.
     */
    public static final String BUNDLE_PHOTO_URL = "photoUrl";
    /**
     * True while the image is at its fitted scale, and read by isZoomedIn and zoomOut.
     */
    boolean zoomedOut = true;
    /**
     * Set in onPostExecute to a mutated copy made from the loaded drawable's constant state, so
     * changes to it stay apart from the drawable shown.
     */
    Drawable image;

    private AttachmentViewPager mPager;
    private ZoomableImageView photoAttachment;
    private LinearLayout indicator;
    private String imageUrl;

    private Context context;
    private Activity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.v_attachment_item, container, false);
        photoAttachment = (ZoomableImageView) rootView.findViewById(R.id.thisImage);
        photoAttachment.setParent(this);
        // A page restored with the activity's state gets no setPager or setActivity call.
        if (mPager == null) mPager = (AttachmentViewPager) container;
        // Replaces any activity passed to setActivity earlier, so both references follow the
        // current host once the view exists.
        parent = getActivity();
        context = parent;
        indicator = (LinearLayout) rootView.findViewById(R.id.indicator);

        if(getArguments() != null) {
            imageUrl = getArguments().getString(BUNDLE_PHOTO_URL);
        }

        if (imageUrl != null) {
            // With no URL the loading indicator stays visible.
            new ShowImageTask().execute(imageUrl);
        }

        return rootView;
    }

    public void setPager(AttachmentViewPager pager) {
        mPager = pager;
    }

    public void setActivity(Activity _parent) {
        parent = _parent;
    }

    public boolean saveImageToGallery() {
        zoomOut();
        Bitmap bitmap;
        // A BitmapDrawable hands over its bitmap as is; any other drawable is drawn onto a new
        // ARGB_8888 bitmap sized to its intrinsic width and height.
        if(photoAttachment.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) photoAttachment.getDrawable()).getBitmap();
        } else {
            Drawable d = photoAttachment.getDrawable();
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        // insertImage gives the new entry's URI as a string, or null when the insert fails; that
        // is mapped to the boolean result.
        String check = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "Attachment Download", "Attachment Download");
        if(check != null) {
            return true;
        }
        return false;
    }

    /**
     * The flag makes the pager toggle and broadcast fire once per transition, not on every zoom
     * gesture.
     */
    public void zoomedIn() {
        if(zoomedOut) {
            mPager.setPagingEnabled(false);
            zoomedOut = false;
            parent.sendBroadcast(new Intent().setAction("HideUi"));
        }
    }

    public void zoomedOut() {
        if(!zoomedOut) {
            mPager.setPagingEnabled(true);
            zoomedOut = true;
            parent.sendBroadcast(new Intent().setAction("ShowUi"));
        }
    }

    public boolean isZoomedIn() {
        return !zoomedOut;
    }

    public void zoomOut() {
        if(!zoomedOut) {
            photoAttachment.resetZoom();
            // Going through FIT_CENTER and a forced relayout re-fits the image before MATRIX, the
            // mode the zoomable view transforms in, is restored.
            photoAttachment.setScaleType(ImageView.ScaleType.FIT_CENTER);

            photoAttachment.forceLayout();
            photoAttachment.setScaleType(ImageView.ScaleType.MATRIX);
            // Turns paging back on and sends "ShowUi" through the same once-per-transition guard.
            zoomedOut();
        }
    }

    /**
     * Runs on the task's worker thread. It returns the decoded drawable, the no_image placeholder
     * when the client gives no stream, or null after any exception.
     */
    private Drawable LoadImageFromURL(String url){

        Drawable drawable = null;
        try {
            InputStream is = AggregatorApiClient.getInstance(context).getFileAttachment(url);
            if(is != null) {
                drawable = Drawable.createFromStream(is, "src Name");
                is.close();
            } else {
                // no stream: fall back to the placeholder image
                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                drawable = new BitmapDrawable(b);
            }
        } catch (Exception e) {
            if(context != null) {
                // This runs on the worker thread, so the toast is shown from the main thread.
                parent.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
                    }
                });
                // Logs twice, once tagged with the exception class name and once under "PHOTOS".
                Log.e(e.getClass().getName(), e.getMessage(), e);
                Log.e("PHOTOS", e.getMessage(), e);
            }
        }

        return drawable;
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on it, so only onPostExecute
     * touches views.
     */
    class ShowImageTask extends AsyncTask<String, Void, Drawable> {
        private String url;

        @Override
        protected Drawable doInBackground(String... urls) {
            url = urls[0];
            return LoadImageFromURL(url);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A null result leaves the loading indicator showing and sets no image.
            if(drawable != null) {

                image = (drawable.getConstantState().newDrawable()).mutate();

                photoAttachment.setImageDrawable(drawable);
                indicator.setVisibility(View.GONE);
            }
        }
    }
}
