/*
 * Map control bar fragment that holds the request, request-list, favorite and map-settings buttons
 * above a sliding panel of location (GIS) data. setLocation is the main entry: it stores the
 * point, queues a collapse that empties the panel, refreshes the favorite star and starts an
 * AsyncTask that fetches attributes for the point over HTTP. The panel moves only through a queue
 * of slide animations: performAnimation runs one entry at a time, and each animation's end
 * callback starts the next. A cached panel height, shared by the layout listener and the
 * animations, sets how far each slide travels. Favorite add and remove go through UserFavoritesDb
 * behind confirmation dialogs.
 */
package com.synero.report2gov.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.control.IssueTypesSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.frame.ReportMapFrame;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserFavoritesDb;
import com.synero.report2gov.objects.MainFrameFragment;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setParentFragment must be called before any button is clicked or setLocation runs, because those
 * paths use parentActivity and parentFragment.
 */
public class UseMapControls extends Fragment {
    private LinearLayout view_gis_data;
    private GeoDataView geoTable;
    /**
     * Created in initRefs, so it is null until onCreateView has run.
     */
    public UseMapControls.Favorites favManager;
    private ImageView btn_service_request;
    private View view;
    private LinearLayout btn_collapse;
    private ImageView btn_collapse_image;
    private ImageView btn_request_list;
    private ImageView btn_favorite;
    private ImageView btn_map_settings;
    private ImageView btn_pois;
    /**
     * Shared state of the panel; set by slideAnimation's start and end callbacks and read by
     * performAnimation and the collapse button.
     */
    private AnimationState animationState;
    /**
     * Pending slide types (slideAnimation.EXPAND, COLLAPSE, COLLAPSE_AND_EMPTY), handled first in,
     * first out.
     */
    private ArrayList<Integer> animationQueue;
    private double mLongitude = 0.0;
    private double mLatitude = 0.0;
    /**
     * Sent with a new request as "RequestFilter"; -1 until setFilter is called.
     */
    private long requestFilter = -1;
    private String mAddress = "";
    private String custom_label = null;
    /**
     * When true, expand() does nothing; full_expand() still opens the panel.
     */
    private boolean hidegisdata = false;
    private Context context;
    /**
     * True while a fetch task is between onPreExecute and its end, so fetchGeoData knows whether
     * the previous task needs cancelling.
     */
    private boolean running = false;
    /**
     * Copied once from AppSettings.gisDataProvided(); when false, fetchGeoData never sends a
     * request.
     */
    private boolean geo_data = false;
    /**
     * True after a non-null fetch result; false again once a collapse-and-empty is queued.
     */
    private boolean hasData = false;
    /**
     * Last known full height of the GIS panel in pixels. slideAnimation uses it as the slide
     * distance when the panel is hidden and cannot be measured.
     */
    private int height = 0;
    private boolean heightCalc = false;
    boolean firstTry = true;
    private AsyncTask<Void, Void, JSONObject> gisDataTask;
    /**
     * One static client is shared by every instance of this fragment. The argument is its
     * user-agent string.
     */
    private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(ReportMapFrame.class.getName());
    public MainFrameActivity parentActivity;
    private ReportMapFrame parentFragment;

    private AppSettings appSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context outlives the activity; it is used for resources and
        // SessionManager lookups, while dialogs use the activity held by Favorites.
        context = this.getActivity().getApplicationContext();

        view = inflater.inflate(R.layout.v_map_controls, container, false);
        // initRefs must run before bind, because bind attaches listeners to the views that
        // initRefs looks up.
        initRefs();
        bind();

        // Created after initRefs and bind, so no animation may be queued during those two calls.
        animationState = new AnimationState();
        animationQueue = new ArrayList<Integer>();

