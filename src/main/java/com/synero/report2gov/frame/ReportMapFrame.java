/*
 * Shows a map where the user picks a location for a report, by device location, long-press, marker
 * drag, address search or a saved favorite, and then hands that location to an issue-type screen.
 * Every path sets mLatitude, mLongitude and address. Most paths then post UPDATE_LOCATION to
 * updateHandler. An empty address makes the handler drop a placeholder pin and start a background
 * address lookup, whose receiver calls setAddress; setAddress runs locationUpdate to move the
 * camera, place a draggable pin and fill the control fragment. Searches run through a geopoint
 * service whose receiver calls searchComplete. onCreate copies the arguments into fields before
 * onCreateView builds the view, map, controls and optional Firebase layer, and lifecycle methods
 * share flags such as loadingLocation, cancelLocUpdate and resetFirebase.
 */
package com.synero.report2gov.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.control.IssueTypesSubActivity;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.ReportMapSettings;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.FetchAddressIntentService;
import com.synero.report2gov.utils.FetchGeoPointIntentService;
import com.synero.report2gov.utils.FireBaseUtils;
import com.synero.report2gov.view.UseMapControls;

import java.math.BigDecimal;
import java.util.List;

/**
 * The map-click, drag-progress and GoogleApiClient callbacks have empty bodies; the work happens
 * in onMapReady, the long-press, marker-click, drag-start and drag-end callbacks.
 */
