/*
 * Backs a photo grid with a list of CustomGallery items that the caller fills through addAll and
 * reads back through getSelected. getView sizes each cell from measureScreen, recycles views
 * through a ViewHolder, and starts a LoadThumbTask only when the ImageView's tag names a different
 * path. That tag is the state getView and the task share: it names the photo the view should show.
 * The task checks it before decoding and again before showing, so a recycled view never displays a
 * stale thumbnail.
 */
package com.synero.report2gov.view.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.synero.report2gov.R;
import com.synero.report2gov.objects.CustomGallery;
import com.synero.report2gov.sync.SyncService;
import com.synero.report2gov.utils.BitmapUtils;

import java.util.ArrayList;

/**
 * Square photo thumbnails for a grid, with a selection mark on the chosen ones when multiple
 * pick is on. Thumbnails are decoded off the UI thread.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    /**
     * Only affects whether getView shows check marks; changeSelection toggles items regardless.
     */
    private boolean isActionMultiplePick;

    public GalleryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rotates and/or mirrors a bitmap by its EXIF orientation value (0 or 1: unchanged).
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // Delegates to SyncService.rotateBitmap, so the grid and that class share one EXIF
        // transform.
        return SyncService.rotateBitmap(bitmap, orientation);
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    public void addAll(ArrayList<CustomGallery> files) {
        data.addAll(files);
        // The list only grows. Nothing here removes items, so passing the same files twice shows
        // them twice.
        notifyDataSetChanged();
    }

    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        for (CustomGallery item : data) {
            if (item.isSeleted) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Toggles the selection of the item at position and shows it on the item's view.
     */
    public void changeSelection(View v, int position) {
        CustomGallery item = data.get(position);
        // Updates the given view directly instead of calling notifyDataSetChanged. So v must be a
        // view that getView returned for this position, carrying a ViewHolder tag.
        item.isSeleted = !item.isSeleted;
        ((ViewHolder) v.getTag()).check.setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
    }

    /**
     * The column width for the current orientation: three columns in portrait and five in
     * landscape, with photo_spacing around each.
     */
    public int measureScreen() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int columns = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
        // There are columns + 1 gaps; for example, portrait with a 4 px photo_spacing gives 4 × 4
        // = 16 px.
        float spacing = (columns + 1) * context.getResources().getDimension(R.dimen.photo_spacing);
        // The cast applies to the whole difference, so the division by columns is integer
        // division. For example, 1080 px wide, portrait, 4 px spacing: (1080 - 10 - 16) / 3 = 1054
        // / 3 = 351.
        return (int) (dm.widthPixels - 10 - spacing) / columns;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions; they are not stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.v_gallery_photo_item, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.gallery_photo);
            holder.check = (ImageView) convertView.findViewById(R.id.gallery_photo_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CustomGallery item = data.get(position);
        // Computed on every call, so after a rotation changes the column count the cells take the
        // new height at their next bind.
        int size = measureScreen();
        holder.photo.getLayoutParams().height = size;
        // Reset on every bind because a recycled view may still show the previous item's mark.
        holder.check.setVisibility(isActionMultiplePick && item.isSeleted ? View.VISIBLE : View.GONE);
        // The tag equals the path when this view already shows or is loading this photo, so a
        // rebind of the same item, for example after notifyDataSetChanged, neither blanks the cell
        // nor decodes again.
        if (!item.sdcardPath.equals(holder.photo.getTag())) {
            // Clears the old thumbnail at once, so the recycled cell does not show another photo
            // while this one decodes. The new tag also voids any task still running for the old
            // path.
            holder.photo.setImageDrawable(null);
            holder.photo.setTag(item.sdcardPath);
            // AsyncTask.execute runs tasks one at a time on a shared executor, so thumbnails are
            // decoded in request order.
            new LoadThumbTask(holder.photo, item.sdcardPath, size).execute();
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView photo;
        ImageView check;
    }

    /**
     * Shows the thumbnail only if the view still shows the same path when decoding ends.
     */
    private class LoadThumbTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final String path;
        private final int size;

        LoadThumbTask(ImageView view, String path, int size) {
            this.view = view;
            this.path = path;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Read off the UI thread as a cheap early exit. onPostExecute checks again because the
            // tag can change while decoding.
            if (!path.equals(view.getTag())) {
                return null; // the view was recycled for another photo meanwhile
            }
            Bitmap thumb = BitmapUtils.loadThumbnail(context, path, size, size);
            if (thumb != null) {
                try {
                    // If reading EXIF throws, the assignment does not happen and thumb keeps the
                    // unrotated bitmap.
                    thumb = rotateBitmap(thumb, new ExifInterface(path)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
                } catch (Exception e) {
                    // no EXIF data: shown as stored
                }
            }
            return thumb;
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            // A null thumb, whether skipped or undecodable, leaves the cell blank, as getView
            // cleared it.
            if (thumb != null && path.equals(view.getTag())) {
                view.setImageBitmap(thumb);
            }
        }
    }
}
