/*
 * Shows a full-screen slideshow of remote photos with a Ken Burns effect: random zoom and pan,
 * with crossfades between two image views. On view creation it reads the slideshow URL from the
 * app settings and starts a GetQContentFiles task. The resulting file list reaches
 * onPhotoRequestComplete, and downloadNext then pulls files one at a time through
 * DownloadImageTask, keeping up to five decoded images queued. The inner imageSlideshow plays the
 * queue, starting once three images are ready, and each image's zoom end triggers the next.
 * isPaused, started and downloaded carry state across onPause and onResume so downloading and
 * playback stop and restart with the fragment.
 */
package com.synero.report2gov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.api.FlickrApiClient;
import com.synero.report2gov.api.contracts.FileObject;
import com.synero.report2gov.api.flickr.PhotoRequestObject;
import com.synero.report2gov.api.qcontent.GetQContentFiles;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Random;

public class SlideshowFragment extends Fragment {
	/**
	 * Number of decoded images kept queued: downloadNext stops fetching once preloadedCount
	 * reaches it, and a file list no longer than this puts imageSlideshow into its replay mode.
	 */
	private static final int PRELOAD_IMAGES_COUNT = 5;

	protected static final int UPDATE_ERROR = 0;
	protected static final int UPDATE_LOCATION = 1;
	protected static final int UPDATE_ADDRESS = 2;

	/**
	 * Starts true so the delayed retries in downloadNext and showNext do nothing until onResume
	 * clears it; onPause sets it again.
	 */
	private boolean isPaused = true;
	private AppSettings appSettings;
	private Context context;
	private View view;

	private FlickrApiClient flickr = new FlickrApiClient();
	/**
	 * downloaded counts decoded images; onPause overwrites it with the queue size so onResume can
	 * tell whether three images are ready. maxWidth and maxHeight hold the container size once
	 * laid out.
	 */
	private int downloaded = 0, maxWidth, maxHeight;
	private PhotoRequestObject photoRequest;

	/**
	 * Set by onResume and cleared by onPause; downloadNext only fetches while this or the
	 * slideshow's running flag is true.
	 */
	private boolean started = false;
	private String slideshowRoot, slideshowUrl;
	private boolean flickrEnabled = false;
	private Double mLongitude = 0.0, mLatitude = 0.0;

	private LinkedList<FileObject> photoList;

	private ImageView image1, image2;
	private TextView imgAttribute;
	private GetQContentFiles filesApi;
	private boolean firstRun = true;

	private imageSlideshow mySlideShow = new imageSlideshow();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		this.context = this.getActivity().getApplicationContext();

		SessionManager sessionManager = SessionManager.getInstance(context);
		appSettings = sessionManager.GetAppSettings();

		// Only a URL matching Android's WEB_URL pattern is used; otherwise both values stay empty.
		if (appSettings.slideshow_api_url != null && Patterns.WEB_URL.matcher(appSettings.slideshow_api_url).matches()) {
			slideshowUrl = appSettings.slideshow_api_url;
			// The root is the scheme and host. The slash search starts at index 8, past the
			// scheme's double slash, and the substring stops before the first path slash. File
			// URLs from the list are appended to this root in downloadNext.
			slideshowRoot = (slideshowUrl != null) ? slideshowUrl.substring(0, slideshowUrl.indexOf("/", 8)) : "";
		} else {
			slideshowUrl = "";
			slideshowRoot = "";
		}

		try {
			view = inflater.inflate(R.layout.v_slideshow, container, false);
		}
		catch (final InflateException e) {
		}

		// initRefs needs the inflated view, as it looks up the image views and the container in
		// it.
		initRefs();

