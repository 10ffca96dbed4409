/*
 * Holds one feed entry for display: title, link, description, optional thumbnail and a date turned
 * from the feed's date text into a shorter display form.
 */
package com.synero.report2gov.objects;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItem {
    public String title;
    public String url;
    public String description;
    public Drawable thumbnail;
    public String date;

    /**
     * Parses dates like "EEE, dd MMM yyyy HH:mm:ss Z", with the English day and month names that
     * feeds use. The output format uses the device's default locale.
     */
    private SimpleDateFormat feedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private SimpleDateFormat newFormat = new SimpleDateFormat("EEE, MMM d yyyy");

    public RssItem() {}
    public RssItem(String _title, String _date, String _url, String _description) {
        title = _title;
        url = _url;
        description = _description;
        thumbnail = null;
        // A date in the feed format becomes weekday, month name, day and year. If parsing fails,
        // date stays null while the other fields remain set.
        try{
            Date tmpDate = feedFormat.parse(_date);
            date = newFormat.format(tmpDate);
        } catch(ParseException e){
            Log.e("RssItem", e.getMessage());
        }
    }

    /**
     * Same as the four-argument constructor, plus a thumbnail.
     */
    public RssItem(String _title, String _date, String _url, String _description, Drawable _thumbnail) {
        title = _title;
        url = _url;
        description = _description;
        thumbnail = _thumbnail;
        try{
            Date tmpDate = feedFormat.parse(_date);
            date = newFormat.format(tmpDate);
        } catch(ParseException e){
            Log.e("RssItem", e.getMessage());
        }
    }
}
