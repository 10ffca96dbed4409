/*
 * Shows a list of file paths as rows, each with the file's name and a thumbnail that is loaded off
 * the UI thread. getView reuses one ViewHolder per row view, decides whether that row needs a
 * load, and starts a LoadImageTask for it. The task and getView share the holder's position,
 * loading and cancelled fields, so a task whose view has been recycled to another row throws its
 * result away. A thumbnail comes from the EXIF data first, then from the MediaStore mini thumbnail
 * for that path, and last from BitmapUtils.loadThumbnail at 90 by 90.
 */
package com.synero.report2gov.view.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

public class ErrorAdapter extends ArrayAdapter<String> {
	/**
	 * The two-argument constructor keeps this default, while the three-argument one replaces it
	 * with the given resource.
	 */
	private int layout_id=R.layout.v_attachment_error;

	private final Context context;
	private final ArrayList<String> values;

	public ErrorAdapter(Context _context, ArrayList<String> _values) {
		super(_context, R.layout.v_attachment_error, _values);
		context = _context;
		values = _values;
	}
	public ErrorAdapter(Context _context, int resource, ArrayList<String> _values) {
		super(_context, resource, _values);
		layout_id = resource;
		context = _context;
		values = _values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each item is a file path, and only its last name part is shown as text.
		String thisItem = getItem(position);
		boolean fetchImage = false;
		File newFile = new File(thisItem);
		ViewHolder holder; 
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layout_id, parent, false);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
			holder.desc = (TextView) convertView.findViewById(R.id.description);
			holder.position = position;
			holder.loading = false;
			holder.filepath = thisItem;
			// A freshly inflated view has no image yet, so it always gets a load.
			fetchImage=true;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// The thumbnail stays hidden at alpha 0 until it is shown to hold the image for this
			// position.
			holder.thumb.setAlpha(0);
			holder.desc.setText(newFile.getName());
			if (holder.position==position) {
				// The thumb's tag holds the position whose image it shows; if the tag already
				// equals this position, the image is only shown again and no new load starts.
				if (holder.thumb.getTag()==null || !(holder.thumb.getTag().equals(Integer.valueOf(position)))) {
					if (!holder.loading) {
						//ok, let's do what we're supposed to do then.
						fetchImage=true;
					}
				} else {
					holder.thumb.setAlpha(255);
					holder.thumb.forceLayout();
				}
			} else {
				// The view has been recycled to another row, so any load still running is marked
				// cancelled and the holder is bound to the new path.
				if (holder.loading) {
					holder.cancelled=true;
				}
				//initialize and then fetch
				holder.position=position;
				holder.loading=false;
				holder.filepath = thisItem;
				fetchImage=true;
			}
			if (fetchImage) {
				new LoadImageTask(holder).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(convertView);
	}//end getView

	public class ViewHolder {
		ImageView thumb;
		TextView desc;
		int position;
		boolean cancelled;
		boolean loading;
		String filepath;
	}//end ViewHolder

	private class LoadImageTask extends AsyncTask<Void,Void,Drawable> {
		ViewHolder holder;
		int position = -1;
		int orientation = 0;

		public LoadImageTask(ViewHolder _holder) {
			holder = _holder;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; clearing the tag means the old
			// image no longer counts as current, and the position is saved so the result can be
			// checked later.
			holder.cancelled=false;
			holder.loading=true;
			holder.thumb.setTag(null);
			position = holder.position;
			super.onPreExecute();
		}

		@Override
		protected Drawable doInBackground(Void... args) {
			Bitmap thumb = null;
			BitmapDrawable d = null;
			// The check is done both before and after the slow EXIF and MediaStore work, so a row
			// recycled in the meantime skips the rest.
			if (!holder.cancelled && position == holder.position) {
				boolean gotExif=false;
				try {
					ExifInterface exif = new ExifInterface(holder.filepath);
					// Orientation stays 0 when the tag is missing, and it is handed to
					// rotateBitmap whichever source supplies the bitmap.
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					byte[] exifThumbnail = exif.getThumbnail();
					if (exifThumbnail != null) {
						thumb = BitmapFactory.decodeByteArray(exifThumbnail, 0, exifThumbnail.length);
						gotExif=true;
					}
				} catch (Exception e) {
				}
				if (!gotExif) {
					//try to get it from the media store
					try {
						ContentResolver cr = context.getContentResolver();
						// Looks up the MediaStore row whose DATA column equals the path, and only
						// its _ID is read.
						Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=?", new String[] {holder.filepath}, null);
						if (c != null) {
							try {
								if (c.moveToNext()) {
									long id = c.getLong(0);
									thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
								}
							} finally {
								c.close();
							}
						}
					} catch (Exception e) {
						Log.d("DEBUG","Borked " + e.getMessage());
					}
				}
				if (!holder.cancelled && position == holder.position) {

					//still haven't got the thumbnail, so fetch it and rotate it
					if (thumb==null) {
						// Falls back to decoding the file itself at 90 by 90.
						thumb = BitmapUtils.loadThumbnail(context, holder.filepath, 90, 90);
					}
					if (thumb != null) {
						thumb = GalleryAdapter.rotateBitmap(thumb, orientation);
						d = new BitmapDrawable(context.getResources(), thumb);
					}
				}
			}
			return d;
		}

		@Override
		protected void onPostExecute(Drawable d) {
			holder.loading=false;
			// A null, cancelled or stale result leaves the view hidden, and only a current result
			// is shown and tagged with its position.
			if (d==null || holder.cancelled || position != holder.position) {
				holder.cancelled=false;
			} else {
				holder.thumb.setImageDrawable(d);
				holder.thumb.setAlpha(255);
				holder.thumb.setTag(Integer.valueOf(position));
			}
		}
	}
}