		return view;
	}

	private void initRefs() {
		image1 = (ImageView) view.findViewById(R.id.welcomeImage);
		image2 = (ImageView) view.findViewById(R.id.welcomeImage2);
		imgAttribute = (TextView) view.findViewById(R.id.imgAttribute);
		final RelativeLayout container = (RelativeLayout) view.findViewById(R.id.slideShow);

		// Starts empty, so a downloadNext that runs before a list arrives requests the list
		// instead of downloading.
		photoList = new LinkedList<FileObject>();
		filesApi = new GetQContentFiles(this.context);
		flickrEnabled = appSettings.useFlickr();

		if (appSettings.hasSlideShow()) {
			filesApi.delegate = this;
			try {
				// Runs the request in the background with the full slideshow URL; an exception
				// from execute is logged and shown as a short toast.
				filesApi.execute(new String[] { slideshowUrl });
			}
			catch (final Exception e) {
				Log.d("QContent", e.getMessage());
				Toast.makeText(context, "Unable to load slideshow photos.", Toast.LENGTH_SHORT).show();
			}
		}

		// These bounds are used by getScale, getXScale and getYScale. They are read once the
		// container is laid out, as before that its size is zero.
		container.post(new Runnable() {
			public void run() {
				maxWidth = container.getWidth();
				maxHeight = container.getHeight();
			}
		});
	}

	/**
	 * Runs one step of the download loop: it waits, refetches the file list or starts one
	 * DownloadImageTask, whose onPostExecute calls back here to continue.
	 */
	private void downloadNext() {
		final int imgCount = mySlideShow.preloadedCount();

		// Queue full. For a large set, poll every 600 ms until showNext has used an image,
		// stopping while paused; for a small set the count includes shown images and never drops,
		// so the loop ends here.
		if (imgCount >= PRELOAD_IMAGES_COUNT) {
			if (!mySlideShow.smallSet) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!isPaused) {
							downloadNext();
						}
					}
				}, 600);
			}
		}
		else {
			// Nothing is fetched until the slideshow runs or the fragment has been resumed;
			// setting started keeps later calls going while showNext briefly clears the running
			// flag.
			if (mySlideShow.isActive() || started == true) {
				// Every listed file has been taken, so a new GetQContentFiles is built and run,
				// since an AsyncTask instance can be executed only once.
				if (photoList == null || photoList.isEmpty()) {
					filesApi = new GetQContentFiles(this.context);
					filesApi.delegate = this;
					filesApi.execute(new String[] { slideshowUrl });
				}
				else {
					// The file is removed before its download, so a failed one is not retried; its
					// title travels along as the attribution text.
					final FileObject file = photoList.removeFirst();
					new DownloadImageTask().execute(new String[] { slideshowRoot + file.url, file.title });
				}
				started = true;
			}
		}
	}

	/**
	 * Stops the animation and records how many images wait in the queue, so onResume knows whether
	 * playback can continue at once.
	 */
	@Override
	public void onPause() {
		mySlideShow.pause();
		downloaded = mySlideShow.preloadedCount();
		started = false;
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		started = true;
		isPaused = false;

		// Three queued images is the threshold onPostExecute uses to start the show; with fewer
		// the fragment waits for downloads.
		if (downloaded >= 3) {
			mySlideShow.resume();
			downloadNext();
		}
		else {
			// On the first resume, initRefs has already requested the file list, and its callback
			// drives downloading. Without a slideshow, as in initRefs, nothing is fetched.
			if (firstRun != true && appSettings.hasSlideShow()) {
				downloadNext();
			}
			else {
				firstRun = false;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops both views' animations and marks the show as not running before the fragment goes
		// away.
		mySlideShow.pause();
		super.onDestroy();
	}

	/**
	 * Fetches and decodes one image in the background. Parameters are the full image URL and its
	 * title; the title is kept for onPostExecute.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
		String url, attribute;

		public DownloadImageTask() {
		}

		@Override
		protected Drawable doInBackground(final String... urls) {
			final String urldisplay = urls[0];
			this.url = urldisplay;
			this.attribute = urls[1];

			Drawable icon = null;
			try {
				final InputStream is = new URL(urldisplay).openStream();
				icon = Drawable.createFromStream(is, "src Name");
				is.close();
			}
			catch (final OutOfMemoryError ex) {
				Log.d("DEBUG", "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory() + ", Exception says: " + ex.getMessage());
				System.gc();
			}
			catch (final Exception e) {
			}

			return icon;
		}

		@Override
		protected void onPostExecute(final Drawable result) {
			// A null result means the download or decode failed; both branches call downloadNext,
			// so a bad file only skips to the next.
			if (result != null) {
				SlideshowFragment.this.downloaded += 1;

				mySlideShow.addImage(result, attribute);

				int imgCount = mySlideShow.preloadedCount();
				if (imgCount >= 3 && !mySlideShow.isActive()) {
					mySlideShow.startSlideshow();
				}

				downloadNext();
			}
			else {
				downloadNext();
			}
		}
	}

	/**
	 * Holds the decoded queue and plays it on the two image views in turn. myImages and myAttrs
	 * are parallel queues kept in step; shownImages and shownAttrs hold played images only in
	 * small-set mode, so the set loops without downloading again. image1_shown is true while
	 * image1 holds the current image.
	 */
	private class imageSlideshow {
		private LinkedList<Drawable> myImages = new LinkedList<Drawable>();
		private LinkedList<String> myAttrs = new LinkedList<String>();
		private LinkedList<Drawable> shownImages = new LinkedList<Drawable>();
		private LinkedList<String> shownAttrs = new LinkedList<String>();
		private boolean image1_shown = false;
		private boolean isRunning = false;
		public boolean smallSet = false;

		public void addImage(final Drawable newImage, final String attribute) {
			this.myImages.addLast(newImage);
			this.myAttrs.addLast(attribute);
		}

		/**
		 * In small-set mode shown images stay counted, so playback never lowers the count and
		 * downloadNext stops once the whole set is loaded.
		 */
		public int preloadedCount() {
			if (smallSet) {
				return this.myImages.size() + this.shownImages.size();
			}
			else {
				return this.myImages.size();
			}
		}

		/**
		 * showNext has already flipped image1_shown, so the flag names the view now showing and
		 * the other view is hidden.
		 */
		public void startSlideshow() {
			if (!isActive()) {
				showNext();

				isRunning = true;

				if (image1_shown) {
					image2.setVisibility(View.GONE);
				}
				else {
					image1.setVisibility(View.GONE);
				}
			}
		}

		public boolean isActive() {
			return this.isRunning;
		}

		/**
		 * Cancels the animation and leaves the current image still and full size with center crop;
		 * clearing isRunning lets startSlideshow run again on resume.
		 */
		public void pause() {
			image1.clearAnimation();
			image2.clearAnimation();
			if (image1_shown) {
				image2.setVisibility(View.GONE);
				image1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else {
				image1.setVisibility(View.GONE);
				image2.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			isRunning = false;
		}

		public void resume() {
			startSlideshow();
		}

		/**
		 * Puts the next queued image on the view that is not current, then flips image1_shown. The
		 * zoom animation's end calls back here, so images change every 5000 ms.
		 */
		private void showNext() {
			Drawable nextImg;
			String nextAttr;

			if (this.myImages.size() >= 1) {
				this.isRunning = true;
				nextImg = this.myImages.removeFirst();
				nextAttr = this.myAttrs.removeFirst();

				// image1 is current, so image2 takes the new image; image1's drawable is dropped
				// 350 ms later, while its fade-out is still running.
				if (this.image1_shown) {
					image2.setImageDrawable(nextImg);
					image2.setVisibility(View.VISIBLE);
					image2.startAnimation(kenBurnsAnimation(image2, nextAttr));

					new Handler().postDelayed(new Runnable() {
						public void run() {
							image1.setImageDrawable(null);
						}
					}, 350);
				}
				else {
					image1.setImageDrawable(nextImg);
					image1.setVisibility(View.VISIBLE);
					image1.startAnimation(kenBurnsAnimation(image1, nextAttr));

					new Handler().postDelayed(new Runnable() {
						public void run() {
							image2.setImageDrawable(null);
						}
					}, 350);
				}

				if (this.smallSet) {
					this.shownImages.addLast(nextImg);
					this.shownAttrs.addLast(nextAttr);
				}

				this.image1_shown = !this.image1_shown;
			}
			else {
				// Example: with three images, after the third plays, myImages is refilled with all
				// three in play order and the loop repeats.
				if (this.smallSet) {
					// Small set: replay the images already shown
					this.myImages = (LinkedList<Drawable>) this.shownImages.clone();
					this.myAttrs = (LinkedList<String>) this.shownAttrs.clone();
					this.shownImages.clear();
					this.shownAttrs.clear();
					this.showNext();
				}
				else {
					// A large set ran dry: mark the show stopped and poll every 600 ms while not
					// paused. With isRunning false, onPostExecute can also restart the show once
					// three images are queued.
					if (this.isRunning) {
						this.isRunning = false;
					}
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (!isPaused) {
								showNext();
							}
						}
					}, 600);
				}
			}
		}

		/**
		 * Returns the larger container-to-image ratio, the factor at which the image covers the
		 * container. Example: a 1000 by 500 image in an 800 by 1200 container gives 0.8 and 2.4,
		 * so 2.4. Before layout the bounds are 0, so the result is 0. With no drawable it is 1.0.
		 */
		private float getScale(final ImageView thisImg) {
			float scale = 1.0f;
			Drawable drawable;
			try {
				drawable = thisImg.getDrawable();
				if (drawable == null) {
					return scale;
				}
			}
			catch (final Exception e) {
				return scale;
			}

			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			int boundX = maxWidth;
			int boundY = maxHeight;

			float scaleX = (float) boundX / width;
			float scaleY = (float) boundY / height;

			scale = scaleX >= scaleY ? scaleX : scaleY;

			return scale;
		}

		/**
		 * Width-only container-to-image ratio, used with getYScale to pick which axis keeps its
		 * full pan; 1.0 when no drawable can be read.
		 */
		private float getXScale(final ImageView thisImg) {
			float scale = 1.0f;
			Drawable drawable;
			try {
				drawable = thisImg.getDrawable();
				if (drawable == null) {
					return scale;
				}
			}
			catch (final Exception e) {
				return scale;
			}

			int width = drawable.getIntrinsicWidth();
			int boundX = maxWidth;

			scale = (float) boundX / width;

			return scale;
		}

		private float getYScale(final ImageView thisImg) {
			float scale = 1.0f;
			Drawable drawable;
			try {
				drawable = thisImg.getDrawable();
				if (drawable == null) {
					return scale;
				}
			}
			catch (final Exception e) {
				return scale;
			}

			int height = drawable.getIntrinsicHeight();
			int boundY = maxHeight;

			scale = (float) boundY / height;

			return scale;
		}

		/**
		 * Builds one image's animations: a 500 ms fade-in, a 5000 ms zoom and pan, and a 500 ms
		 * fade-out from 5000 ms, so each image's fade-out overlaps the next one's fade-in.
		 */
		private AnimationSet kenBurnsAnimation(final ImageView thisImg, final String thisAttr) {
			// 4 animations to run in parallel...
			final Animation fadeIn = new AlphaAnimation(0, 1);
			final Animation fadeOut = new AlphaAnimation(1, 0);

			// Resets the view to fill the container with center crop, which also replaces the
			// layout pause leaves.
			thisImg.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			thisImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

			fadeIn.setDuration(500);
			fadeIn.setFillBefore(true);
			fadeIn.setFillEnabled(true);
			fadeIn.setFillAfter(true);
			fadeIn.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The attribution changes only once the new image is fully faded in.
					imgAttribute.setText(thisAttr);
					thisImg.setAlpha(255); // Full Brightness
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
					thisImg.setVisibility(View.VISIBLE);
				}
			});

			fadeOut.setDuration(500);
			fadeOut.setStartOffset(5000);
			fadeOut.setFillBefore(true);
			fadeOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					thisImg.setVisibility(View.GONE);
				}
			});

			final Random r = new Random();

			// -.2, -.1, 0, .1, .2
			float zoom = ((r.nextInt(5) - 2) * 0.1f);
			float scale = getScale(thisImg);
			float panX = ((r.nextInt(5) - 2) * 0.1f);
			float panY = ((r.nextInt(5) - 2) * 0.1f);

			float xScale = getXScale(thisImg);
			float yScale = getYScale(thisImg);

			float scaleAdjust = 0;

			// A cover scale under 0.9 becomes 1.0; others get 0.1 more. Example: 2.4 becomes 2.5.
			if (scale < .9f) {
				scale = 1.0f;
			}
			else {
				scale += .1f;
			}

			// A second draw makes a zero zoom less likely, though it can still come out 0.
			if (zoom == 0) {
				zoom = ((r.nextInt(5) - 2) * 0.1f);
			}

			// One axis keeps only a tenth of its pan: panY when xScale is below yScale or yScale
			// is at least 0.9, else panX. Example: xScale 0.8, yScale 2.4 turns panY -0.1 into
			// -0.01.
			if ((xScale < yScale || (yScale - 1.0f >= -.1f))) {
				panY = .1f * panY;
			}
			else if ((yScale < xScale || (xScale - 1.0f >= -.1f))) {
				panX = .1f * panX;
			}

			// The larger pan sets the extra scale. Example: scale 2.5 and pan 0.2 give 2.5 times
			// 0.2 times 2 = 1.0, plus 0.5 more for a positive zoom, so scaleAdjust is 1.5.
			float pan = Math.abs(panX) >= Math.abs(panY) ? Math.abs(panX) : Math.abs(panY);

			if (Math.abs(pan) >= .1f) {
				scaleAdjust += Math.abs(scale * pan * 2);
				if (zoom > 0) {
					scaleAdjust += scale * pan;
				}
			}

			// A zero or negative zoom shrinks during the animation, so its size is added up front.
			// Example: scale 2.5, zoom -0.2, no pan gives 3.0 ending at 2.8; zoom 0.1 with the pan
			// above gives 4.0 ending at 4.1.
			if (zoom > 0) {
				scale = scale + scaleAdjust;
			}
			else {
				scaleAdjust += Math.abs(scale * zoom);
				scale = scale + scaleAdjust;
			}

			// Zoom is about the view's centre; the pan runs from minus to plus the value as
			// fractions of the parent, so 0.2 travels 40% of the parent's width or height.
			final Animation zoomAnimation = new ScaleAnimation(scale, scale + zoom, scale, scale + zoom, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			final Animation panAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -panX, Animation.RELATIVE_TO_PARENT, panX, Animation.RELATIVE_TO_PARENT, -panY, Animation.RELATIVE_TO_PARENT, panY);

			zoomAnimation.setDuration(5000);
			zoomAnimation.setFillBefore(true);
			zoomAnimation.setFillAfter(true);
			zoomAnimation.setFillEnabled(true);

			panAnimation.setDuration(5000);
			panAnimation.setFillBefore(true);
			panAnimation.setFillAfter(true);
			panAnimation.setFillEnabled(true);

			// Chains the show: each image's zoom end calls showNext for the next one.
			zoomAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					showNext();
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});

			// true makes the four animations share the set's interpolator.
			final AnimationSet returnSet = new AnimationSet(true);

			returnSet.addAnimation(fadeIn);
			returnSet.addAnimation(zoomAnimation);
			returnSet.addAnimation(panAnimation);
			returnSet.addAnimation(fadeOut);

			return returnSet;
		}
	}

	public void onPhotoRequestComplete(final PhotoRequestObject request) {
		// Keeps the given photo request and continues the download loop.
		this.photoRequest = request;
		downloadNext();
	}

	public void onPhotoRequestComplete(final LinkedList<FileObject> files) {
		if (files != null) {
			photoList = files;
			// Five files or fewer form a small set, downloaded once and then replayed from memory.
			mySlideShow.smallSet = (photoList.size() > PRELOAD_IMAGES_COUNT) ? false : true;
			downloadNext();
		}
		else {
			// A null list means a retry of the file request: a still-running task is cancelled
			// first, and an exception from execute is logged and shown as a toast.
			Log.d("QContent", "STATUS RUNNING - " + String.valueOf(filesApi.getStatus() == Status.RUNNING));

			if (filesApi.running || filesApi.getStatus() == Status.RUNNING) {
				filesApi.cancel(true);
			}
			try {
				filesApi.execute(new String[] { slideshowUrl });
			}
			catch (final Exception e) {
				Log.d("QContent", e.getMessage());
				Toast.makeText(context, "Unable to load slideshow photos.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onPhotoRequestSuccess() {
		// Shows a progress message in the attribution text, which each image's fade-in later
		// replaces with its title.
		imgAttribute.setText("Downloading images from Flickr...");
	}
}
