/*
 * Holds the app's configuration as public fields, filled either from a JSON object with a
 * schema_version and an app_settings block or from a database cursor row with a fixed column
 * order, and otherwise left at the field defaults. The boolean helpers turn those fields into
 * feature switches and treat null and blank strings alike as absent. Separately, genKey builds a
 * 32-byte array from a bundled asset, and doEncrypt and doDecrypt run AES over Base64 text with a
 * key the caller supplies. Both constructors and the crypto methods catch every exception and log
 * it, so callers get partly filled objects or empty strings instead of errors.
 */
package com.synero.report2gov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.security.Key;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Fields are public and mutable, and no method keeps them consistent, so the helper checks below
 * are where presence is decided.
 */
public class AppSettings {
    public int schema_version;
    public String terms_of_use = null;
    public String privacy_policy = null;
    public boolean use_welcome_screen = false;
    public String slideshow_api_url = null;
    public String flickr_api_key = null;
    public boolean enable_push = true;
    /**
     * The three tint channels stay -1 unless all three tint keys appear in the JSON, or the cursor
     * supplies its own values.
     */
    public int ui_tint_red = -1;
    public int ui_tint_green = -1;
    public int ui_tint_blue = -1;
    public String about_dialog_text = null;
    public String twitter_key = null;
    public String twitter_secret  = null;
    public String facebook_app_id = null;
    public String gis_data_attr = null;
    public String gis_data_friendly_names = null;
    public String gis_title = null;
    public boolean gis_calendar_functions = false;
    public String firebase_url = null;
    public String firebase_parent_obj = null;
    public String firebase_param_label = null;
    public String firebase_param_lat = null;
    public String firebase_param_lon = null;
    public String firebase_param_opacity = null;
    /**
     * Stays -1 until a delay is read, which from JSON only happens when firebase_url is present.
     */
    public int firebase_opacity_delay = -1;
    /**
     * The grid defaults to 2 columns by 3 rows, and the JSON constructor resets it to these values
     * when its keys are absent.
     */
    public int columns_per_page = 2;
    public int rows_per_page = 3;
    public String analytics_provider = "Google";
    public String analytics_key;
    public boolean analytics_enabled = true;
    /**
     * The two size limits are read only from the cursor; the JSON constructor never sets them, so
     * they stay -1 there.
     */
    public int max_attachment_size = -1;
    public int max_request_size = -1;

    public AppSettings()
    {
        //Defaults
    }

