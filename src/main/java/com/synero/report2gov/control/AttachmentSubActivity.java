/*
 * Shows the photos attached to one request full screen, with a swipeable pager of photo pages
 * above a strip of thumbnails. Photo URLs arrive as one comma-separated intent extra and fill
 * PhotoURLS, which both adapters read by index. AddImageTask then downloads a thumbnail for each
 * URL in the background. The pager and the strip stay in step through lastPos, skipSelect and
 * skipTouch. The toolbar and strip hide themselves after hideDelay, and a single tap sends a
 * HideUi or ShowUi broadcast to toggle them. A "refresh" broadcast lists the request's photos from
 * the server again and reloads everything when their count has changed.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.AttachmentViewPager;
import com.synero.report2gov.view.AttachmentItemFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers its receivers only between onResume and onPause, and keeps PhotoURLS, the thumbnail
 * adapter and the pager adapter at matching indexes.
 */
public class AttachmentSubActivity extends AppCompatActivity {

    public static final String EXTRA_REQUEST_ID = "request_id";
    /**
     * The value is split on commas with no trimming, so "a,b" gives two URLs and a missing or
     * empty value leaves the list empty.
     */
    public static final String EXTRA_REQUEST_PHOTOS = "request_photos";

    /**
     * Stays -1 when the extra is absent; it is the local id used to look up the server id and is
     * passed on to the add-comment screen.
     */
    private long requestId = -1;
    /**
     * The index of a URL is both its page position and its thumbnail position; refreshImages
     * clears and refills this list on the UI thread.
     */
    private ArrayList<String> PhotoURLS = new ArrayList<String>();
    private ActionBar actionBar;

    private int imageWidth;
    private Gallery thumbnails;

    private AttachmentViewPager pager;
    private PagerAdapter pagerAdapter;
    private GestureDetector detector;
    private LinearLayout indicator;
    private Context context;
    private ImageAdapter imageAdapter;
    /**
     * The page index currently shown, written by thumbnail clicks and page swipes and read to find
     * the fragment to zoom out or save.
     */
    private int lastPos = 0;
    /**
     * Milliseconds of inactivity before hideUI runs.
     */
    private long hideDelay = 5000;
    /**
     * Set when a touch went to a menu item or thumbnail, so the tap detector, which sees every
     * touch, does not also toggle the UI; cleared by the next confirmed tap.
     */
    private boolean skipTouch = false;
    /**
     * Set just before the pager moves the strip's selection, so that one onItemSelected callback
     * does not restart the hide timer.
     */
    private boolean skipSelect = false;
    /**
     * -1 means no refresh is pending; otherwise the page to jump to once the reloaded thumbnails
     * are in.
     */
    private int refreshPos = -1;