        return view;
    }

    public boolean hasGeoData()
    {
        return hasData;
    }

    public void setParentFragment(ReportMapFrame _parent)
    {
        this.parentFragment = _parent;
        this.parentActivity = parentFragment.parentActivity;
    }

    /**
     * Also queues a collapse-and-empty through hideData, so a disabled bar never shows stale
     * location data.
     */
    public void disableButtons()
    {
        this.btn_service_request.setEnabled(false);
        this.btn_favorite.setEnabled(false);
        hideData();
    }

    public void enableButtons()
    {
        this.btn_service_request.setEnabled(true);
        this.btn_favorite.setEnabled(true);
    }

    /**
     * Swaps the star icon; a null argument would throw on unboxing.
     */
    public void updateFavoriteButton(Boolean is_favorite)
    {
        final Drawable img;
        if (is_favorite)
        {
            img = context.getResources().getDrawable(R.drawable.ic_favorites_on);
        }
        else
        {
            img = context.getResources().getDrawable(R.drawable.ic_favorites_off);
        }
        this.btn_favorite.setImageDrawable(img);
    }

    /**
     * The geo_data child fragment must already exist in this layout; otherwise setParentFragment
     * is called on null and throws.
     */
    private void initRefs()
    {
        this.btn_collapse = (LinearLayout) view.findViewById(R.id.collapse_btn);
        this.btn_collapse_image = (ImageView)view.findViewById(R.id.collapse);
        this.view_gis_data = (LinearLayout) view.findViewById(R.id.view_gis_data);
        this.btn_service_request = (ImageView)view.findViewById(R.id.btn_service_request);
        this.btn_request_list = (ImageView)view.findViewById(R.id.btn_request_list);
        this.btn_favorite = (ImageView)view.findViewById(R.id.btn_favorite);
        this.btn_pois = (ImageView)view.findViewById(R.id.btn_points_of_interest);
        this.btn_map_settings = (ImageView)view.findViewById(R.id.btn_map_settings);
        this.appSettings = SessionManager.getInstance(context).GetAppSettings();
        this.geo_data = this.appSettings.gisDataProvided();
        this.geoTable = (GeoDataView)getChildFragmentManager().findFragmentById(R.id.geo_data);
        this.geoTable.setParentFragment(this);
        favManager = new Favorites();

        // Measures the panel once it has been laid out with a positive height, then removes the
        // listener on the next layout pass.
        final ViewTreeObserver observer= this.view_gis_data.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                if(heightCalc == false)
                {
                    height = view_gis_data.getHeight();
                    // Height stays unset while the panel measures 0, for example while hidden, so
                    // the listener keeps trying on later passes.
                    heightCalc = (height > 0);
                }
                else
                {
                    view_gis_data.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void bind()
    {
        // Logged-in users go straight to the issue type screen. Others get the login dialog, with
        // the location bundled for IssueTypesSubActivity.ISSUE_TYPES_SUB_ID.
        View.OnClickListener submitRequest = new View.OnClickListener() {

            @Override
            public void onClick ( View v )
            {
                if (parentActivity.loggedIn())
                {
                    Intent intent = new Intent(parentActivity, IssueTypesSubActivity.class);
                    // Location extras are added only when an address is known; with a null or
                    // empty address the issue screen opens with no location extras at all.
                    if(mAddress != null && !mAddress.equals(""))
                    {
                        intent.putExtra("Address", mAddress);
                        intent.putExtra("Latitude", mLatitude);
                        intent.putExtra("Longitude", mLongitude);
                        intent.putExtra("RequestFilter", requestFilter);
                    }
                    startActivity(intent);
                }
                else
                {
                    Bundle b = new Bundle();
                    b.putDouble("Longitude", mLongitude);
                    b.putDouble("Latitude", mLatitude);
                    b.putString("Address", mAddress);
                    b.putLong("RequestFilter", requestFilter);
                    parentActivity.callLoginDialog(IssueTypesSubActivity.ISSUE_TYPES_SUB_ID, b);
                }
            }
        };
        this.btn_service_request.setOnClickListener(submitRequest);

        View.OnClickListener myRequests = new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                if (parentActivity.loggedIn())
                {
                    parentActivity.navigate(MainFrameFragment.REQUEST_LIST_FRAME_ID);
                }
                else
                {
                    parentActivity.callLoginDialog(MainFrameFragment.REQUEST_LIST_FRAME_ID);
                }
            }
        };
        this.btn_request_list.setOnClickListener(myRequests);

        // A favorite is stored per user, so when no one is logged in this opens a plain login
        // dialog without a target.
        View.OnClickListener favClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (parentActivity.loggedIn())
                {
                    favManager.click();
                }
                else
                {
                    parentActivity.callLoginDialog();
                }
            }
        };
        this.btn_favorite.setOnClickListener(favClick);

        View.OnClickListener mapSettingsClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                parentFragment.showSettings();
            }
        };
        this.btn_map_settings.setOnClickListener(mapSettingsClick);

        // Clicks during an animation are ignored rather than queued. Any state other than
        // EXPANDED, including the initial COLLAPSED, expands the panel.
        View.OnClickListener collapseClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!animationState.isAnimating())
                {
                    if (animationState.getState() == AnimationState.EXPANDED)
                    {
                        collapse();
                    }
                    else
                    {
                        full_expand();
                    }
                }
            }
        };
        this.btn_collapse.setOnClickListener(collapseClick);
    }

    /**
     * Refreshes the star after a login change; with no session the star is left as it is.
     */
    public void checkSession()
    {
        if (SessionManager.getInstance(context).isLoggedIn()) favManager.check();
    }

    @Override
    public void onDestroyView()
    {
        // The nested geo data fragment is removed only when the activity is not finishing.
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (!this.parentActivity.isFinishing())
        {
            // Remove the nested geo data fragment.
            final FragmentManager fm = getChildFragmentManager();
            final Fragment geoDataFragment = fm.findFragmentById(R.id.geo_data);
            if (geoDataFragment != null) {
                fm.beginTransaction().remove(geoDataFragment).commitAllowingStateLoss();
            }
        }

        super.onDestroyView();
    }

    public void setAddress(String address)
    {
        mAddress = address;
    }

    public void setHideGISData(boolean _hidegisdata)
    {
        hidegisdata = _hidegisdata;
    }

    /**
     * Returns (0, 0) until setLocation has been called.
     */
    public LatLng getLocation()
    {
        return new LatLng(mLatitude, mLongitude);
    }

    /**
     * Clears the address; the favorite check then matches by coordinates only.
     */
    public void setLocation(double lon, double lat)
    {
        setLocation(lon, lat, null);
    }

    /**
     * Order matters: the address is stored before favManager.check, which falls back to an address
     * match, and the panel is emptied before fetchGeoData starts a new request.
     */
    public void setLocation(double lon, double lat, String address)
    {
        mLatitude = lat;
        mLongitude = lon;
        mAddress = address;
        hideData();
        if(parentActivity.loggedIn()){favManager.check();}
        fetchGeoData();

    }

    public void setFilter(long parentType)
    {
        this.requestFilter = parentType;
    }

    public void hideRequestButton()
    {
        this.btn_service_request.setVisibility(View.GONE);
    }

    public void showRequestButton()
    {
        this.btn_service_request.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the head of the queue and runs it. A request that would not change the panel, such as
     * EXPAND while EXPANDED or a collapse while COLLAPSED, is dropped and the next entry is tried.
     * Example: right after creation the state is COLLAPSED, so a first hideData() is skipped and
     * nothing animates.
     */
    public void performAnimation()
    {
        // Nothing is taken from the queue while an animation is running. A queued entry runs when
        // that animation ends.
        if(animationQueue.size() > 0 && animationState.isAnimating() == false)
        {
            int animationType = animationQueue.remove(0);
            if((animationType == slideAnimation.EXPAND && animationState.getState() == AnimationState.EXPANDED) ||
                    ((animationType == slideAnimation.COLLAPSE || animationType == slideAnimation.COLLAPSE_AND_EMPTY)
                            && animationState.getState() == AnimationState.COLLAPSED))
            {
                if(animationQueue.size() > 0)performAnimation();
            }
            else
            {
                // The animation is its own listener, so its start and end callbacks update
                // animationState and trigger the next queued entry.
                slideAnimation a = new slideAnimation(this.view_gis_data,SLIDE_DURATION,animationType);
                a.setAnimationListener(a);
                // Keeps the last frame once the animation ends instead of snapping back to the
                // starting transform.
                a.setFillAfter(true);
                view_gis_data.startAnimation(a);
            }
        }
    }

    public void collapse() {
        collapse(false);
    }

    /**
     * hasData is cleared only for the emptying variant. Example: hideData() calls collapse(true),
     * so hasGeoData() returns false until onDataResult gets a non-null result.
     */
    public void collapse(boolean empty) {
        animationQueue.add((empty ? slideAnimation.COLLAPSE_AND_EMPTY : slideAnimation.COLLAPSE));
        performAnimation();
        this.hasData = !empty;
    }

    public void full_expand()
    {
        animationQueue.add(slideAnimation.EXPAND);
        performAnimation();
    }

    public void expand()
    {
        if(!hidegisdata)
        {full_expand();}
    }

    /**
     * Hides the collapse handle while loading; a later expand or plain collapse animation shows it
     * again.
     */
    public void onDataRequest() {
        this.btn_collapse.setVisibility(View.GONE);
        geoTable.newRequest();
        parentFragment.showIndicator("Requesting Location Data...");
    }

    /**
     * Called for a null result: the panel is collapsed and emptied and the progress indicator is
     * hidden.
     */
    public void onDataException() {
        this.collapse(true);
        parentFragment.hideIndicator();
    }

    private boolean isExpanded()
    {
        return view_gis_data.getVisibility() == View.VISIBLE;
    }

    /**
     * Down arrow when the panel is open, up arrow when it is closed.
     */
    public void animationComplete(boolean expanded)
    {
        if(expanded)
        {btn_collapse_image.setImageResource(android.R.drawable.arrow_down_float);}
        else
        {btn_collapse_image.setImageResource(android.R.drawable.arrow_up_float);}
    }

    /**
     * Small state holder for the slide panel, starting as COLLAPSED. isAnimating is true only in
     * the EXPANDING and COLLAPSING states.
     */
    private class AnimationState
    {
        public static final int INACTIVE = 0;
        public static final int EXPANDED = 1;
        public static final int EXPANDING = 2;
        public static final int COLLAPSED = 3;
        public static final int COLLAPSING = 4;
        private int myState = COLLAPSED;
        public AnimationState() {}
        public void setState(int nState)
        {
            myState = nState;
        }
        public int getState()
        {
            return myState;
        }
        public boolean isAnimating()
        {
            return (myState == EXPANDING || myState == COLLAPSING);
        }

        public String toString()
        {
            String s = "INACTIVE";
            switch(myState)
            {
                case INACTIVE:  		// = 0;
                    s = "INACTIVE";
                    break;
                case EXPANDED:    		// = 1;
                    s = "EXPANDED";
                    break;
                case EXPANDING:  		// = 2;
                    s = "EXPANDING";
                    break;
                case COLLAPSED:  		// = 3;
                    s = "COLLAPSED";
                    break;
                case COLLAPSING:  	// = 4;
                    s = "COLLAPSING";
                    break;
            }
            return s;
        }
    }

    /**
     * A null result marks the panel as empty. The result is handed on to the GeoDataView child,
     * which fills the table.
     */
    public void onDataResult(JSONObject result) {
        hasData = result != null;
        this.parentFragment.hideIndicator();
        geoTable.onDataResult(result);
    }

    public void hideData() {
        collapse(true);
    }

    /**
     * Length of one slide, in milliseconds.
     */
    private static final int SLIDE_DURATION = 250;

    /**
     * When a request is still running, the previous task is cancelled first so that only the
     * newest location's request stays current.
     */
    public void fetchGeoData()
    {
        if (geo_data)
        {
            if (this.running && this.gisDataTask != null) this.gisDataTask.cancel(true);
            this.gisDataTask = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work: it clears the table and
                    // shows the loading indicator.
                    onDataRequest();
                    running = true;
                }

                @Override
                protected JSONObject doInBackground(Void... params) {
                    return fetchData();
                }

                private JSONObject fetchData() {

                    // The path is relative, with no "://", so the configured API base URL is put
                    // in front of it.
                    final String geo_url = "../../geoservice/task/identify/";
                    final String geo_attr = appSettings.gis_data_attr;

                    final StringBuilder builder;

                    if (geo_url.contains("://")) {
                        builder = new StringBuilder();
                    }
                    else {
                        builder = new StringBuilder(Config.instance(context).getApiUrl());
                    }

                    builder.append(geo_url);
                    // Example: latitude 40.5 and longitude -74.2 give
                    // "?latitude=40.5&longitude=-74.2&attributes=" followed by the encoded,
                    // comma-separated attribute list from the settings.
                    builder.append("?latitude=").append(URLEncoder.encode(String.valueOf(mLatitude)));
                    builder.append("&longitude=").append(URLEncoder.encode(String.valueOf(mLongitude)));
                    builder.append("&attributes=").append(URLEncoder.encode(geo_attr));

                    String dataUrl = builder.toString();

                    try {
                        // BasicResponseHandler returns the body as a string and throws for a
                        // status of 300 or above. That exception, and any JSON parse error, is
                        // caught below and ends in a null result.
                        JSONArray dataResponse = new JSONArray(ANDROID_HTTP_CLIENT.execute(new HttpGet(dataUrl), new BasicResponseHandler()));
                        if (dataResponse.length() > 0) {
                            JSONObject result = dataResponse.getJSONObject(0);
                            // If the first entry already holds the first requested attribute, that
                            // entry alone is the result.
                            if (result.has(geo_attr.split(",")[0]))
                            {
                                if (result != null) {
                                    return result;
                                }
                            }
                            else
                            {
                                // Merge the requested attributes from all returned entries
                                result = new JSONObject();
                                String[] splitGeo = geo_attr.split(",");
                                // Otherwise each entry adds any requested attribute it has, and a
                                // later entry overwrites the same key from an earlier one. If no
                                // entry has any of them, an empty object is returned, and that is
                                // treated as data rather than as a failure.
                                for (int i=0; i < dataResponse.length(); i++)
                                {
                                    JSONObject a_result = dataResponse.getJSONObject(i);
                                    for (int j=0; j < splitGeo.length; j++)
                                    {
                                        if (a_result.has(splitGeo[j]))
                                        {
                                            result.put(splitGeo[j], a_result.get(splitGeo[j]));
                                        }
                                    }
                                }

                                if (result != null) {
                                    return result;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An empty array or any failure gives null, which onPostExecute turns into
                    // onDataException.
                    return null;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // Only the current task clears the flag, so a cancelled old task cannot reset
                    // running while a newer one is in flight.
                    if (gisDataTask == this) running = false;
                }

                @Override
                protected void onCancelled(JSONObject result) {
                    super.onCancelled();
                    if (gisDataTask == this) running = false;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // Unlike the cancel callbacks, this clears running without checking that the
                    // task is still the current one.
                    running = false;
                    if (result != null)
                    {
                        onDataResult(result);
                    }
                    else
                    {
                        onDataException();
                    }
                }
            };
            this.gisDataTask.execute();
        }
    }

    /**
     * Keeps the bookmark status of the current location and handles the favorite button. db is
     * loaded in check(), so checkAddress returns -1 and getFavorite throws until check has run
     * once.
     */
    public class Favorites
    {
        private UserFavoritesDb db;
        private boolean bookmarked = false;
        private Integer bookmark_id = -1;
        private Context mContext;

        public Favorites()
        {
            // The activity, not the application context, is kept because AlertDialog needs an
            // activity context to show.
            mContext = UseMapControls.this.getActivity();
        }

        /**
         * Looks for a favorite first by coordinates and then by address, and treats any id above
         * -1 as a match. The star icon is updated to match.
         */
        public void check()
        {
            db = SessionManager.getInstance(mContext).GetUserFavoritesDb();
            this.bookmark_id = db.isFavorite(mLatitude, mLongitude);
            if (this.bookmark_id > -1)
            {
                this.bookmarked = true;
                updateButton(true);
            }
            else
            {
                // The address lookup is skipped for a null or empty address, so bookmark_id keeps
                // the -1 from the coordinate lookup.
                if(mAddress != null && !"".equals(mAddress))
                {
                    this.bookmark_id = db.isFavorite(mAddress);
                }
                if (this.bookmark_id > -1)
                {
                    this.bookmarked = true;
                    updateButton(true);
                }
                else
                {
                    this.bookmarked = false;
                    updateButton(false);
                }
            }
        }

        public int checkAddress(String address)
        {
            if(parentActivity.loggedIn() && address != null && db != null)
            {return db.isFavorite(address);}
            else
            {return -1;}
        }

        /**
         * Precondition: check() has already run, so db is set.
         */
        public LatLng getFavorite (long id)
        {
            return db.getLocation(id);
        }

        public void updateButton(Boolean status)
        {
            UseMapControls.this.updateFavoriteButton(status);
        }

        /**
         * A bookmarked point asks for confirmation before delete. Otherwise a name dialog opens: a
         * new name creates the favorite, and a name already in use asks before moving that
         * favorite to this location.
         */
        public void click()
        {
            if (bookmarked)
            {
                new AlertDialog.Builder(mContext).setTitle("Delete Favorite").setMessage("Are you sure you want to remove " + db.getTitle(bookmark_id) + " from your Favorites?").setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The star and the flag are reset directly here instead of calling
                                // check() again.
                                db.delete(bookmark_id);
                                updateButton(false);
                                bookmarked = false;
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
            else
            {
                final EditText input = new EditText(mContext);
                final AlertDialog dlg = new AlertDialog.Builder(mContext).setTitle("Add Favorite").setMessage("Please choose a name for this location:").setView(input).setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface _dialog, int whichButton) {
                                final Editable value = input.getText();
                                if (value != null && db != null)
                                {
                                    // findByTitle returns -1 for an unused name; in that case a
                                    // new favorite is created and check() then picks up its id.
                                    if (db.findByTitle(value.toString()) == -1)
                                    {
                                        db.createFavorite(value.toString(), mLatitude, mLongitude, mAddress);
                                        Report2GoApp.trackAction("ui_action", "Add Favorite", mAddress);
                                        check();
                                    }
                                    else
                                    {
                                        // The name is already in use; offer to overwrite it with the new location
                                        new AlertDialog.Builder(mContext).setTitle("Overwrite Favorite").setMessage("This name is taken.  Would you like to overwrite with the new location?").setPositiveButton("Yes",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // The existing favorite's id is looked up by title
                                                        // again and its location and address are replaced,
                                                        // keeping the name.
                                                        db.updateLocation(db.findByTitle(value.toString()), mLatitude, mLongitude, mAddress);
                                                        Report2GoApp.trackAction("ui_action", "Add Favorite", mAddress);
                                                        check();
                                                        // Dismisses the name dialog as well, once the
                                                        // overwrite is confirmed.
                                                        _dialog.dismiss();
                                                    }
                                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                                    }
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

                // The keyboard is requested only once the dialog is showing, because the input
                // needs focus in a visible window.
                dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        input.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input,0);
                    }
                });

                // -- bind done button
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The Done key or a hardware Enter key press clicks Ok. Every editor action is reported as
                        // handled.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            // The button is null until the dialog has been shown, hence the check.
                            Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (okButton != null) okButton.performClick();
                        }
                        // Returning true stops the editor from running its own default action.
                        return true;
                    }
                });

                dlg.show();
            }
        }
    }

    /**
     * Slides the GIS panel open or shut by animating its layout height between 0 and a target
     * height. It is also its own listener, and its callbacks drive the state and the queue.
     */
    public class slideAnimation extends Animation implements Animation.AnimationListener
    {
        public static final int EXPAND = 0;
        public static final int COLLAPSE = 1;
        public static final int COLLAPSE_AND_EMPTY = 2;

        private View mView;
        private ViewGroup.LayoutParams mLayoutParams;
        private int mEndHeight;
        private int mType;

        public slideAnimation(View v, int duration, int type)
        {
            setDuration(duration);
            this.mView = v;
            mView.setVisibility(View.VISIBLE);
            mLayoutParams = mView.getLayoutParams();
            if(mType == EXPAND)
            {
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                v.invalidate();
            }
            // The target height is the larger of the measured and cached heights, and the cache
            // grows to match. Example: cached 180 and measured 200 give a target of 200, and 200
            // is then cached.
            mEndHeight = Math.max(getHeight(),height);
            height = Math.max(mEndHeight, height);
            mType = type;
            if(mType == EXPAND)
            {
                // EXPAND starts from zero height; both collapse types start from natural wrap
                // height.
                mLayoutParams.height = 0;
                btn_collapse_image.setImageResource(android.R.drawable.arrow_down_float);
            }
            else
            {
                btn_collapse_image.setImageResource(android.R.drawable.arrow_up_float);
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // The emptying collapse also hides the collapse handle, since there is no data to
            // reopen.
            if(mType != COLLAPSE_AND_EMPTY) {
                btn_collapse.setVisibility(View.VISIBLE);
            } else {
                btn_collapse.setVisibility(View.GONE);
            }
            v.forceLayout();
        }

        /**
         * The view's own height counts only when it is visible and positive; otherwise the cached
         * panel height is used.
         */
        public int getHeight()
        {
            if(mView.getHeight() > 0 && mView.getVisibility() == View.VISIBLE)
            {
                return mView.getHeight();
            }
            else
            {
                return height;
            }
        }

        public void setHeight(int height)
        {
            mEndHeight = height;
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            // Catches a zero target, for example when nothing had been measured at creation, and
            // measures again on each frame until a height is found.
            if (mEndHeight <= 0) {
                mEndHeight =  getHeight();
            }
            // Example: with a target of 200 at interpolatedTime 0.25, expanding sets 50 pixels and
            // collapsing sets 150.
            if (interpolatedTime < 1.0f) {
                if(mType == EXPAND)
                {mLayoutParams.height = (int) (mEndHeight * interpolatedTime);}
                else
                {mLayoutParams.height = (int) (mEndHeight * (1 - interpolatedTime));}
                mView.requestLayout();
            }
            else {
                // At the end, an expanded panel goes back to wrap content so later content can
                // resize it. A collapsed one is set to 0 and GONE.
                if(mType == EXPAND)
                {
                    mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;}
                else
                {
                    mLayoutParams.height = 0;
                    mView.setVisibility(View.GONE);
                }
                mView.requestLayout();
            }
            // Requests layout on the whole control view too, so the views around the panel follow
            // its height.
            view.requestLayout();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The state is updated before performAnimation below; otherwise isAnimating would
            // still be true and the queue would stall.
            animationState.setState((mType == EXPAND ? AnimationState.EXPANDED : AnimationState.COLLAPSED));
            // The table is cleared only if nothing else is queued, so an expand queued in the
            // meantime is not shown empty.
            if (mType == COLLAPSE_AND_EMPTY && animationQueue.isEmpty()) {
                mView.setVisibility(View.GONE);
                mView.forceLayout();
                geoTable.clearData();
            }
            animationComplete((mType == EXPAND));
            performAnimation();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {
            // Marks the state as animating, which blocks collapse clicks and queue processing
            // until onAnimationEnd.
            animationState.setState((mType == EXPAND ? AnimationState.EXPANDING : AnimationState.COLLAPSING));
            mView.setVisibility(View.VISIBLE);
            mView.forceLayout();
            if(firstTry == true)
            {
                if(height > 0)
                {
                    firstTry = false;
                }
            }}
    }

}