    /**
     * Nothing is parsed unless both schema_version and app_settings exist, and a missing key keeps
     * the field default. A single catch wraps everything, so a wrong type in one key stops parsing
     * there and keeps every field set before it.
     */
    public AppSettings(JSONObject json)
    {
        try
        {
            if ( json.has("schema_version") && json.has("app_settings"))
            {
                schema_version = json.getInt("schema_version");
                JSONObject elem = json.getJSONObject("app_settings");

                if ( elem.has("terms_of_useurl")) {
                    terms_of_use = elem.getString("terms_of_useurl");
                }

                if ( elem.has("privacy_policy_url")) {
                    privacy_policy = elem.getString("privacy_policy_url");
                }


                // Slideshow and Flickr values are read only when the welcome screen is explicitly
                // true; with it false or absent they stay null even if present.
                if ( elem.has("use_welcome_screen") && elem.getBoolean("use_welcome_screen")) {
                    use_welcome_screen =true;
                    if ( elem.has("slideshow_api_url") ) {
                        slideshow_api_url = elem.getString("slideshow_api_url");
                    }
                    if ( elem.has("flickr_api_key") ) {
                        flickr_api_key = elem.getString("flickr_api_key");
                    }
                }

                // All three channels are needed; with only red and green given, none is read.
                if ( elem.has("ui_tint_red_value") && elem.has("ui_tint_green_value") && elem.has("ui_tint_blue_value") ) {
                    ui_tint_red = elem.getInt("ui_tint_red_value");
                    ui_tint_green = elem.getInt("ui_tint_green_value");
                    ui_tint_blue = elem.getInt("ui_tint_blue_value");

                }

                // enable_push defaults to true, so only an explicit false turns it off.
                if ( elem.has("enable_push")) {
                    enable_push = elem.getBoolean("enable_push");
                }

                if ( elem.has("about_dialog_text")) {
                    about_dialog_text = elem.getString("about_dialog_text");
                }

                if ( elem.has("use_social_media")) {
                    JSONObject socialmedia = elem.getJSONObject("use_social_media");
                    // The Twitter credentials are taken as a pair; a key without a secret leaves
                    // both null.
                    if ( socialmedia.has("twitter_key") && socialmedia.has("twitter_secret") )
                    {
                        twitter_key = socialmedia.getString("twitter_key");
                        twitter_secret = socialmedia.getString("twitter_secret");
                    }
                    if ( socialmedia.has("facebook_app_id") ) {
                        facebook_app_id = socialmedia.getString("facebook_app_id");
                    }
                }

                if ( elem.has("use_gis_data") ) {
                    JSONObject gis_data = elem.getJSONObject("use_gis_data");
                    // The remaining GIS values are read only when gis_data_attr exists, and
                    // gisDataProvided depends on that attribute alone.
                    if ( gis_data.has("gis_data_attr"))
                    {
                        gis_data_attr = gis_data.getString("gis_data_attr");
                        if (gis_data.has("gis_data_friendly_names")) {
                            gis_data_friendly_names = gis_data.getString("gis_data_friendly_names");
                        }
                        if ( gis_data.has("gis_title")) {
                            gis_title = gis_data.getString("gis_title");
                        }
                        if ( gis_data.has("gis_calendar_functions")) {
                            gis_calendar_functions = gis_data.getBoolean("gis_calendar_functions");
                        }
                    }
                }

                if ( elem.has("use_firebase_data") ) {
                    JSONObject firebase_data = elem.getJSONObject("use_firebase_data");

                    // As with GIS, the Firebase parameters depend on firebase_url being present;
                    // without it the whole block is ignored.
                    if ( firebase_data.has("firebase_url") )
                    {
                        firebase_url = firebase_data.getString("firebase_url");

                        if ( firebase_data.has("firebase_parent_obj"))
                        {
                            firebase_parent_obj = firebase_data.getString("firebase_parent_obj");
                        }

                        if ( firebase_data.has("firebase_param_label"))
                        {
                            firebase_param_label = firebase_data.getString("firebase_param_label");
                        }

                        if ( firebase_data.has("firebase_param_lat"))
                        {
                            firebase_param_lat = firebase_data.getString("firebase_param_lat");
                        }

                        if ( firebase_data.has("firebase_param_lon"))
                        {
                            firebase_param_lon = firebase_data.getString("firebase_param_lon");
                        }

                        if ( firebase_data.has("firebase_param_opacity"))
                        {
                            firebase_param_opacity = firebase_data.getString("firebase_param_opacity");
                        }

                        if ( firebase_data.has("firebase_opacity_delay"))
                        {
                            firebase_opacity_delay = firebase_data.getInt("firebase_opacity_delay");
                        }
                    }
                }


                if ( elem.has("columnsPerPage") ) {
                    columns_per_page = elem.getInt("columnsPerPage");
                }
                else
                {
                    columns_per_page = 2;
                }

                if ( elem.has("rowsPerPage") ) {
                    rows_per_page = elem.getInt("rowsPerPage");
                }
                else
                {
                    rows_per_page = 3;
                }

                if ( elem.has("analytics_provider")) {
                    analytics_provider = elem.getString("analytics_provider");
                }

                if ( elem.has("analytics_key")) {
                    analytics_key = elem.getString("analytics_key");
                }

                // Only an explicit false disables analytics; a missing key or true keeps the
                // default of true.
                if ( elem.has("analytics_enabled") && ! elem.getBoolean("analytics_enabled")) {
                    analytics_enabled = false;
                }


            }

        } catch ( Exception e ) {
            Log.e("AppSettings", e.getMessage());
        }



    }

    /**
     * Reads columns 0 to 31 by position, so the query behind the cursor must select them in
     * exactly this order and the cursor must already be on a row. Booleans are stored as integers
     * and only 1 counts as true, so 2 reads as false.
     */
    public AppSettings(Cursor cursor) {
        try
        {
            schema_version = cursor.getInt(0);

            terms_of_use = cursor.getString(1);
            privacy_policy = cursor.getString(2);
            use_welcome_screen = (cursor.getInt(3) == 1);
            slideshow_api_url = cursor.getString(4);
            flickr_api_key = cursor.getString(5);
            ui_tint_red = cursor.getInt(6);
            ui_tint_green = cursor.getInt(7);
            ui_tint_blue = cursor.getInt(8);
            enable_push = (cursor.getInt(9) == 1);
            about_dialog_text = cursor.getString(10);
            twitter_key = cursor.getString(11);
            twitter_secret = cursor.getString(12);
            facebook_app_id = cursor.getString(13);
            gis_data_attr = cursor.getString(14);
            gis_data_friendly_names = cursor.getString(15);
            gis_title = cursor.getString(16);
            gis_calendar_functions = (cursor.getInt(17) == 1);
            firebase_url = cursor.getString(18);
            firebase_parent_obj = cursor.getString(19);
            firebase_param_label = cursor.getString(20);
            firebase_param_lat = cursor.getString(21);
            firebase_param_lon = cursor.getString(22);
            firebase_param_opacity = cursor.getString(23);
            firebase_opacity_delay = cursor.getInt(24);
            columns_per_page = cursor.getInt(25);
            rows_per_page = cursor.getInt(26);
            analytics_provider = cursor.getString(27);
            analytics_key = cursor.getString(28);
            analytics_enabled = (cursor.getInt(29) == 1);
            max_attachment_size = cursor.getInt(30);
            max_request_size = cursor.getInt(31);
        } catch ( Exception e ) {
            Log.e(AppSettings.class.getSimpleName(), e.getMessage());
        }

    }