    /**
     * Only this one runnable is ever posted, so removeCallbacks cancels every pending hide.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            hideUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_attachments);

        // Fed from dispatchTouchEvent rather than attached to a view, so taps anywhere on the
        // screen are seen.
        detector = new GestureDetector(this, new GestureTap());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle("Attachments");
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Attachments");
        }

        requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, -1);
        String attachmentURLs = getIntent().getStringExtra(EXTRA_REQUEST_PHOTOS);
        if (attachmentURLs != null && attachmentURLs.length() > 0) {
            PhotoURLS = new ArrayList<String>(Arrays.asList(attachmentURLs.split(",")));
        }

        // Must run before the task starts, because onProgressUpdate adds to imageAdapter and
        // onPostExecute hides indicator.
        initRefs();

        AddImageTask addTask = new AddImageTask();
        addTask.execute();

        // AttachmentPagerAdapter.getItem casts this field to Activity and ImageAdapter.getView
        // builds its border layout with it.
        context = this;
        Report2GoApp.trackScreen("View Attachments");

        // onResume posts another hide as well; hideUI and onPause remove every pending copy.
        timerHandler.postDelayed(timerRunnable, hideDelay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attachment_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home closes the screen. Save and add set skipTouch first, because the same touch also
     * reaches the tap detector and would otherwise toggle the bars.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                if (item.getItemId() == R.id.action_save) {
                    skipTouch = true;
                    saveImage();
                } else if (item.getItemId() == R.id.action_add) {
                    skipTouch = true;

                    // Opens the comment screen for this request with its photo menu already open.
                    Intent i = new Intent(this, AddCommentSubActivity.class);
                    i.putExtra("request_id", requestId);
                    i.putExtra("open_photo_menu", true);
                    startActivityForResult(i, 0);
                }

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "refresh" triggers a re-listing of photos; HideUi and ShowUi come from GestureTap.
        // Broadcasts sent while paused are not received, and onPause must unregister both
        // receivers.
        registerReceiver(broadcastReceiver, new IntentFilter("refresh"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("HideUi");
        intentFilter.addAction("ShowUi");
        registerReceiver(receiver, intentFilter);
        // The timer was cancelled in onPause, so it is started again here.
        timerHandler.postDelayed(timerRunnable, hideDelay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        timerHandler.removeCallbacks(timerRunnable);
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // instantiateItem returns the page fragment already attached at that position or creates
        // one, and the zoom is reset so the image fits the new orientation.
        AttachmentItemFragment fragment = (AttachmentItemFragment) pagerAdapter.instantiateItem(pager, lastPos);
        fragment.zoomOut();

        // Thumbnails may not have loaded as far as lastPos yet, and this check skips the selection
        // until they have.
        if (thumbnails.getCount() > lastPos)
            thumbnails.setSelection(lastPos);
    }

    private void initRefs() {
        indicator = (LinearLayout) findViewById(R.id.indicator);
        pager = (AttachmentViewPager) findViewById(R.id.pager);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());

        thumbnails = (Gallery) findViewById(R.id.Gallery);
        thumbnails.setSpacing(5);

        pagerAdapter = new AttachmentSubActivity.AttachmentPagerAdapter(getSupportFragmentManager());
        imageAdapter  = new ImageAdapter(this);

        pager.setAdapter(pagerAdapter);
        // Keeps up to four pages alive on each side, so looking up a nearby page usually returns
        // an existing fragment.
        pager.setOffscreenPageLimit(4);
        thumbnails.setAdapter(imageAdapter);

        // With a single photo the strip stays hidden; showUI applies the same rule.
        if (PhotoURLS.size() == 1) {
            thumbnails.setVisibility(android.view.View.GONE);
        }

        bind();
    }

    private void bind() {
        thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The click itself is also seen by the tap detector, and setting skipTouch keeps
                // it from toggling the UI.
                skipTouch = true;

                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable, hideDelay);

                // Only a hint to the VM to collect garbage before another full-size page is shown.
                Runtime.getRuntime().gc();
                if (position != lastPos) {
                    AttachmentItemFragment fragment = (AttachmentItemFragment) pagerAdapter.instantiateItem(pager, lastPos);
                    if (fragment.isZoomedIn())
                        fragment.zoomOut();

                    // lastPos is set before the pager moves, so onPageSelected finds them equal
                    // and does not push the selection back to the strip.
                    lastPos = position;
                    pager.setCurrentItem(position, true);
                }
            }
        });

        thumbnails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Scrolling the strip by hand restarts the hide timer; a selection caused by a
                // page swipe is skipped once and the flag cleared.
                if (!skipSelect) {
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable, hideDelay);
                }

                skipSelect = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (lastPos != i) {
                    lastPos = i;
                    // Set before setSelection so the strip's resulting onItemSelected does not
                    // count as user activity.
                    skipSelect = true;
                    thumbnails.setSelection(i, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public int getSelectedPosition() {
        // Returns AdapterView.INVALID_POSITION (-1) when nothing in the strip is selected.
        return thumbnails.getSelectedItemPosition();
    }

    public void hideUI() {
        // Acts only while the bar shows, and cancels any pending hide since there is nothing left
        // to hide.
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
            thumbnails.setVisibility(android.view.View.GONE);
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    public void showUI() {
        // Acts only while the bar is hidden, and shows the strip only when there is more than one
        // photo before scheduling the next auto-hide.
        if (!getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
            if (PhotoURLS.size() > 1)
                thumbnails.setVisibility(android.view.View.VISIBLE);

            timerHandler.postDelayed(timerRunnable, hideDelay);
        }
    }

    /**
     * Runs off the main thread; the lists and views change on it once the photos are listed.
     */
    private void refreshImages(final Context context) {
        try {
            // Blocking database and network calls, which is why this runs from AsyncTask.execute;
            // the local request id is first mapped to the server's id.
            UserDataDb db = SessionManager.getInstance(context).GetUserDataDb();
            long serverRequestId = db.getRequestServerId(requestId);

            final JSONArray photoList = AggregatorApiClient.getInstance(context).pullRequestPhotos(serverRequestId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rebuilds only when the number of photos differs; a changed list of the
                        // same length leaves the views as they are.
                        if (photoList.length() != PhotoURLS.size())
                        {
                            PhotoURLS.clear();
                            // ImageAdapter has no way to clear itself, so a fresh empty adapter
                            // replaces it and the new AddImageTask refills it.
                            imageAdapter = new ImageAdapter(context);
                            thumbnails.setAdapter(imageAdapter);

                            for (int i = 0; i < photoList.length(); i++)
                            {
                                JSONObject myPhotoInfo = photoList.getJSONObject(i);
                                int photoId = myPhotoInfo.getInt("id");
                                String photoHashUrl = AggregatorApiClient.getInstance(context).attachmentUrl(photoId);
                                PhotoURLS.add(photoHashUrl);

                                // Re-evaluated on each pass, so the final state follows the final
                                // count: one photo hides the strip, more show it, and an empty
                                // list leaves it untouched.
                                if (PhotoURLS.size() == 1) {
                                    thumbnails.setVisibility(android.view.View.GONE);
                                } else {
                                    thumbnails.setVisibility(android.view.View.VISIBLE);
                                }
                            }

                            pagerAdapter.notifyDataSetChanged();

                            // For example, three photos give refreshPos 2, so onPostExecute jumps
                            // to the newest photo at index 2.
                            refreshPos = PhotoURLS.size() - 1;
                            AddImageTask addTask = new AddImageTask();
                            addTask.execute();
                        }
                    } catch (Exception ex) {
                        // A malformed entry, such as one without an "id", stops the loop here and
                        // leaves PhotoURLS holding only the entries read before it.
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then has the fragment at lastPos write its image and reports success
     * or failure by toast.
     */
    private void saveImage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Save Image");
        alertDialogBuilder.setMessage("Would you like to save this image?").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AttachmentItemFragment fragment = (AttachmentItemFragment) pagerAdapter.instantiateItem(pager, lastPos);
                        if (fragment.saveImageToGallery())
                            Toast.makeText(AttachmentSubActivity.this, "Saved image to device.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(AttachmentSubActivity.this, "An error occurred.  The image was not saved.", Toast.LENGTH_LONG).show();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called from AddImageTask's background thread. A null stream gives the no_image placeholder,
     * and an exception is logged and makes this return null.
     */
    private Drawable LoadThumbnailFromURL(String url) {
        Drawable img = null;
        try {
            InputStream is = AggregatorApiClient.getInstance(this).getFileAttachment(url);
            if (is != null) {
                img = Drawable.createFromStream(is, "src Name");
            } else {
                Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_image);
                img = new BitmapDrawable(icon);
            }
        } catch (Exception e) {
            Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
            Log.e(e.getClass().getName(), e.getMessage(), e);
            Log.e("PHOTOS", e.getMessage(), e);
        }
        return img;
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            // position is the page's offset from the centred page in page widths: 0 is centred, -1
            // is one page to the left, 1 is one page to the right.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example for a page 1000 wide and 1600 high at position 0.1: scale is max(0.85,
                // 0.9) = 0.9, vertMargin 80, horzMargin 50, so the page shifts -50 + 40 = -10 and
                // its alpha is 0.5 + 0.05 / 0.15 * 0.5 ≈ 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // From |position| 0.15 outward the scale stays at 0.85 and the alpha at 0.5.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Loads one thumbnail per URL in list order, so each thumbnail's index matches its page;
     * execute() places it on AsyncTask's serial executor.
     */
    class AddImageTask extends AsyncTask<Void, Drawable, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for (String url : PhotoURLS) {
                // Thumbnails are requested with "&mobile=1" appended to the URL, while the pager
                // pages get the plain URL.
                String thumburl = url + "&mobile=1";
                // Each thumbnail is shown as soon as it arrives; the adapter takes it on the UI
                // thread in onProgressUpdate.
                publishProgress(LoadThumbnailFromURL(thumburl));
            }

            return (null);
        }

        @Override
        protected void onProgressUpdate(Drawable... thumbnail) {
            // Runs on the UI thread, so the adapter's list is only changed there.
            imageAdapter.addItem(thumbnail[0]);
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The loading indicator goes once every thumbnail has been published.
            indicator.setVisibility(View.GONE);

            // hideUI then showUI forces the bars visible and restarts the timer, because showUI
            // does nothing while the bar is already showing; the view then jumps to the newest
            // photo.
            if (refreshPos >= 0) {
                hideUI();
                showUI();
                pager.setCurrentItem(refreshPos, true);
                thumbnails.setSelection(refreshPos, true);
                refreshPos = -1;
            }
        }
    }

    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A skipped touch is consumed once, so the tap after it toggles normally.
            if (!skipTouch) {
                Intent intent = new Intent();
                // The action is chosen from the bar's state now: visible means hide, hidden means
                // show.
                intent.setAction(getSupportActionBar().isShowing() ? "HideUi" : "ShowUi");
                sendBroadcast(intent);
            }

            skipTouch = false;
            return true;
        }
    }

