/*
 * Mirrors the children of one Firebase node as labelled markers on a Google map. A
 * ChildEventListener is attached at the dotted settings.parent path. It feeds additions, changes,
 * moves and removals into addItem, updateItem and removeItem. Those keep four parallel lists in
 * step: child names, raw opacity strings, labels and Marker handles, all sharing one index. Each
 * icon is a scaled drawable with the label drawn on it and its alpha taken from
 * FireBaseTasks.onOpacityCheck. A Handler loop redraws the icons every settings.delay ms while
 * connected, and disconnect and reconnect detach and reattach the listener, hide or show the
 * markers and switch Firebase offline or online.
 */
package com.synero.report2gov.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synero.report2gov.R;

import java.util.ArrayList;

public class FireBaseUtils {

    /** Settings for firebase **/
    public static class FireBaseSettings
    {
        /**
         * parent is a dot-separated path walked as child("a").child("b") for "a.b". label, lon,
         * lat and opacity name the fields read from each child snapshot, and an empty opacity
         * means that field is never read.
         */
        public String url, parent, label, lon, lat, opacity;
        /**
         * Refresh period in milliseconds; zero or less ends the refresh chain at its next run.
         */
        public long delay;
    }

    /** Tasks class implementation to be able to check for marker opacity **/
    public interface FireBaseTasks
    {
        /**
         * Turns a child's raw opacity string into a factor that writeTextOnDrawable multiplies by
         * 255 and rounds, so 0.5 gives alpha 128; adjustOpacity keeps only the low 8 bits of that
         * number.
         */
        public float onOpacityCheck(String value);
    }

    /** Private parameters **/
    private Firebase _fb;
    private GoogleMap _map;
    private FireBaseSettings _settings;
    private FireBaseTasks _tasks = null;
    private ChildEventListener _dataListener;
    /**
     * fireBaseIndexes, fireBaseOpacity, fireBaseLabels and fireBaseRefs are parallel: position i
     * in each belongs to the same child, so every insert and removal must touch all four at the
     * same index.
     */
    private ArrayList<String> fireBaseIndexes = new ArrayList<String>();
    private ArrayList<String> fireBaseOpacity = new ArrayList<String>();
    private ArrayList<String> fireBaseLabels = new ArrayList<String>();
    private ArrayList<Marker> fireBaseRefs = new ArrayList<Marker>();
    private Context context;
    /**
     * Gates addItem, updateItem and the refresh loop, and decides whether a marker ends visible
     * after animateMarker finishes.
     */
    private boolean connected;

    /** Reload data **/
    Handler handler = new Handler();
    /**
     * Self-rescheduling refresh. Each run redraws every icon and posts itself again after delay.
     * init, setDelay and reconnect all call run() directly, and each such call adds a post of its
     * own alongside any post still pending.
     */
    private Runnable updateData = new Runnable()
    {
        public void run()
        {
            // When delay is zero or less, or connected is false, nothing is posted and the chain
            // ends; only another direct run() restarts it.
            if (_settings.delay > 0 && connected)
            {
                updateOpacity();
                handler.postDelayed(updateData, _settings.delay);
            }
        }
    };

    /** Constructors **/
    public FireBaseUtils(Context _context, GoogleMap map, FireBaseSettings settings, FireBaseTasks tasks)
    {
        context = _context;
        // init attaches the listener at once, so the map and the context used for icon drawing
        // need to be in place before Firebase delivers children.
        _fb = new Firebase(settings.url);
        _map = map;
        _settings = settings;
        _tasks = tasks;
        init();
    }
    /**
     * Leaves context unset, so setContext must supply it before any icon is drawn, because
     * writeTextOnDrawable reads resources through it.
     */
    public FireBaseUtils(GoogleMap map, FireBaseSettings settings, FireBaseTasks tasks)
    {
        _fb = new Firebase(settings.url);
        _map = map;
        _settings = settings;
        _tasks = tasks;
        init();
    }

    /** Public methods **/

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Hands over the map, which the frame gets only after this is built.
     */
    public void setMap(GoogleMap map) {
        _map = map;
    }

