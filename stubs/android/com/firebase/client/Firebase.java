// Stand-in for the Firebase client's com.firebase.client.Firebase (the old client's shape, as
// the app calls it), reading the data through its REST form: while online, a background thread
// GETs <url>/<path>.json every second for each place listened to, and turns what changed since
// its last read there into onChildAdded / onChildChanged / onChildRemoved on the main thread
// (children in key order, each with the name of the child before it). A new listener first gets
// every child present through onChildAdded. A 4xx answer cancels the listener; an I/O failure is
// tried again a second later. Nothing is written. A Firebase made from a URL is the root of the
// data at that URL, which may be a path of a server, as the local stand-in back end serves it.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Firebase {

    private static final List<Listening> listening = new ArrayList<Listening>();
    private static boolean online = true;
    private static Thread poller;

    private final String root;
    private final String path;

    public Firebase(String url) {
        this(url.replaceAll("/+$", ""), "");
    }

    private Firebase(String root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * Unlike the Firebase client, which throws on keys with characters such as '.', '#', '$', '['
     * or ']', this stub does not check the path's characters.
     */
    public Firebase child(String pathString) {
        return new Firebase(root, path + "/" + pathString.replaceAll("^/+|/+$", ""));
    }

    public Firebase getRoot() {
        return new Firebase(root, "");
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (listening) {
            listening.add(new Listening(root + path + ".json", listener));
            if (poller == null) {
                poller = new Thread(new Runnable() {
                    public void run() {
                        poll();
                    }
                }, "Firebase poller");
                poller.setDaemon(true);
                poller.start();
            }
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (listening) {
            for (Iterator<Listening> i = listening.iterator(); i.hasNext(); ) {
                Listening l = i.next();
                if (l.listener == listener && l.url.equals(root + path + ".json"))
                    i.remove();
            }
        }
    }

    /** Stops reading until goOnline; the listeners stay. */
    public static void goOffline() {
        synchronized (listening) {
            online = false;
        }
    }

    public static void goOnline() {
        synchronized (listening) {
            online = true;
        }
    }

    private static void poll() {
        while (true) {
            List<Listening> now;
            synchronized (listening) {
                if (listening.isEmpty()) {
                    poller = null;
                    return;
                }
                now = online ? new ArrayList<Listening>(listening) : Collections.<Listening>emptyList();
            }
            for (Listening l : now)
                l.read();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The data as DataSnapshot gives it: Map, List, String, Long, Double or Boolean; no nulls. */
    private static Object value(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = value(((JSONObject) json).opt(key));
                if (child != null)
                    map.put(key, child);
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(value(((JSONArray) json).opt(i)));
            return list;
        }
        if (json instanceof Integer)
            return Long.valueOf((Integer) json);
        return json == JSONObject.NULL ? null : json;
    }

    /** One listener at one place, with the children it was last told of. */
    private static class Listening {
        final String url;
        final ChildEventListener listener;
        private Map<String, Object> known = new TreeMap<String, Object>();

        Listening(String url, ChildEventListener listener) {
            this.url = url;
            this.listener = listener;
        }

        void read() {
            Object data;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try {
                    int status = connection.getResponseCode();
                    if (status >= 400 && status < 500) {
                        cancel(new FirebaseError("HTTP " + status + " from " + url));
                        return;
                    }
                    data = value(new JSONTokener(IOUtils.toString(connection.getInputStream(), "UTF-8")).nextValue());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | JSONException e) {
                return;
            }
            // A TreeMap orders keys as strings, so "10" comes before "2"; Firebase sorts
            // integer-like keys by their number.
            Map<String, Object> children = new TreeMap<String, Object>();
            if (data instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet())
                    children.put((String) e.getKey(), e.getValue());
            } else if (data instanceof List) {
                List<?> list = (List<?>) data;
                for (int i = 0; i < list.size(); i++)
                    if (list.get(i) != null)
                        children.put(String.valueOf(i), list.get(i));
            }
            // This stub never calls onChildMoved, which Firebase calls when a child's place in the
            // order changes.
            final List<Runnable> events = new ArrayList<Runnable>();
            String previous = null;
            for (Map.Entry<String, Object> e : children.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                final String before = previous;
                if (!known.containsKey(e.getKey())) {
                    events.add(new Runnable() {
                        public void run() {
                            listener.onChildAdded(snapshot, before);
                        }
                    });
                } else if (!known.get(e.getKey()).equals(e.getValue())) {
                    events.add(new Runnable() {
                        public void run() {
                            listener.onChildChanged(snapshot, before);
                        }
                    });
                }
                previous = e.getKey();
            }
            for (Map.Entry<String, Object> e : known.entrySet()) {
                if (!children.containsKey(e.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    events.add(new Runnable() {
                        public void run() {
                            listener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            known = children;
            if (!events.isEmpty())
                post(events);
        }

        private void cancel(final FirebaseError error) {
            synchronized (listening) {
                listening.remove(this);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onCancelled(error);
                }
            });
        }

        /** Delivers the events on the main thread while this listener is still registered. */
        private void post(final List<Runnable> events) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    for (Runnable event : events) {
                        synchronized (listening) {
                            if (!listening.contains(Listening.this))
                                return;
                        }
                        event.run();
                    }
                }
            });
        }
    }
}
