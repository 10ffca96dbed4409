/*
 * Shows GIS attribute values for a map location as a table inside a panel that a UseMapControls
 * parent opens and closes. onCreateView reads AppSettings and splits the comma-separated attribute
 * keys and optional display names, which are paired by index. onDataResult rebuilds the table from
 * a JSON object. Values that TextToCalendar can format get a calendar button, and values named by
 * "{i}" placeholders in the configured title go into the title instead of a row. showView and
 * hideView set hasData and ask the parent to expand or collapse, so setParentFragment must be
 * called before any result arrives.
 */
package com.synero.report2gov.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.utils.TextToCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDataView extends Fragment {

    public LinearLayout title_container;
    public TextView title_text;
    public View view;
    public Context context;

    /**
     * Keys looked up in each result; friendly_attr[i] labels attributes[i], and where the name
     * list is shorter, the remaining keys label themselves.
     */
    public String[] attributes;
    public String[] friendly_attr;

    private AppSettings appSettings;
    private UseMapControls parentFragment;
    private int height = 0;
    private boolean heightCalc = false;
    TableLayout table;
    boolean firstTry = true;

    ScrollView data_container;

    /**
     * Defaults to true and is overwritten from settings in onCreateView.
     */
    public boolean gis_calendar_functions = true;
    /**
     * Set true only by showView; clearData, hideView and newRequest reset it.
     */
    public boolean hasData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getActivity().getApplicationContext();
        appSettings = SessionManager.getInstance(context).GetAppSettings();
        gis_calendar_functions = appSettings.gis_calendar_functions;

        view = inflater.inflate(R.layout.v_gis_data_fragment,
                container, false);

        if(appSettings.gisDataProvided()){
            // For example "a,b" gives {"a","b"}; with display names "Name" only, key "b" is
            // labelled "b".
            attributes = appSettings.gis_data_attr.split(",");
            if(appSettings.gis_data_friendly_names!=null && !"".equals(appSettings.gis_data_friendly_names)){
                friendly_attr = appSettings.gis_data_friendly_names.split(",");
            }
        }

        initRefs();
        return view;
    }

    public void setParentFragment(UseMapControls fragment) {
        parentFragment = fragment;
    }

    private void initRefs() {
        title_container = (LinearLayout)view.findViewById(R.id.title);
        title_text = (TextView)view.findViewById(R.id.title_text);
        data_container = (ScrollView)view.findViewById(R.id.geo_data);
        table = (TableLayout)view.findViewById(R.id.geo_data_table);
    }

    public boolean isExpanded() {
        // The panel counts as expanded when the root view is VISIBLE.
        return (view.getVisibility() == LinearLayout.VISIBLE);
    }

    public void newRequest() {
        hasData = false;
        if (isExpanded()){
        }
    }

    public void clearData() {
        hasData = false;
        table.removeAllViews();
        // Clears the title too, but unlike hideView it does not ask the parent to collapse.
        title_container.setVisibility(View.GONE);
    }

    public void onDataResult(JSONObject result) {

        if (result == null) {

            // A null result empties the table and collapses the panel.
            table.removeAllViews();
            hideView();

        } else {
            table.removeAllViews();
            Boolean problem = false;
            // The title stays hidden unless gis_title is non-empty.
            title_container.setVisibility(View.GONE);
            String _title = appSettings.gis_title;
            //check if there is a title at all
            if (_title==null ||"".equals(_title)){}
            else{
                //if there is then set the visibility true so it will display
                title_container.setVisibility(View.VISIBLE);
            }
            //execute for each value
            int i = 0;
            // i pairs each key with its display name and its "{i}" placeholder; it advances even
            // after a JSONException, so later attributes keep their pairing.
            for (String attr : attributes) {
                try {

                    // Inflated without a parent; the row reaches the table only at the addView
                    // below.
                    final TableRow row = (TableRow) LayoutInflater.from(context).inflate(R.layout.v_geo_data_row, null);
                    if(friendly_attr!=null && friendly_attr.length>i){
                        ((TextView)row.findViewById(R.id.attrib_name)).setText(friendly_attr[i]);
                    }else {
                        ((TextView)row.findViewById(R.id.attrib_name)).setText(attr);
                    }
                    ((TextView)row.findViewById(R.id.attrib_value)).setText(result.getString(attr));

                    //change the calendar stuff here based on the data set
                    if (result.getString(attr).equals("null")){}
                    else {
                        // A non-null formatAttrValue marks the value as calendar data, and that
                        // formatted text is what is displayed.
                        if (gis_calendar_functions && TextToCalendar.formatAttrValue(result.getString(attr))!=null) {

                            final String _friendly;
                            //friendly[i] is the title of the calendar item
                            if (friendly_attr != null && friendly_attr.length > i) {
                                _friendly = friendly_attr[i];
                            } else {
                                _friendly = attr;
                            }

                            final String _value = result.getString(attr);

                            final String formatted = TextToCalendar.formatAttrValue(_value);

                            //Setup data to be displayed
                            ((TextView)row.findViewById(R.id.attrib_value)).setText(Html.fromHtml(formatted));

                            //display calendar button
                            row.findViewById(R.id.img_btn).setVisibility(View.VISIBLE);

                            //make the button add the right details to the calendar
                            row.findViewById(R.id.img_btn).setOnClickListener(new View.OnClickListener() {
                                // Captured when the listener is made, so each button keeps its own
                                // row's label.
                                String title = _friendly;
                                @Override
                                public void onClick(View view) {
                                    // The recurrence is worked out from the formatted text at the
                                    // time of the click.
                                    TextToCalendar.addCalendarItem(title, TextToCalendar.calcRecurrence(formatted), context);
                                }
                            });
                        } else {
                            //else not display a button
                            row.findViewById(R.id.img_btn).setVisibility(View.GONE);
                        }

                        // Example: title "Pickup {0}" with value "Monday" at i=0 becomes "Pickup
                        // Monday" and no row is added; _title keeps each replacement, so later
                        // placeholders are replaced in the already filled text.
                        if (_title != null && _title.contains("{" + String.valueOf(i) + "}")) {
                            _title = _title.replace("{" + String.valueOf(i) + "}", result.getString(attr));
                            title_text.setText(_title);
                        } else {
                            if (_title==null ||"".equals(_title))
                            {}
                            else{
                                title_text.setText(_title);
                            }
                            // Only attributes not used in the title get a row, and values that
                            // read "null" got neither.
                            table.addView(row);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key sets the flag, and the rest of the attributes are still
                    // processed.
                    problem = true;
                }
                i++;
            }
            table.requestLayout();
            view.requestLayout();
            // On any JSON error the rows built so far stay, but a toast is shown instead of
            // expanding the panel.
            if(!problem) {
                showView();
            } else {
                Toast.makeText(context, "There was a problem with the data.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showView() {
        hasData = true;
        parentFragment.expand();
        // Scrolls the new data back to its first row.
        data_container.smoothScrollTo(0, 0);
    }

    public void hideView() {
        hasData = false;
        parentFragment.collapse();
    }
}