    // Set Delay
    public void setDelay(long _delay)
    {
        _settings.delay = _delay;
        // Running the loop now applies the new delay at once; with a delay of zero or less this
        // does nothing.
        updateData.run();
    }
    // Remove data listener
    public void disconnect()
    {
        if (this._dataListener != null)
        {
            // Walks from _fb down the dotted parent path to the node the listener was added to,
            // since it has to be removed from that same location.
            String[] parents = _settings.parent.split("\\.");
            Firebase ref = this._fb;

            for (int i = 0; i < parents.length; i++)
                ref = ref.child(parents[i]);

            ref.removeEventListener(this._dataListener);
            // ref is a separate variable, so _fb never moved; getRoot keeps it at the top for the
            // next walk.
            this._fb = this._fb.getRoot();
        }
        // Markers stay on the map and in the lists, only hidden, so reconnect can show them again.
        hideMarkers();
        // Static call, so it switches the whole Firebase client offline, not just this reference.
        Firebase.goOffline();
        // Once this is false, addItem and updateItem ignore events and the refresh loop stops.
        connected = false;
    }

    // Reattach data listener
    public void reconnect()
    {
        showMarkers();
        // Must be set before run(), which stops at once while connected is false.
        connected = true;
        updateData.run();
        Firebase.goOnline();
        if (this._dataListener != null)
        {
            String[] parents = _settings.parent.split("\\.");
            Firebase ref = this._fb;

            for (int i = 0; i < parents.length; i++)
                ref = ref.child(parents[i]);

            // Re-adds the same listener instance that disconnect removed.
            ref.addChildEventListener(this._dataListener);
            this._fb = this._fb.getRoot();
        }
    }

