/*
 * Holds one configurable app feature or button: its label, type, target URI and optional fallback,
 * icon names, image bytes and display flags. It is built either by one of the positional
 * constructors or from a JSON object. From JSON, the image arrives either as Base64 text or as a
 * URL that is downloaded in the background and written into the same field later. hasImage and
 * getImage read whatever bytes are currently stored.
 */
package com.synero.report2gov.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AppFeature {
    public String label;
    public String type;
    public String uri;
    public String fallbackUri;
    public String icons;
    public byte[] image;
    public int columnsWide;
    public String address;

    public boolean fixZoom = false;
    public boolean hidegisdata = false;
    /**
     * Filled from the JSON key "requestType" or by the two longest constructors; otherwise 0.
     */
    public int reqType;

    public AppFeature() {}
    public AppFeature(String _label, String _type, String _uri, boolean _fixZoom) {
        label = _label;
        type = _type;
        uri = _uri;
        fixZoom = _fixZoom;
    }
    public AppFeature(String _label, String _type, String _uri, String _icons, boolean _fixZoom,  byte[] _image) {
        label = _label;
        type = _type;
        uri = _uri;
        icons = _icons;
        fixZoom = _fixZoom;
        image = _image;
    }
    public AppFeature(String _label, String _type, String _uri, String _fallback, String _icons, boolean _fixZoom, byte[] _image) {
        label = _label;
        type = _type;
        uri = _uri;
        fallbackUri = _fallback;
        icons = _icons;
        fixZoom = _fixZoom;
        image = _image;
    }
    public AppFeature(String _label, String _type, String _uri, String _fallback, String _icons, boolean _fixZoom, int _colsWide, byte[] _image) {
        label = _label;
        type = _type;
        uri = _uri;
        fallbackUri = _fallback;
        icons = _icons;
        fixZoom = _fixZoom;
        columnsWide = _colsWide;
        image = _image;
    }
    public AppFeature(String _label, String _type, String _uri, String _fallback, String _icons, boolean _fixZoom, int _colsWide, byte[] _image, int _reqType, String _address ) {
        label = _label;
        type = _type;
        uri = _uri;
        fallbackUri = _fallback;
        icons = _icons;
        fixZoom = _fixZoom;
        columnsWide = _colsWide;
        image = _image;
        reqType = _reqType;
        address = _address;
    }
    public AppFeature(String _label, String _type, String _uri, String _fallback, String _icons, boolean _fixZoom, int _colsWide, byte[] _image, int _reqType, String _address, boolean _hidegisdata ) {
        label = _label;
        type = _type;
        uri = _uri;
        fallbackUri = _fallback;
        icons = _icons;
        fixZoom = _fixZoom;
        columnsWide = _colsWide;
        image = _image;
        reqType = _reqType;
        address = _address;
        hidegisdata = _hidegisdata;
    }

    /**
     * Keys are read in order, and getString, getBoolean and getInt throw when a key is missing;
     * the catch below keeps fields read before that key, and the rest keep their defaults. For
     * example, a missing "address" leaves hidegisdata false and image null, because the image is
     * handled last. fallbackUri and columnsWide are never read here, so they stay null and 0.
     */
    public AppFeature(JSONObject nButton) {
        try {
            label = nButton.getString("label");
            type = nButton.getString("type");
            uri = nButton.getString("URI");
            icons = nButton.getString("icons");
            fixZoom = nButton.getBoolean("fixZoom");
            String imageStr = nButton.getString("image");
            reqType = nButton.getInt("requestType");
            address = nButton.getString("address");
            hidegisdata = nButton.getBoolean("hidegisdata");
            // Text containing "://" is treated as a URL and fetched off the main thread, so image
            // is still null when this constructor returns and stays null if the download fails.
            // Other text is decoded as Base64, and a decode error is caught below.
            if(imageStr.contains("://")){
                new DownloadImageTask().execute(imageStr);
            }else {
                image = Base64.decode(imageStr, Base64.DEFAULT);

            }
        } catch(Exception e) {
            Log.e("AppFeature", e.getMessage());

        }
    }

    /**
     * doInBackground runs on a worker thread and reads the whole stream. onPostExecute runs on the
     * main thread and stores the bytes in the enclosing AppFeature's image field.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, byte[]> {

        protected byte[] doInBackground(String... urls) {
            String url = urls[0];
            byte[] result = null;
            // try-with-resources closes the stream; any error leaves result null, which
            // onPostExecute then stores.
            try (InputStream in = new URL(url).openStream()) {
                result= IOUtils.toByteArray(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(byte[] result) {
            image = result;

        }
    }

    /**
     * Requires more than one byte, so a one-byte array counts as no image.
     */
    public boolean hasImage(){
        return image != null && image.length > 1;
    }

    /**
     * Decodes again on every call and returns null for an empty array or bytes BitmapFactory
     * cannot decode; it expects image to be non-null, which hasImage checks.
     */
    public Bitmap getImage(){
        return image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
    }

}