    /**
     * True only when both key and secret contain something other than whitespace; "   " counts as
     * missing.
     */
    public boolean twitterSupported() {
        boolean result = false;

        if ( twitter_key != null && twitter_secret != null ) {
            if ( twitter_key.trim().length() > 0 && twitter_secret.trim().length() > 0) {
                result = true;
            }
        }

        return result;
    }

    public boolean facebookSupported() {
        return ( facebook_app_id != null && !facebook_app_id.trim().isEmpty());
    }

    public boolean gisDataProvided() {
        return ( gis_data_attr != null && !gis_data_attr.trim().isEmpty());
    }

    public boolean firebaseProvided() {
        return ( firebase_url != null && !firebase_url.trim().isEmpty());
    }

    /**
     * Flickr is used only as a fallback: with a non-blank slideshow URL the result is false even
     * when a Flickr key exists.
     */
    public boolean useFlickr() {
        boolean result = false;

        if ( ( slideshow_api_url == null || slideshow_api_url.trim().isEmpty() ) &&
                ( flickr_api_key != null && !flickr_api_key.trim().isEmpty() )) {
            result = true;
        }

        return result;
    }

    /**
     * True when either source is available; with both a URL and a key set, hasSlideShow is true
     * while useFlickr is false.
     */
    public boolean hasSlideShow() {
        boolean result = false;

        if (( slideshow_api_url != null && !slideshow_api_url.trim().isEmpty() ) ||
                    ( flickr_api_key != null && ! flickr_api_key.trim().isEmpty())) {
            result = true;
        }

        return result;
    }

    /**
     * Packs the three channels into a color int; the values are passed through unchecked,
     * including the -1 defaults.
     */
    public int getUiColor() {
        return Color.rgb(ui_tint_red, ui_tint_green, ui_tint_blue);
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; [1,2,3] becomes [3,2,1] with
     * the middle byte untouched, and null, empty or one-element arrays are left as they are.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Builds the key from the bytes of the app.config asset. Any exception is logged and the array
     * is returned as far as it was filled, with unfilled bytes left zero.
     */
    public byte[] genKey(Context context)
    {
        byte AES_Key[] = new byte[32];

        try
        {
            InputStream is = context.getAssets().open("app.config");
            // available() is taken as the length of the whole asset, and a single read fills the
            // buffer.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);

            is.close();

            // Spaces and line breaks are removed first so that the byte positions below do not
            // depend on how the asset is formatted.
            String text = new String(buffer, "UTF-8").
                    replace(" ", "").
                    replace("\r\n", "").
                    replace("\n", "");

            // Drops everything from the last '=' onward; with no '=' lastIndexOf returns -1,
            // substring throws, and control ends in the catch.
            text = text.substring(0, text.lastIndexOf("="));

            buffer = text.getBytes("UTF-8");
            // Copies bytes 6 through 21 of the trimmed text into key positions 0 through 15, so
            // the text must be at least 22 bytes long.
            for (int i=6; i < 22; i++) {
                AES_Key[i-6] = buffer[i];
            }

            // After the reversal, indices count from the end of the trimmed text, so index 19 is
            // the twentieth byte from the end.
            reverse(buffer);
            // Copies reversed-buffer bytes into the key at the same indices, and key positions 16
            // to 18 are never written.
            for (int i = 19; i<35; i++)
            {
                AES_Key[i] = buffer[i];
            }
        }
        catch ( Exception e )
        {
            Log.e("DEBUG", e.getMessage());
        }

        return AES_Key;
    }



    /**
     * Encrypts the UTF-8 bytes of item with the transformation name "AES", so the provider's
     * default mode and padding apply, then returns Base64 text. Any failure, including a null item
     * or an unsuitable key, returns an empty string.
     */
    public String doEncrypt(String item, Key skey)
    {
        String encrypted_text = "";

        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skey);

            byte[] encrypted = cipher.doFinal(item.getBytes("UTF-8"));
            encrypted_text = new String(Base64.encode(encrypted, Base64.DEFAULT));

        } catch (Exception ex)
        {
            Log.d("ENCRYPTION", "Encryption Failure: " + ex.getMessage());
        }
        return encrypted_text;
    }

    /**
     * Undoes doEncrypt: Base64 decode, then AES decrypt with the same key. The plaintext bytes
     * become a String in the platform default charset, and any failure, such as a wrong key or
     * malformed Base64, yields an empty string.
     */
    public String doDecrypt(String item, Key skey)
    {
        String decrypted_text = "";

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skey);

            byte[] decrypted = cipher.doFinal(Base64.decode(item.getBytes("UTF-8"), Base64.DEFAULT));
            decrypted_text = new String(decrypted);
        } catch ( Exception ex) {
            Log.d("ENCRYPTION", "Decryption Failure: " + ex.getMessage());

        }

        return decrypted_text;
    }


}