    public void clearAll() {
        // Removes every marker from the map and empties all four lists, but leaves the listener
        // attached, so later events rebuild markers.
        clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Private methods **/

    // Initialise
    private void init()
    {
        // Nulling first leaves setChildEventListener nothing to detach, so it only attaches a
        // fresh listener.
        this._dataListener = null;
        setChildEventListener();
        connected = true;
        updateData.run();
    }

    // Clear references
    private void clear()
    {
        // Markers are removed from the map before their references are dropped; clearing
        // fireBaseRefs first would leave them drawn with no way to reach them.
        clearMarkers();
        fireBaseIndexes.clear();
        fireBaseRefs.clear();
        fireBaseLabels.clear();
        fireBaseOpacity.clear();
    }

    // Clear markers references
    private void clearMarkers() {
        for (Marker curMarker : fireBaseRefs)
        {
            curMarker.remove();
        }
    }

    // Hide markers
    private void hideMarkers() {
        for (Marker marker: fireBaseRefs) {
            marker.setVisible(false);
        }
    }
    // Show Markers
    private void showMarkers() {
        for (Marker marker: fireBaseRefs) {
            marker.setVisible(true);
        }
    }

    // Update opacity for markers
    private void updateOpacity() {
        // Walks the parallel lists by index and rebuilds each icon from its stored label and raw
        // opacity string.
        for (int i = 0; i < fireBaseOpacity.size(); i++)
        {
            String label = fireBaseLabels.get(i);
            String opacity = fireBaseOpacity.get(i);
            // Entries stored with a null opacity, or with no tasks callback, keep their current
            // icon and only log.
            if (opacity != null && _tasks != null)
            {
                float _opacity = _tasks.onOpacityCheck(opacity);
                fireBaseRefs.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.firebase_marker, label, _opacity)));
            }
            else
            {
                Log.d("FIREBASE", "Opacity update failed...");
            }
        }
    }

    // Add / Update items
    private void addItem(String name, String label, double lat, double lon)
    {
        addItem(name, label, lat, lon, null);
    }
    /**
     * A new name is appended to all four lists together with a fresh map marker. A known name is
     * handed to updateItem, which restyles and moves the existing marker.
     */
    private void addItem(String name, String label, double lat, double lon, String opacity)
    {
        if (connected) {
            // Full opacity unless a tasks callback converts the raw value.
            float _opacity = 1f;
            if (opacity != null && _tasks != null)
            {
                _opacity = _tasks.onOpacityCheck(opacity);
            }

            // Built before the membership test, so for a known name these options are discarded.
            MarkerOptions mOptions = genFireBaseMarker(label, lat, lon, _opacity);
            if (!fireBaseIndexes.contains(name))
            {
                fireBaseIndexes.add(name);
                fireBaseOpacity.add(opacity);
                fireBaseLabels.add(label);
                fireBaseRefs.add(_map.addMarker(mOptions));
            }
            else
            {
                updateItem(name, label, lat, lon, opacity);
            }
        }
    }
    private void updateItem(String name, String label, double lat, double lon)
    {
        updateItem(name, label, lat, lon, null);
    }
    /**
     * addItem and updateItem hand off to each other on the same contains test, so either can
     * receive any event without its own existence check, and the handoff never bounces back.
     */
    private void updateItem(String name, String label, double lat, double lon, String opacity)
    {
        if (connected) {
            float _opacity = 1f;
            if (opacity != null && _tasks != null)
            {
                _opacity = _tasks.onOpacityCheck(opacity);
            }
            if (!fireBaseIndexes.contains(name))
            {
                addItem(name, label, lat, lon, opacity);
            }
            else
            {
                int index = fireBaseIndexes.indexOf(name);
                // Only touches the entry when a marker exists at the name's position.
                if (fireBaseRefs.size() > index)
                {
                    fireBaseLabels.set(index, label);
                    fireBaseOpacity.set(index, opacity);
                    fireBaseRefs.get(index).setIcon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.firebase_marker, label, _opacity)));
                    // hideMarker is false, so the marker ends visible unless connected turned
                    // false during the one-second glide.
                    animateMarker(fireBaseRefs.get(index), new LatLng(lat, lon), false);
                }
            }
        }
    }

    // Remove item
    private void removeItem(String name)
    {
        // The name always leaves the index list, but the marker, label and opacity are removed
        // only when a marker exists at that position.
        if (fireBaseIndexes.contains(name))
        {
            int index = fireBaseIndexes.indexOf(name);
            fireBaseIndexes.remove(index);
            if (fireBaseRefs.size() > index)
            {
                fireBaseRefs.get(index).remove();
                fireBaseLabels.remove(index);
                fireBaseOpacity.remove(index);
                fireBaseRefs.remove(index);
            }
        }
    }

    // Child event listener, listens for additions, removals or change of value
    private void setChildEventListener()
    {
        // Remove pre-existing listener
        if (_dataListener != null)
        {
            String[] parents = _settings.parent.split("\\.");
            Firebase ref = _fb;

            for (int i = 0; i < parents.length; i++)
                ref = ref.child(parents[i]);

            ref.removeEventListener(_dataListener);
            _fb = _fb.getRoot();
        }
        // Each callback reads the fields named in settings from the snapshot and passes the child
        // key as the identity shared by all four lists.
        _dataListener = new ChildEventListener() {
            // Retrieve new posts as they are added to Firebase
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                String name = snapshot.getName();
                String label;
                // A missing label falls back to an empty string, here and on a change or move.
                if(snapshot.child(_settings.label).getValue() != null)
                    label = snapshot.child(_settings.label).getValue().toString();
                else
                    label = "";
                // lat and lon must be present and numeric, otherwise getValue().toString() or
                // parseDouble throws inside the callback.
                double lat = Double.parseDouble(snapshot.child(_settings.lat).getValue().toString());
                double lon = Double.parseDouble(snapshot.child(_settings.lon).getValue().toString());
                // Read only when settings.opacity is non-empty; if that field is missing from the
                // child, getValue() is null and toString() throws.
                String opacity = ("".equals(_settings.opacity)) ? null : snapshot.child(_settings.opacity).getValue().toString();
                addItem(name, label, lat, lon, opacity);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                String name = snapshot.getName();
                String label = (snapshot.child(_settings.label).getValue() != null) ? snapshot.child(_settings.label).getValue().toString() : "";
                double lat = Double.parseDouble(snapshot.child(_settings.lat).getValue().toString());
                double lon = Double.parseDouble(snapshot.child(_settings.lon).getValue().toString());
                String opacity = ("".equals(_settings.opacity)) ? null : snapshot.child(_settings.opacity).getValue().toString();
                updateItem(name, label, lat, lon, opacity);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String name = snapshot.getName();
                removeItem(name);
            }

            // A move is handled as a change; the lists keep arrival order, so the new sibling
            // position is not reflected anywhere.
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                String name = snapshot.getName();
                String label = (snapshot.child(_settings.label).getValue() != null) ? snapshot.child(_settings.label).getValue().toString() : "";
                double lat = Double.parseDouble(snapshot.child(_settings.lat).getValue().toString());
                double lon = Double.parseDouble(snapshot.child(_settings.lon).getValue().toString());
                String opacity = ("".equals(_settings.opacity)) ? null : snapshot.child(_settings.opacity).getValue().toString();
                updateItem(name, label, lat, lon, opacity);
                Log.d("FIREBASE", "Child moved { " + name + " : " + opacity + " }");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        // Attaches at the dotted parent path, the same walk that disconnect and reconnect repeat.
        String[] parents = _settings.parent.split("\\.");
        Firebase ref = _fb;

        for (int i = 0; i < parents.length; i++)
            ref = ref.child(parents[i]);

        ref.addChildEventListener(_dataListener);
        _fb = _fb.getRoot();
    }

    // Generate Marker Options based on position
    private MarkerOptions genFireBaseMarker(String label, double latitude, double longitude, float opacity)
    {
        // Every marker's icon comes from writeTextOnDrawable, so it carries the label and the
        // opacity.
        return new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.firebase_marker, label, opacity)));
    }

    // Adjust Opacity
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        // Canvas can only draw into a mutable bitmap, so an immutable one is copied first.
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the alpha byte is set: opacity 128 gives 0x80000000. DST_IN keeps the bitmap's
        // colours and scales its alpha by 128/255, so opaque pixels become about half transparent.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    // Write text on bitmap
    private Bitmap writeTextOnDrawable(int drawableId, String text, float opacity) {

        // Copied into a mutable ARGB_8888 bitmap so the label can be drawn on it.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        // Scale image to desired size
        float scale = ((float) convertToPixels(context, 25)) / bm.getHeight();
        // Keeps the aspect ratio at a height of 25 dp: a 100x200 px drawable at density 2 gives a
        // 50 px height, scale 0.25 and width 25.
        int newWidth = Math.round(bm.getWidth() * scale);
        bm = Bitmap.createScaledBitmap(bm, newWidth, convertToPixels(context, 25), false);

        // Modify canvas
        Canvas canvas = new Canvas(bm);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(context, 11));

        // Get text dimensions
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        // If the text is bigger than the canvas , reduce the font size
        if(textRect.width() >= (canvas.getWidth() - 4))     // the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(convertToPixels(context, 7));        // Scaling needs to be used for different dpi's

        // Calculate the positions
        int xPos = (canvas.getWidth() / 2) + 12;     // +12 is for regulating the x position offset

        // "- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) + 3 ;

        canvas.drawText(text, xPos, yPos, paint);
        // Maps the 0..1 factor to the 0..255 alpha that adjustOpacity expects.
        return adjustOpacity(bm, Math.round(255 * opacity));
    }

    // Convert to pixels
    public static int convertToPixels(Context context, int nDP)
    {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // Adds 0.5 before truncating, so it rounds: 25 dp at density 1.5 is 37.5, plus 0.5 gives
        // 38 px.
        return (int) ((nDP * conversionScale) + 0.5f) ;

    }


    // Animate the movement of a marker
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        // Moves the marker in a straight line to toPosition over 1000 ms, stepping about every 16
        // ms on a Handler of the calling thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = _map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start is passed through screen coordinates with the current projection, so it lands
        // on the nearest screen pixel.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input, so t is the fraction of time elapsed: at
                // 500 ms t is 0.5 and the marker sits at the midpoint.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // The final visibility follows connected at the end of the animation, not at
                    // its start.
                    if (hideMarker || !connected) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }
}