public class ReportMapFrame extends MainFrameFragment
        implements
        GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Log tag used by the lifecycle and location logging.
     */
    private final String TAG = "UseMapActivity";

    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";

    /**
     * Request code that onActivityResult matches for a favorite pick; RESULT_OK carries
     * coordinates and address, and result code 1 shows the add-favorite hint.
     */
    protected static final int FAVORITE_SELECT = 23;
    private static final int MAP_TYPE_HYBRID = 1;
    private static final int MAP_TYPE_SATELLITE = 2;
    private static final int MAP_TYPE_TERRAIN = 3;
    private static final int MAP_TYPE_NORMAL = 0;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Keys for the arguments bundle; onCreate reads them to seed the frame, and setBundle re-reads
     * a subset when new arguments reach an existing frame.
     */
    public static final String BUNDLE_TITLE = "FrameTitle";
    public static final String BUNDLE_LATITUDE = "FrameLatitude";
    public static final String BUNDLE_LONGITUDE = "FrameLongitude";
    public static final String BUNDLE_USE_FIREBASE = "UseFirebase";
    public static final String BUNDLE_SEARCH_QUERY = "SearchQuery";
    public static final String BUNDLE_REQUEST_FILTER = "RequestFilter";
    public static final String BUNDLE_CUSTOM_LABEL = "CustomLabel";
    public static final String BUNDLE_ADDRESS = "FrameAddress";
    public static final String BUNDLE_FAVORITE_ID = "FavoriteID";
    public static final String BUNDLE_MAP_TYPE = "MapType";
    public static final String BUNDLE_HIDEGISDATA = "hidegisdata";

    /**
     * Keys under which onSaveInstanceState stores the coordinates; onCreateView reads them back,
     * overriding coordinates taken from the arguments.
     */
    private final String STATE_LON = "state_lon";
    private final String STATE_LAT = "state_lat";

    /**
     * Application context, assigned in onCreateView; used for settings, toasts and the analytics
     * tracker.
     */
    Context context;

    private FireBaseUtils fireBaseUtil;

    /**
     * Per-user map preferences (map type and the Firebase switch), rebuilt whenever the login
     * state changes.
     */
    private ReportMapSettings mapSettings;

    /**
     * Null until onMapReady runs, and set to null again when onDestroyView removes the map
     * fragment.
     */
    private GoogleMap googleMap;
    /**
     * Direction of the last vertical shift made by updateMapCenter; true after a positive pixel
     * shift.
     */
    private boolean movedUp;
    /**
     * Set once initFireBase has built fireBaseUtil, so toggling can reconnect instead of building
     * again.
     */
    private boolean fireBaseInitialized;
    /**
     * Control fragment for location details, favorites and request buttons, found by id in the
     * activity's fragment manager in initRefs.
     */
    private UseMapControls mapControlFragment;

    /**
     * The single pin for the chosen location; every update removes it before adding a new one.
     */
    private Marker locationMarker;

    private Dialog settingsDialog;

    /**
     * Loading banner toggled by showIndicator and hideIndicator.
     */
    private LinearLayout indicator;
    private TextView indicatorMessage;
    /**
     * Submit button shown only when a custom label was passed in the arguments.
     */
    private Button customButton;

    /**
     * 0.0 in both coordinates means no location is chosen; the update paths check that both are
     * non-zero before moving the camera.
     */
    private Double mLongitude = 0.0;
    private Double mLatitude = 0.0;
    /**
     * Empty means the address is not yet resolved, which makes UPDATE_LOCATION start an address
     * lookup; onCreate sets it to a marker value when a search query was passed.
     */
    private String address = "";
    /**
     * Query text held while a search runs; searchComplete copies it into address and then clears
     * it.
     */
    private String searchingAddress;
    private Menu _menu;
    /**
     * Guards searchForLocation against starting a second search; cleared once the UI-thread
     * runnable has started the lookup.
     */
    private boolean isSearchingForLocation;
    /**
     * Delay from the app settings, passed to the Firebase layer.
     */
    private long firebase_delay;

    private AppSettings appSettings;

    private String userId;

    /**
     * Map fragment looked up in onDestroyView so it can be removed.
     */
    private Fragment mapFragment;

    /**
     * Set when onDestroyView removed the map fragment; onResume then calls initializeMap again.
     */
    private boolean viewDestroyed = false;
    /**
     * Current map type, loaded from the saved settings and changed by the settings spinner.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Map type override from the arguments; -1 means none, so onMapReady applies the saved type.
     */
    private int nMapType = -1;

    /**
     * Geocoder results read by the UPDATE_ADDRESS branch, which takes the first entry.
     */
    protected List<Address> results;
    /**
     * True while the placeholder animation for an unresolved address runs; locationUpdate skips
     * pushing the location into the controls while it is set, and then clears it.
     */
    private boolean requestingData = false;
    /**
     * True while a camera animation started by this frame runs; the animation's onFinish resets
     * it.
     */
    private boolean mapAnimating = false;
    /**
     * Pending vertical shift in pixels; recenterMap applies it once after a camera animation
     * finishes and resets it to 0.
     */
    private int pixelOffset = 0;

    private View view;

    /**
     * True when the arguments switched Firebase on although the user's setting had it off; onPause
     * turns the setting off again and onResume turns it back on, so the forced state lasts only
     * while the frame is in the foreground.
     */
    private boolean resetFirebase = false;

    /**
     * Whether the Firebase layer should be connected; onCreateView recomputes it from the saved
     * setting and from whether the app settings provide Firebase.
     */
    private boolean useFirebase;
    private AddressResultReceiver addressResultReceiver;
    private GeoPointResultReceiver geopointResultReceiver;
    /**
     * Filter passed to the controls and, with the location, to the issue screen; -1 when none was
     * given.
     */
    private long requestFilter = -1;
    private String customLabel = null;
    private boolean hidegisdata = false;
    /**
     * Set when a new location is chosen while a device-location request is pending, so the pending
     * result does not overwrite it; the success callback clears it.
     */
    private boolean cancelLocUpdate = false;
    /**
     * True from updateLocation until the fused provider's success callback runs.
     */
    private boolean loadingLocation = false;
    /**
     * Obtained anew on each updateLocation call.
     */
    private FusedLocationProviderClient fusedLocationClient = null;

    /**
     * Time of the last location change in milliseconds, truncated to int; onMapLongClick compares
     * against it to throttle long-presses.
     */
    private int lastLocationUpdate = 0;
    /**
     * Minimum gap in milliseconds between long-press location changes; the toast shows it in whole
     * seconds, 2000 / 1000 = 2.
     */
    private int MIN_DURATION = 2000;
    /**
     * True between drag start and drag end; auto-locate and search refuse to run while it is set.
     */
    private boolean isDraggingMarker = false;



    /**
     * Sets the frame id and menu resource fields inherited from MainFrameFragment.
     */
    public ReportMapFrame()
    {
        frameId = REPORT_MAP_FRAME_ID;
        this.menuId = R.menu.report_map_actions;
    }


    /**
     * Builds the root layout, loads the user's settings and initialises the map, controls and
     * dialogs, then places the first location. Known coordinates or a known address post
     * UPDATE_LOCATION. The search marker value starts searchForLocation with the pending query.
     * With nothing known it falls back to updateLocation for the device location. It relies on
     * onCreate having copied the arguments into the fields first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = new ReportMapLayout(parentActivity, null);

        this.view = rootView;
        this.context = Report2GoApp.getAppContext();
        SessionManager sessionManager = SessionManager.getInstance(this.context);

        userId = sessionManager.getUserId();
        // An empty user id becomes "noUser", the same id loginStateChanged uses after logout.
        userId = "".equals(userId) ? "noUser" : userId;

        appSettings = sessionManager.GetAppSettings();

        this.mapSettings = new ReportMapSettings(this.context, userId);

        // useFirebase here still holds the argument flag set in onCreate; if that flag forces
        // Firebase on against the saved setting, resetFirebase records this so onPause can undo
        // the change.
        if (useFirebase)
        {
            if (!this.mapSettings.getFirebaseEnabled())
                resetFirebase = true;

            mapSettings.setFirebaseEnabled(true);
        }

        this.mapType = this.mapSettings.getMapType();
        // Recomputed after the forced enable above, so it is true only when the setting is on and
        // the app settings provide Firebase.
        this.useFirebase = this.mapSettings.getFirebaseEnabled() && appSettings.firebaseProvided();

        // Order matters: initRefs needs the view and may start Firebase, and initDialogs binds the
        // dialog using mapType and useFirebase; any exception is only printed and skips the
        // remaining steps.
        try {
            this.initializeMap();
            this.initRefs();
            this.initDialogs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a recreation, saved coordinates replace the argument coordinates, but only when
        // both keys are present.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey(STATE_LAT)
                    && savedInstanceState.containsKey(STATE_LON))
            {

                this.mLatitude = savedInstanceState.getDouble(STATE_LAT);
                this.mLongitude = savedInstanceState.getDouble(STATE_LON);

            }
        // The marker value in address means onCreate received a search query, which is geocoded
        // instead of displayed.
        if ((this.mLatitude != 0 && this.mLongitude != 0) || (this.address != null && !"".equals(this.address))) {
            if (!this.address.equals("__search>>")) {
                Message msg = Message.obtain();
                msg.what = UPDATE_LOCATION;
                updateHandler.sendMessage(msg);
            } else {
                searchForLocation(searchingAddress);
            }
        } else updateLocation();

        UserProfile profile = sessionManager.getUserProfile();

        boolean verified = profile.isVerified();
        if (profile.getUserLogin().length() > 0 && !verified) {

        }

        Report2GoApp.trackScreen("Map Screen");
        Report2GoApp.trackAction("ui_action", "Load Map Screen", "loaded");
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Copies the arguments into fields before super.onCreate, and onCreateView later acts on them.
     * Example: BUNDLE_MAP_TYPE "Satellite" lowercases to "satellite" and sets nMapType to
     * MAP_TYPE_SATELLITE for onMapReady to apply.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            setTitle(bundle.getString(BUNDLE_TITLE, "Choose a Location"));
            this.mLatitude = bundle.getDouble(BUNDLE_LATITUDE, 0.0);
            this.mLongitude = bundle.getDouble(BUNDLE_LONGITUDE, 0.0);
            this.address = bundle.getString(BUNDLE_ADDRESS, "");
            this.requestFilter = bundle.getLong(BUNDLE_REQUEST_FILTER, -1);
            this.customLabel = bundle.getString(BUNDLE_CUSTOM_LABEL, null);
            this.hidegisdata = bundle.getBoolean(BUNDLE_HIDEGISDATA, false);

            String mType = bundle.getString(BUNDLE_MAP_TYPE, "");

            if (mType.length() > 0) {
                boolean validType = true;

                // An unknown name leaves nMapType at -1, so onMapReady falls back to the saved map
                // type.
                if (mType.toLowerCase().equals("street")) {
                    nMapType = GoogleMap.MAP_TYPE_NORMAL;
                } else if (mType.toLowerCase().equals("hybrid")) {
                    nMapType = GoogleMap.MAP_TYPE_HYBRID;
                } else if (mType.toLowerCase().equals("satellite")) {
                    nMapType = GoogleMap.MAP_TYPE_SATELLITE;
                } else if (mType.toLowerCase().equals("terrain")) {
                    nMapType = GoogleMap.MAP_TYPE_TERRAIN;
                } else {
                    validType = false;
                }

                if (validType)
                    if (googleMap != null) {
                        googleMap.setMapType(nMapType);
                    }
            }

            appSettings = SessionManager.getInstance(context).GetAppSettings();

            // Firebase is requested only if the app settings also provide it; otherwise the flag
            // keeps its value.
            if (bundle.getBoolean(BUNDLE_USE_FIREBASE))
                if (appSettings.firebaseProvided())
                    this.useFirebase = true;

            // A search query replaces any passed address with the marker value and keeps the query
            // for onCreateView.
            String query = bundle.getString(BUNDLE_SEARCH_QUERY, null);
            if (query != null)
            {
                this.address = "__search>>";
                this.searchingAddress = query;
            }
        } else setTitle("Choose a Location");

        // Each receiver is given a Handler made on this thread, so service results are delivered
        // through this thread's looper.
        addressResultReceiver = new AddressResultReceiver(new Handler());
        geopointResultReceiver = new GeoPointResultReceiver(new Handler());


        super.onCreate(savedInstanceState);
    }

    @Override
    public void setBundle(Bundle bundle) {
        if (bundle != null)
        {
            String title = bundle.getString(BUNDLE_TITLE, null);
            if (title != null)
                this.setTitle(title);

            this.mLatitude = bundle.getDouble(BUNDLE_LATITUDE, 0.0);
            this.mLongitude = bundle.getDouble(BUNDLE_LONGITUDE, 0.0);
            this.address = bundle.getString(BUNDLE_ADDRESS, "");
            this.requestFilter = bundle.getLong(BUNDLE_REQUEST_FILTER, this.requestFilter);
            this.customLabel = bundle.getString(BUNDLE_CUSTOM_LABEL, this.customLabel);
            this.hidegisdata = bundle.getBoolean(BUNDLE_HIDEGISDATA, this.hidegisdata);

            if ((this.mLatitude != 0 && this.mLongitude != 0) || (this.address != null && !"".equals(this.address)))
            {
                if (loadingLocation) {
                    cancelLocUpdate = true;
                }

                Message msg = Message.obtain();
                msg.what = UPDATE_LOCATION;
                updateHandler.sendMessage(msg);
            }

            // This only switches Firebase on; a bundle without the flag leaves the current state
            // alone.
            if (bundle.getBoolean(BUNDLE_USE_FIREBASE))
                if (!this.useFirebase)
                    toggleFirebase();

            // Weight sum 5 leaves room for the custom button in the control row; 4 is used when
            // the button is hidden.
            if (this.customLabel != null)
            {
                LinearLayout controller = (LinearLayout) view.findViewById(R.id.map_controller);
                controller.setWeightSum(5);
            } else
            {
                LinearLayout controller = (LinearLayout) view.findViewById(R.id.map_controller);
                controller.setWeightSum(4);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.report_map_actions, menu);
        parentActivity.setupSearch(menu);

        super.onCreateOptionsMenu(menu, inflater);

        _menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        _menu = menu;
    }

    @Override
    public void loginStateChanged(boolean loggedIn)
    {
        boolean _useFirebase = false;

        if (!loggedIn)
        {
            this.mapSettings = new ReportMapSettings(parentActivity, "noUser");
            this.mapControlFragment.updateFavoriteButton(false);
        }
        else
        {
            this.userId = SessionManager.getInstance(this.parentActivity).getUserId();
            this.userId = "".equals(userId) ? "noUser" : userId;

            this.mapSettings = new ReportMapSettings(this.context, userId);
            this.mapControlFragment.favManager.check();
        }

        this.mapType = this.mapSettings.getMapType();

        if (mapSettings.getFirebaseEnabled() && appSettings.firebaseProvided())
            _useFirebase = true;

        if (googleMap != null)
            googleMap.setMapType(this.mapType);

        if (_useFirebase)
        {
            if (fireBaseInitialized == false) {
                useFirebase = true;

                initFireBase();
            }
            else
                if (!useFirebase)
                    toggleFirebase();
        }
        bindSettingsDialog();
    }


    /**
     * Requests the map asynchronously from the map fragment in the activity's fragment manager;
     * googleMap stays null until onMapReady runs. Any exception, such as the fragment not being
     * found, shows a toast if the map is still missing.
     */
    private void initializeMap() {
        if (googleMap == null) {

            try {
                SupportMapFragment maps = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map));

                maps.getMapAsync(this);
            } catch (Exception e) {
                if (googleMap == null)
                    Toast.makeText(context, "Sorry! unable to create maps",
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initRefs()
    {
        this.firebase_delay = appSettings.firebase_opacity_delay;

        indicator = (LinearLayout) view.findViewById(R.id.indicator);
        indicatorMessage = (TextView) view.findViewById(R.id.indicator_text);
        customButton = (Button) view.findViewById(R.id.btn_custom_submit);

        mapControlFragment = (UseMapControls) parentActivity.getSupportFragmentManager().findFragmentById(R.id.map_controls);
        mapControlFragment.setParentFragment(this);
        mapControlFragment.setFilter(requestFilter);
        if (this.customLabel != null)
        {
            customButton.setText(this.customLabel);
            customButton.setVisibility(View.VISIBLE);
            mapControlFragment.hideRequestButton();
        }
        if (this.customLabel != null)
        {
            LinearLayout controller = (LinearLayout) view.findViewById(R.id.map_controller);
            controller.setWeightSum(5);
        } else
        {
            LinearLayout controller = (LinearLayout) view.findViewById(R.id.map_controller);
            controller.setWeightSum(4);
        }

        disableButtons();

        if (this.useFirebase)
            initFireBase();

        // Logged-in users go straight to the issue-type screen, with the location attached only
        // once an address is known. Other users get the login dialog, which is given the same
        // values and the issue-type screen's id.
        View.OnClickListener submitRequest = new View.OnClickListener() {
            public void onClick(View v) {
                if (parentActivity.loggedIn())
                {
                    Intent intent = new Intent(parentActivity, IssueTypesSubActivity.class);
                    if (!(address == null || address.equals(""))) {
                        intent.putExtra("Address", address);
                        intent.putExtra("Latitude", mLatitude);
                        intent.putExtra("Longitude", mLongitude);
                        intent.putExtra("RequestFilter", requestFilter);
                    }

                    startActivity(intent);
                }
                else
                {
                    Bundle mapBundle = new Bundle();

                    mapBundle.putDouble("Longitude", mLongitude);
                    mapBundle.putDouble("Latitude", mLatitude);
                    mapBundle.putString("Address", address);
                    mapBundle.putLong("RequestFilter", requestFilter);

                    parentActivity.callLoginDialog(IssueTypesSubActivity.ISSUE_TYPES_SUB_ID, mapBundle);
                }
            }
        };

        customButton.setOnClickListener(submitRequest);
    }

    private void initDialogs()
    {
        settingsDialog = new Dialog(parentActivity);
        settingsDialog.setTitle("Map Settings");
        settingsDialog.setContentView(R.layout.dialog_map_settings);
        settingsDialog.setCancelable(true);

        bindSettingsDialog();
    }

    /**
     * Builds fireBaseUtil from the Firebase parameters in the app settings. this.googleMap may
     * still be null at this point, which is why onMapReady hands the map over later. The opacity
     * callback turns a millisecond timestamp string into an age in seconds and maps it to an
     * opacity: under 10 s gives 1.0, under 109 s gives (120 - age) / 120, for example 60 s gives
     * 0.5 and 108 s gives 0.1, and anything older gives 0.1.
     */
    private void initFireBase()
    {
        FireBaseUtils.FireBaseTasks changeOpacity = new FireBaseUtils.FireBaseTasks()
        {
            public float onOpacityCheck(String value) {
                float result = 0.1f;

                // BigDecimal accepts decimal or exponent notation, and longValue drops any
                // fraction.
                long ts = new BigDecimal(value).longValue();
                long cts = java.lang.System.currentTimeMillis() / 1000;

                long date = ts / 1000;

                if ((cts - date) < 10) {
                    result = 1.0f;
                } else if ((cts - date) < 109) {
                    float toSecs = (float) (cts - date);

                    result = (120 - toSecs) / 120;
                }

                return result;
            }
        };

        FireBaseUtils.FireBaseSettings settings = new FireBaseUtils.FireBaseSettings();

        settings.url = this.appSettings.firebase_url;
        settings.parent = this.appSettings.firebase_parent_obj;
        settings.label = this.appSettings.firebase_param_label;
        settings.lat = this.appSettings.firebase_param_lat;
        settings.lon = this.appSettings.firebase_param_lon;
        settings.opacity = this.appSettings.firebase_param_opacity;
        settings.delay = this.firebase_delay;

        this.fireBaseUtil = new FireBaseUtils(this.context, this.googleMap, settings, changeOpacity);
        this.fireBaseInitialized = true;
    }

    /**
     * Message codes for updateHandler; most location changes end by posting UPDATE_LOCATION.
     */
    protected static final int UPDATE_ERROR = 0, UPDATE_LOCATION = 1, UPDATE_ADDRESS = 2;
    /**
     * Runs on the looper of the thread that created the frame. UPDATE_ERROR shows a toast.
     * UPDATE_ADDRESS takes the first geocoder result and posts UPDATE_LOCATION again.
     * UPDATE_LOCATION starts an address lookup or, when an address is known, calls locationUpdate
     * directly.
     */
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_ERROR:
                    Toast
                            .makeText(parentActivity,
                                    getResources().getString(R.string.nolocationfound),
                                    Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_ADDRESS:
                    // Assumes results holds at least one address.
                    Address thisAddress = results.get(0);

                    mLongitude = thisAddress.getLongitude();
                    mLatitude = thisAddress.getLatitude();

                    Message newMsg = Message.obtain();
                    newMsg.what = UPDATE_LOCATION;

                    updateHandler.sendMessage(newMsg);
                    break;
                case UPDATE_LOCATION:
                    // Empty address: a non-draggable placeholder pin is shown and the address is
                    // resolved in the background; the receiver's setAddress then calls
                    // locationUpdate, which replaces the pin with a draggable one. A null address
                    // goes straight to locationUpdate.
                    if (address != null && address.equals(""))
                    {
                        if (locationMarker != null)
                            if (locationMarker.isVisible())
                                locationMarker.remove();

                        if (googleMap != null && googleMap.getCameraPosition() != null) {
                            // A locationUpdate that arrives before this animation finishes skips
                            // the control update; the animation's onFinish clears the flag.
                            requestingData = true;

                            // Zooms in to at least 14 but keeps any closer zoom the user already
                            // has; for example 16 stays 16 and 10 becomes 14.
                            float zoomLevel = 14;

                            if (googleMap.getCameraPosition().zoom >= 14)
                                zoomLevel = googleMap.getCameraPosition().zoom;

                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(mLatitude, mLongitude))
                                    .zoom(zoomLevel)
                                    .build();

                            mapControlFragment.setLocation(mLongitude, mLatitude);
                            mapAnimating = true;
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                                    new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            enableButtons();
                                            mapAnimating = false;
                                            recenterMap();
                                            requestingData = false;
                                        }
                                        @Override
                                        public void onCancel() {
                                        }
                                    }
                            );

                            MarkerOptions marker = new MarkerOptions().position(new LatLng(mLatitude, mLongitude))
                                    .title("Issue Location")
                                    .snippet("Finding Address...").draggable(false);

                            locationMarker = googleMap.addMarker(marker);
                            locationMarker.showInfoWindow();
                        }

                        // The lookup service takes a Location, so the chosen coordinates are
                        // wrapped in one with a fixed provider name.
                        mLastLocation = new Location("manually_set");
                        mLastLocation.setLatitude(mLatitude);
                        mLastLocation.setLongitude(mLongitude);

                        startAddressIntentService(mLastLocation);
                    }
                    else {
                        locationUpdate();
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Moves the camera to the current coordinates, refreshes the control fragment and replaces the
     * pin with a draggable one whose snippet is the address. If the controls already show exactly
     * these coordinates and hold geo data, only their address is updated instead of a full
     * setLocation. The camera and pin stay put while either coordinate is 0, and nothing happens
     * before the map is ready.
     */
    public void locationUpdate() {
        if (googleMap != null && googleMap.getCameraPosition() != null) {
            float zoomLevel = 14;

            if (googleMap.getCameraPosition().zoom >= 14)
                zoomLevel = googleMap.getCameraPosition().zoom;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mLatitude, mLongitude))
                    .zoom(zoomLevel)
                    .build();

            mapControlFragment.setHideGISData(hidegisdata);

            // Skipped while the placeholder animation is pending; the flag is cleared right after
            // in either case.
            if (!requestingData) {
                if (mapControlFragment.getLocation().latitude == mLatitude
                        && mapControlFragment.getLocation().longitude == mLongitude) {
                    if (mapControlFragment.hasGeoData()) {
                        mapControlFragment.setAddress(address);
                        mapControlFragment.setHideGISData(hidegisdata);

                    } else {
                        mapControlFragment.setLocation(mLongitude, mLatitude, address);
                        mapControlFragment.setHideGISData(hidegisdata);
                    }
                } else {
                    mapControlFragment.setLocation(mLongitude, mLatitude, address);
                    mapControlFragment.setHideGISData(hidegisdata);
                }
            }

            requestingData = false;
            mapAnimating = true;

            // The camera and pin are left alone when no location is chosen, for example after
            // clearLocation.
            if (mLatitude != 0 && mLongitude != 0) {

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                enableButtons();
                                mapAnimating = false;
                                recenterMap();
                                hideIndicator();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });

                if (locationMarker != null)
                    if (locationMarker.isVisible())
                        locationMarker.remove();

                MarkerOptions marker = new MarkerOptions().position(new LatLng(mLatitude, mLongitude))
                        .title("Issue Location")
                        .snippet(address)
                        .draggable(true);

                locationMarker = googleMap.addMarker(marker);
                locationMarker.showInfoWindow();

                enableButtons();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ((mLatitude != null) && (mLongitude != null)) {
            outState.putDouble(STATE_LAT, mLatitude);
            outState.putDouble(STATE_LON, mLongitude);
        }
    }

    @Override
    public void onPause() {

        Log.wtf(TAG, "onPause");

        if (useFirebase)
            fireBaseUtil.disconnect();

        if (this.resetFirebase) {
            this.mapSettings.setFirebaseEnabled(false);
            this.useFirebase = false;
        }

        super.onPause();

        hideIndicator();
    }

    @Override
    public void onResume() {

        Log.wtf(TAG, "onResume");

        super.onResume();

        if (viewDestroyed) {
            initializeMap();
            viewDestroyed = false;
        }

        if (resetFirebase) {
            this.mapSettings.setFirebaseEnabled(true);
            this.useFirebase = true;
        }

        if (useFirebase)
            fireBaseUtil.reconnect();

        // Either known coordinates or a known address are enough to post an update.
        if ((mLatitude != 0 && mLongitude != 0) || !address.equals("")) {
            Message msg = Message.obtain();
            msg.what = UPDATE_LOCATION;
            updateHandler.sendMessage(msg);
        }

        setTitle(getTitle());

        mapControlFragment.checkSession();

        getActivity().invalidateOptionsMenu();

        parentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {

        if (useFirebase)
        {
            fireBaseUtil.disconnect();
            fireBaseUtil.clearAll();
            fireBaseUtil = null;
        }

        parentActivity.destroySearch();

        System.gc();

        super.onDestroy();

        Tracker t = ((Report2GoApp) context).getTracker(
                Report2GoApp.TrackerName.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                .setAction("Canceled Map").setLabel("Canceled Map").build());
    }

    @Override
    public void onDestroyView()
    {
        if (!parentActivity.isFinishing()) {
            FragmentManager fm = parentActivity.getSupportFragmentManager();

            mapFragment = fm.findFragmentById(R.id.map);
            Fragment controlFragment = parentActivity.getSupportFragmentManager().findFragmentById(R.id.map_controls);

            if (mapFragment != null)
            {
                fm.beginTransaction().remove(mapFragment).commitAllowingStateLoss();

                googleMap = null;
            }
            if (controlFragment != null)
            {
                fm.beginTransaction().remove(controlFragment).commitAllowingStateLoss();
            }
            viewDestroyed = true;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int myChoice = menuItem.getItemId();

        // noinspection SimplifiableIfStatement
        if (myChoice == R.id.action_locate) {
            if (isDraggingMarker) {
                Toast.makeText(getContext(), "Please drop the pin before using auto-locate", Toast.LENGTH_SHORT).show();
            }
            else {
                updateLocation();
            }
        }
        else if (myChoice == R.id.action_clear)
        {
            clearLocation();
        }

        else if (myChoice == R.id.action_search) {
            if (isDraggingMarker) {
                Toast.makeText(getContext(), "Please drop the pin before using search", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Location built from the chosen coordinates for the address lookup in updateHandler.
     */
    protected Location mLastLocation;

    /**
     * Refreshes the settings dialog. The spinner shows the current mapType and writes any
     * selection back to the map and the saved settings. The Firebase row appears only when the app
     * settings provide Firebase. Runs again after login changes so the dialog reflects the new
     * settings.
     */
    private void bindSettingsDialog() {
        Button ok = (Button) settingsDialog.findViewById(R.id.btn_settings_ok);

        TableRow firebaseRow = (TableRow) settingsDialog.findViewById(R.id.firebase_toggle_row);
        ImageView firebaseToggle = (ImageView) settingsDialog.findViewById(R.id.firebase_toggle);


        Spinner mapTypeSelect = (Spinner) settingsDialog.findViewById(R.id.map_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(parentActivity,
                R.array.map_types, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSelect.setAdapter(adapter);

        // Spinner order: street, hybrid, satellite, terrain
        int selection = 0;
        // Converts the map type to a spinner position; for example MAP_TYPE_TERRAIN selects
        // position 3, and unknown types fall back to street at 0.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                selection = 2;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                selection = 3;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                selection = 1;
                break;
            default:
                selection = 0;
                break;
        }

        mapTypeSelect.setSelection(selection);

        mapTypeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The mapType comparison avoids redundant setMapType calls, but the setting is
                // written on every selection.
                switch (position) {
                    case 0:
                        if (mapType != GoogleMap.MAP_TYPE_NORMAL) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                        }
                        mapSettings.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        if (mapType != GoogleMap.MAP_TYPE_HYBRID) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            mapType = GoogleMap.MAP_TYPE_HYBRID;
                        }
                        mapSettings.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case 2:
                        if (mapType != GoogleMap.MAP_TYPE_SATELLITE) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            mapType = GoogleMap.MAP_TYPE_SATELLITE;
                        }
                        mapSettings.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 3:
                        if (mapType != GoogleMap.MAP_TYPE_TERRAIN) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            mapType = GoogleMap.MAP_TYPE_TERRAIN;
                        }
                        mapSettings.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (appSettings.firebaseProvided())
        {
            firebaseRow.setVisibility(View.VISIBLE);

            if (useFirebase)
                firebaseToggle.setImageResource(R.drawable.firebase_toggle_on);
        }

        // The new state returned by toggleFirebase is stored as the user's setting.
        firebaseToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mapSettings.setFirebaseEnabled(toggleFirebase());
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog.dismiss();
            }
        });
    }

    /**
     * Updates the dialog's toggle icon on the UI thread, looking the icon up in the dialog each
     * time.
     */
    private void changeFirebaseToggle(final boolean on)
    {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView firebaseToggle = (ImageView) settingsDialog.findViewById(R.id.firebase_toggle);

                if (on)
                    firebaseToggle.setImageResource(R.drawable.firebase_toggle_on);
                else
                    firebaseToggle.setImageResource(R.drawable.firebase_toggle_off);

                firebaseToggle.invalidate();
            }
        });
    }

    public void showSettings()
    {
        settingsDialog.show();
    }

    public void showIndicator()
    {
        showIndicator(null);
    }

    /**
     * Posted to the UI thread so that callers on other threads can use it; a null message shows
     * "Loading...".
     */
    public void showIndicator(final String message)
    {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String s = (message != null) ? message : "Loading...";
                indicatorMessage.setText(s);
                indicator.setVisibility(View.VISIBLE);

                indicator.requestLayout();
            }
        });
    }

    /**
     * Hides the banner on the UI thread and resets its text to the default.
     */
    public void hideIndicator()
    {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicatorMessage.setText("Loading...");
                indicator.setVisibility(View.GONE);

                indicator.requestLayout();
            }
        });
    }

    /**
     * Starts the address lookup service for a Location; its answer comes back to
     * AddressResultReceiver. Extra keys are prefixed with the package name, so the service must
     * read the same names.
     */
    protected void startAddressIntentService(Location loc) {
        Intent intent = new Intent(parentActivity, FetchAddressIntentService.class);
        intent.putExtra(parentActivity.getPackageName() + ".RECEIVER", addressResultReceiver);
        intent.putExtra(parentActivity.getPackageName() + ".LOCATION_DATA_EXTRA", loc);
        parentActivity.startService(intent);
    }

    /**
     * Starts the geopoint lookup service for a search string; its answer comes back to
     * GeoPointResultReceiver.
     */
    protected void startGeoPointIntentService(String loc) {
        Intent intent = new Intent(parentActivity, FetchGeoPointIntentService.class);
        intent.putExtra(parentActivity.getPackageName() + ".RECEIVER", geopointResultReceiver);
        intent.putExtra(parentActivity.getPackageName() + ".LOCATION_DATA_EXTRA", loc);
        parentActivity.startService(intent);
    }

    /**
     * Clears the current location and fetches the device's last known location. The fused client
     * is obtained on a new thread, but the success listener is tied to the activity, so it is
     * dropped when the activity stops. A result is rounded to four decimals, for example 40.712776
     * becomes 40.7128, and then sent to the address lookup; a null result shows a toast. A result
     * that arrives after cancelLocUpdate was set is discarded, and the listener clears
     * loadingLocation and cancelLocUpdate in every case.
     */
    private void updateLocation() {
        clearLocation();

        showIndicator("Updating location...");

        // Recorded so the long-press throttle also counts this request.
        lastLocationUpdate = (int) System.currentTimeMillis();

        Tracker t = ((Report2GoApp) context).getTracker(
                Report2GoApp.TrackerName.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                .setAction("Find User Loc").setLabel("Find User Loc").build());

        loadingLocation = true;

        new Thread(new Runnable() {
            public void run() {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

                fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        hideIndicator();

                        if (location != null) {
                            if (!cancelLocUpdate) {
                                mLatitude = Math.round(location.getLatitude() * 10000.0) / 10000.0;
                                mLongitude = Math.round(location.getLongitude() * 10000.0) / 10000.0;

                                address = "";
                                Log.i(TAG, "Starting Intent Service...");
                                startAddressIntentService(location);
                            }
                        } else {
                            if (!cancelLocUpdate) {
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(parentActivity, "Current location is unavailable", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        loadingLocation = false;
                        cancelLocUpdate = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Resets the coordinates and address to the no-location state, removes the pin, cancels a
     * pending device-location request, and hides the controls' data and buttons. The control step
     * is skipped while mapControlFragment is still null.
     */
    private void clearLocation()
    {
        this.mLatitude = 0.0;
        this.mLongitude = 0.0;
        this.address = "";

        if (locationMarker != null)
            if (locationMarker.isVisible())
                locationMarker.remove();

        if (loadingLocation) {
            cancelLocUpdate = true;
            hideIndicator();
        }
        if (mapControlFragment != null) {
            mapControlFragment.hideData();
            disableButtons();
            mapControlFragment.updateFavoriteButton(false);
        }
    }

    private void disableButtons()
    {
        mapControlFragment.disableButtons();
        customButton.setEnabled(false);
    }

    private void enableButtons()
    {
        mapControlFragment.enableButtons();
        customButton.setEnabled(true);
    }


    /**
     * Starts an address search unless one is already being started. A query that matches a saved
     * favorite completes at once with that favorite's point. Otherwise the geopoint service is
     * started on the UI thread and the answer arrives through GeoPointResultReceiver.
     * searchingAddress keeps the query so searchComplete can use it as the address.
     */
    public void searchForLocation(final String string)
    {
        if (!isSearchingForLocation) {
            parentActivity.hideSearch();
            clearLocation();

            searchingAddress = string;
            if (loadingLocation) {
                cancelLocUpdate = true;
            }
            int favoriteId = this.mapControlFragment.favManager.checkAddress(string);
            disableButtons();

            if (favoriteId > -1) {
                searchComplete(this.mapControlFragment.favManager.getFavorite(favoriteId));
            }
            else {
                parentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            showIndicator("Locating Address...");
                            isSearchingForLocation = true;
                            disableButtons();

                            startGeoPointIntentService(string);

                            Tracker t = ((Report2GoApp) context).getTracker(Report2GoApp.TrackerName.APP_TRACKER);
                            // Build and send an Event.
                            t.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                                    .setAction("Search for location").setLabel(string).build());

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }

                        isSearchingForLocation = false;
                    }
                });
            }
        }
    }

    /**
     * Stores the resolved address and redraws through locationUpdate; both result receivers call
     * this.
     */
    public void setAddress(String nAddress)
    {
        this.address = nAddress;
        this.mapControlFragment.setAddress(nAddress);

        locationUpdate();
    }

    /**
     * Finishes a search. A non-null point becomes the location, with the query as its address, and
     * UPDATE_LOCATION is posted. A null point clears the location and shows a not-found dialog.
     * searchingAddress is cleared in both cases.
     */
    public void searchComplete(LatLng point)
    {
        hideIndicator();
        isDraggingMarker = false;

        if (point == null)
        {
            clearLocation();
            locationUpdate();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);

            alertDialogBuilder.setTitle("Location Not Found");

            alertDialogBuilder
                    .setMessage(
                            "We were unable to find the location you provided.  Please check the address and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // Buttons come back only when coordinates are still set.
            if (mLatitude != 0 && mLongitude != 0)
                mapControlFragment.enableButtons();
        } else {
            mLatitude = point.latitude;
            mLongitude = point.longitude;
            address = searchingAddress;

            Message msg = Message.obtain();
            msg.what = UPDATE_LOCATION;
            updateHandler.sendMessage(msg);
        }

        searchingAddress = null;
    }

    /**
     * Applies a pending pixel shift once and clears it; called from the animation callbacks.
     */
    private void recenterMap()
    {
        if (pixelOffset != 0) {
            updateMapCenter(pixelOffset);
            pixelOffset = 0;
        }
    }

    /**
     * Shifts the camera vertically by a pixel count. The camera target is projected to the screen,
     * moved by the pixels and projected back, and the latitude difference becomes the new target.
     * For example, 100 makes the target the latitude shown 100 px lower, so the map content moves
     * up. The shift is skipped when the pin, or the centre if there is no pin, sits fewer pixels
     * from the top than the shift size, unless this is a negative shift after a positive one. When
     * skipped, the camera is animated to its current target.
     */
    public void updateMapCenter(int pixels) {
        Projection projection = googleMap.getProjection();
        double nLatitude = googleMap.getCameraPosition().target.latitude;
        double nLongitude = googleMap.getCameraPosition().target.longitude;

        Point centerPoint = projection.toScreenLocation(new LatLng(nLatitude, nLongitude));

        if (mapControlFragment != null) {
            int offset = centerPoint.y;

            if (locationMarker != null) {
                offset = projection.toScreenLocation(locationMarker.getPosition()).y;
            }

            if (offset < Math.abs(pixels)
                    && !(movedUp && pixels < 0)) {}
            else {
                centerPoint.y = centerPoint.y + Math.round(pixels);
                movedUp = (pixels > 0);
            }
        }

        if (googleMap != null && googleMap.getCameraPosition() != null) {
            float zoomLevel = googleMap.getCameraPosition().zoom;

            double rawOffset = nLatitude - projection.fromScreenLocation(centerPoint).latitude;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(nLatitude - rawOffset, nLongitude))
                    .zoom(zoomLevel)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FAVORITE_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    mLatitude = data.getDoubleExtra("EXTRA_LATITUDE", 0.0);
                    mLongitude = data.getDoubleExtra("EXTRA_LONGITUDE", 0.0);
                    address = data.getStringExtra("EXTRA_ADDRESS");

                    if (loadingLocation) {
                        cancelLocUpdate = true;
                    }

                    Message msg = Message.obtain();
                    msg.what = UPDATE_LOCATION;
                    updateHandler.sendMessage(msg);

                } else if (resultCode == 1) {

                    new AlertDialog.Builder(parentActivity)
                            .setTitle("Add Favorite")
                            .setMessage("Select a location by dragging the pin, or by searching.  Then press the Star to add as a favorite.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
                break;
        }
    }
    @Override
    public void onMapLongClick(LatLng point) {
        int current = (int) System.currentTimeMillis();

        if (current - lastLocationUpdate > MIN_DURATION) {
            mLatitude = point.latitude;
            mLongitude = point.longitude;
            address = "";

            mapControlFragment.hideData();

            if (locationMarker != null)
                if (locationMarker.isVisible()) locationMarker.remove();
            if (loadingLocation) {
                cancelLocUpdate = true;
            }

            // Restarts the throttle window from this press.
            lastLocationUpdate = (int) System.currentTimeMillis();
            Message msg = Message.obtain();
            msg.what = UPDATE_LOCATION;

            updateHandler.sendMessage(msg);
        }
        else {
            Toast.makeText(getContext(), "Please wait at least " + String.valueOf(MIN_DURATION / 1000) + " seconds between location searches", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        marker.showInfoWindow();

        return true;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        LatLng point = marker.getPosition();
        mLatitude = point.latitude;
        mLongitude = point.longitude;
        address = "";

        // The dragged marker is the one stored in locationMarker. It is removed so the handler can
        // put a fresh one at the drop point.
        if (locationMarker != null)
            if (locationMarker.isVisible()) locationMarker.remove();

        Message msg = Message.obtain();
        msg.what = UPDATE_LOCATION;

        updateHandler.sendMessage(msg);
        isDraggingMarker = false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        marker.setTitle("Dragging Marker...");
        isDraggingMarker = true;

    }

    /**
     * Flips the Firebase layer and returns the new state, which the settings dialog saves. When
     * the layer is on and connected, it is disconnected and turned off; when on but disconnected,
     * it is reconnected and stays on. When off, it is reconnected if already built, or built by
     * initFireBase. The toggle icon and an analytics event follow the result.
     */
    public boolean toggleFirebase()
    {
        boolean toggleStateOn = false;

        if (this.useFirebase)
        {
            if (this.fireBaseUtil.isConnected()) {
                this.fireBaseUtil.disconnect();

                this.useFirebase = false;

                changeFirebaseToggle(false);
            } else {
                changeFirebaseToggle(true);
                this.fireBaseUtil.reconnect();

                toggleStateOn = true;
            }
        } else
        {
            useFirebase = true;
            if (this.fireBaseInitialized) {
                changeFirebaseToggle(true);
                this.fireBaseUtil.reconnect();
            } else
            {
                changeFirebaseToggle(true);

                initFireBase();
            }

            toggleStateOn = true;
        }

        Tracker t = ((Report2GoApp) context).getTracker(
                Report2GoApp.TrackerName.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action").setAction("Toggled Buses")
                .setLabel(toggleStateOn ? "On" : "Off")
                .setValue(toggleStateOn ? 1 : 0).build());

        return toggleStateOn;
    }


    @Override
    public void onMapReady(GoogleMap gMap) {
        this.googleMap = gMap;

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        if (nMapType != -1)
            googleMap.setMapType(nMapType);
        else
            googleMap.setMapType(this.mapSettings.getMapType());

        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        if (fireBaseUtil != null)
            fireBaseUtil.setMap(googleMap);
    }

    /**
     * Root view of the frame; inflates the map layout into itself and watches for height changes.
     */
    public class ReportMapLayout extends RelativeLayout {

        public ReportMapLayout(final Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.f_report_map, this);

        }

        /**
         * A proposed height below the current height, such as when the window shrinks for the soft
         * keyboard, collapses the map controls before measuring.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getHeight();

            if (actualHeight > proposedheight) {
                mapControlFragment.collapse();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Receives geopoint search results. Code 0 with both coordinates non-zero completes the
     * search, and code 0 with a zero coordinate is ignored. Any other code shows the returned
     * coordinates as the address and then reports the location as not found.
     */
    private class GeoPointResultReceiver extends ResultReceiver {

        private GeoPointResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                if (resultData.getDouble(".RESULT_DATA_LAT") != 0 && resultData.getDouble(".RESULT_DATA_LNG") != 0) {
                    searchComplete(new LatLng(resultData.getDouble(".RESULT_DATA_LAT"), resultData.getDouble(".RESULT_DATA_LNG")));
                }
            } else {
                setAddress(String.valueOf(resultData.getDouble(".RESULT_DATA_LAT")) + ", " + String.valueOf(resultData.getDouble(".RESULT_DATA_LNG")));

                searchComplete(null);
            }
        }
    }

    /**
     * Receives address lookup results. Code 0 uses the returned string as the address; any other
     * code shows the coordinates as "lat, lng" text, for example "40.7128, -74.006".
     */
    private class AddressResultReceiver extends ResultReceiver {

        private AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string,
            // or the coordinates if the lookup failed.
            if (resultCode == 0) {
                String result_address = resultData.getString(".RESULT_DATA_KEY");
                setAddress(result_address);
            } else {
                setAddress(mLatitude.toString() + ", " + mLongitude.toString());
            }
        }
    }

    /**
     * Required by the GoogleApiClient interfaces; this callback and the two that follow do
     * nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