    /**
     * Turns the tap broadcasts into hideUI or showUI; any other or null action is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("HideUi"))
                    hideUI();
                else if (action.equals("ShowUi"))
                    showUI();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Off the main thread, on the tasks' serial executor: the listing waits for a
            // thumbnail load still under way, which reads PhotoURLS.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    refreshImages(context);
                }
            });
        }
    };

    /**
     * Holds thumbnails in the order they arrive and builds a new view for each call without
     * reusing convertView.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        ArrayList<Drawable> drawablesFromUrl = new ArrayList<Drawable>();

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public void addItem(Drawable d) {
            drawablesFromUrl.add(d);
        }

        public int getCount() {
            return drawablesFromUrl.size();
        }

        public Drawable getItem(int position) {
            return drawablesFromUrl.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        int mGalleryItemBackground;

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);

            imageView.setImageDrawable(drawablesFromUrl.get(position));

            // 72 dp turned into pixels, so a screen with density 2.0 gets 144-pixel square
            // thumbnails.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.WHITE);

            RelativeLayout borderImg = new RelativeLayout(context);

            imageView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(px), Math.round(px)));
            // A 10-pixel pale grey frame around each thumbnail.
            borderImg.setPadding(10, 10, 10, 10);
            borderImg.setBackgroundColor(0xFFEEEEEE);
            borderImg.addView(imageView);

            if (imageWidth != imageView.getWidth())
                imageWidth = imageView.getWidth();

            return borderImg;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch before the child views, and its result is ignored so the
        // pager and strip still get each event.
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Creates one fragment per photo on demand. getItemPosition is not overridden, so after
     * notifyDataSetChanged the pages already created stay in place and only new positions get
     * fresh fragments.
     */
    private class AttachmentPagerAdapter extends FragmentStatePagerAdapter {
        public AttachmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AttachmentItemFragment result = new AttachmentItemFragment();
            Bundle bundle = new Bundle();
            // Each page gets the full-size URL at its own index; the pager and activity references
            // let the fragment reach its host.
            bundle.putString("photoUrl", PhotoURLS.get(position));
            result.setArguments(bundle);
            result.setPager(pager);
            result.setActivity((Activity) context);

            return result;
        }

        @Override
        public int getCount() {
            // Reads PhotoURLS directly, so the pager must be told through notifyDataSetChanged
            // each time that list changes.
            return PhotoURLS.size();
        }
    }
}
