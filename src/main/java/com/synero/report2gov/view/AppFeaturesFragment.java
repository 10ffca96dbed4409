/*
 * Builds one page of the main-menu grid and wires each feature button to its action. newInstance
 * packs the page number and grid limits into arguments, onCreate copies them into mNum and the
 * static MAX_ROWS and MAX_COLUMNS, and binds the hosting MainFrameActivity. onCreateView then
 * calls addButtons, which asks getPage to pack the features from the session's feature database
 * into rows, sizes them with getColumnsOnPage, and builds each view with addButton. Taps either
 * call parent.navigate with a Bundle of frame options or start an Intent directly, and every
 * handler reports the tap through Report2GoApp.trackAction.
 */
package com.synero.report2gov.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.AppFeature;
import com.synero.report2gov.objects.MainFrameFragment;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * AppFeaturesFragment
 * 		Displays one page of the main menu as a grid of feature
 * 		buttons, each navigating to its feature when pressed.
 *
 */
public class AppFeaturesFragment extends Fragment {
    /**
     * Sent as category and action with every menu tap; the tapped button's label is the third
     * tracking argument.
     */
    public static final String TRACKING_CATEGORY = "ui_action";
    public static final String TRACKING_ACTION = "Pressed main menu button";

    /**
     * Page index compared with getPage's page counter, which starts at 0.
     */
    int mNum;
    /**
     * Static, so every instance shares one pair of limits, and each onCreate overwrites them for
     * all fragments.
     */
    private static int MAX_ROWS;
    private static int MAX_COLUMNS;

    private View view;
    /**
     * Field initializers run at construction, before the fragment is attached, when getActivity
     * returns null; context and parent are only usable after onCreate reassigns them.
     */
    private Context context = getActivity();
    private MainFrameActivity parent = (MainFrameActivity) context;

    TableLayout buttonGrid;
    int numRows;
    
    /**
     * onCreateView
     * 		Holds a table layout for the menu page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.v_app_features_grid, container, false);

        buttonGrid = (TableLayout) v.findViewById(R.id.buttonGrid);
        // With a display density of 2.0, 5 dp becomes 10 px on each side.
        int pad = dpToPx(context, 5);
        buttonGrid.setPadding(pad, pad, pad, pad);
        // Page contents depend on mNum and the grid limits, so this relies on onCreate having
        // already run.
        buttonGrid = addButtons(buttonGrid);
        if (numRows < 3) {
            v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // addButtons gives each row a layout weight of 1.0, so with the sum set to MAX_ROWS each
        // row gets an equal share of the height.
        buttonGrid.setWeightSum(MAX_ROWS);
        buttonGrid.setStretchAllColumns(true);
        buttonGrid.setShrinkAllColumns(true);
        buttonGrid.forceLayout();
        
        v.forceLayout();        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * newInstance
     * 		Creates a fragment for the given page, using the
     * 		current row and column limits.
     * @param num page number
     * @return
     */
    public static AppFeaturesFragment newInstance(int num) {
        // Unlike the three-argument overload, this copies the current static limits, so it
        // inherits whatever the most recent onCreate stored, or zero before any fragment was
        // created.
        AppFeaturesFragment f = new AppFeaturesFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("MAX_ROWS", MAX_ROWS);
        args.putInt("MAX_COLUMNS", MAX_COLUMNS);
        f.setArguments(args);
        return f;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 5 dp at
        // density 1.5 is 7.5 + 0.5 = 8 px.
        int px = (int)(dp * (displayMetrics.density) + 0.5);
        return px;
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Same rounding in reverse: 15 px at density 2.0 is 7.5 + 0.5 = 8 dp.
        int dp = (int)(px / (displayMetrics.density) + 0.5);
        return dp;
    }

    public static AppFeaturesFragment newInstance(int num, int rows, int cols) {
        AppFeaturesFragment f = new AppFeaturesFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("MAX_ROWS", rows);
        args.putInt("MAX_COLUMNS", cols);
        f.setArguments(args);
        return f;
    }

    /**
     * onCreate
     * 		Reads the page number and grid limits from the arguments.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment shows page 1 of a 3-row, 1-column grid; with arguments
        // but a missing key, getInt yields 0 instead.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        MAX_ROWS = getArguments() != null ? getArguments().getInt("MAX_ROWS") : 3;
        MAX_COLUMNS = getArguments() != null ? getArguments().getInt("MAX_COLUMNS") : 1;
        context = getActivity();
        parent = (MainFrameActivity) context;
    }

    /**
     * Sums the column widths of each row and returns the widest row; rows weighing 2, 3 and 1 give
     * 3. The array must hold at least MAX_ROWS lists.
     */
    public int getColumnsOnPage(ArrayList<AppFeature>[] buttons) {
        int numCols = 0;
        int rowWeight[] = new int[MAX_ROWS];

        for(int i=0; i<MAX_ROWS; i++) {
            rowWeight[i] = 0;
            for(AppFeature button : buttons[i]) {
                rowWeight[i] += button.columnsWide;
            }
        }

        for(int i=0; i<MAX_ROWS; i++)
            numCols = Math.max(numCols, rowWeight[i]);

        return numCols;
    }

    /**
     * Packs features greedily into MAX_ROWS rows and counts pages until the requested one is
     * complete.
     */
    public ArrayList<AppFeature>[] getPage(int pageNum) {
        int curPage = 0;
        ArrayList<AppFeature> buttons =
                SessionManager.getInstance(getActivity()).GetFeaturesDb().getButtons();
        ArrayList<AppFeature>[] temp;
        ArrayList<AppFeature>[] result;
        temp = new ArrayList[MAX_ROWS];
        result = new ArrayList[MAX_ROWS];
        // minWeight starts at 0, matching the all-zero row weights, so the first button lands in
        // row 0.
        int minRow=0;
        int minWeight = 0;
        int rowWeight[] = new int[MAX_ROWS];
        for(int i=0; i<MAX_ROWS; i++) {
            rowWeight[i] = 0;
            temp[i] = new ArrayList<AppFeature>();
            result[i] = new ArrayList<AppFeature>();
        }

        if (buttons.size() > 0) {
            for (AppFeature button : buttons) {
                // place the button in the first row with the lowest weight
                for(int k=0; k<MAX_ROWS; k++) {
                    if (minWeight == rowWeight[k]) {
                        minRow = k;
                        break;
                    }
                }
                temp[minRow].add(button);
                result[minRow].add(button);
                rowWeight[minRow] += button.columnsWide;
                // Seeding the minimum with the updated row before scanning all rows gives the new
                // lightest row weight.
                minWeight = rowWeight[minRow];
                for(int k=0; k<MAX_ROWS; k++) {
                    minWeight = Math.min(minWeight, rowWeight[k]);
                }
                // every row is full: this page is complete
                if (minWeight >= MAX_COLUMNS) {
                    if (curPage == pageNum) {
                        return result;
                    } else {
                        curPage++;

                        // Clears every row so the next button starts page curPage at row 0.
                        for(int i=0; i<MAX_ROWS; i++) {
                            rowWeight[i] = 0;
                            temp[i] = new ArrayList<AppFeature>();
                            result[i] = new ArrayList<AppFeature>();
                            minWeight = 0;
                        }
                    }
                }
            }
        }
        // Reached when the buttons run out; it returns what was packed since the last complete
        // page, which is empty if that page ended exactly on the last button, whatever pageNum was
        // asked for.
        return result;
    }

    /**
     * addButton
     * 		Dynamically adds a button to the table row, setting the
     * 		button label and action for its feature type.
     * @param thisRow
     * @param thisButton
     * @param thisWeight
     * @return
     */
    public TableRow addButton(TableRow thisRow, AppFeature thisButton, float thisWeight) {
        View nButton;
        final Context context = getActivity();
        
        final String label = thisButton.label;
        final String uri = thisButton.uri;
        final String iconsJson = thisButton.icons;
        final boolean fixZoom = thisButton.fixZoom;
        final AppFeature _button = thisButton;
        // Stays true only for the handled type strings; an unknown type gets no click listener and
        // its view is never added to the row.
        Boolean typeExists = true;
       
        int pad = dpToPx(context, 3);

        LinearLayout buttBox = new LinearLayout(context);
        buttBox.setPadding(pad, 1, pad, 1);

        if (thisButton.hasImage()) {
            nButton = new ImageView(context);
            // Decodes the feature's stored image bytes into the bitmap shown in place of a text
            // button.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(thisButton.image, 0, thisButton.image.length);
            ((ImageView)nButton).setImageBitmap(decodedByte);
        } else {
            nButton = new Button(context);
            ((Button)nButton).setMaxLines(1);
            ((Button)nButton).setText(thisButton.label);
            ((Button)nButton).setBackgroundColor(getResources().getColor(R.color.custom_button_bg));
            ((Button)nButton).setTextColor(getResources().getColor(R.color.custom_button_text));
            // Text buttons get taller vertical padding than image buttons, whose box keeps 1 px.
            buttBox.setPadding(pad, 10, pad, 10);
        }

        if (thisButton.type.equals("Map")) {
        	nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                	bundle.putString("FrameTitle", label);
                    // The fallbackUri field is reused here as a custom label, and only when it is
                    // non-empty.
                    if(_button.fallbackUri != null && _button.fallbackUri.length() > 0)
                        bundle.putString("CustomLabel", _button.fallbackUri);
                    if(_button.address != null)
                        bundle.putString("SearchQuery", _button.address);
                    if(_button.reqType != 0)
                        bundle.putLong("RequestFilter", _button.reqType);
                    if(_button.hidegisdata)
                        bundle.putBoolean("hidegisdata", _button.hidegisdata);
                    parent.navigate(MainFrameFragment.REPORT_MAP_FRAME_ID, bundle);
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }
            });
        } else if (thisButton.type.equals("BusMap")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FrameTitle", label);
                    // Same map frame as the Map type, but flagged to use Firebase and without
                    // search, filter or GIS options.
                    bundle.putBoolean("UseFirebase", true);
                    if(_button.fallbackUri != null && _button.fallbackUri.length() > 0)
                        bundle.putString("CustomLabel", _button.fallbackUri);
                    parent.navigate(MainFrameFragment.REPORT_MAP_FRAME_ID, bundle);
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }
            });
        } else if (thisButton.type.equals("RSSFeed")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // uri and iconsJson hold JSON arrays of feed addresses and matching icons.
                    String[] url = null;
                    String[] icon = null;
                    try {
                        // uri and iconsJson are both parsed before url is allocated, so a
                        // malformed string in either leaves url null.
                        JSONArray urls = new JSONArray(uri);
                        JSONArray icons = new JSONArray(iconsJson);
                        url = new String[urls.length()];
                        icon = new String[icons.length()];
                        for(int i=0; i<urls.length(); i++)
                            url[i] = urls.getString(i);
                        for(int i=0; i<icons.length(); i++)
                            icon[i] = icons.getString(i);
                    } catch (Exception ex) {
                        Log.d("RSS", "Parse error -> " + ex.getMessage());
                    }

                    // On a parse failure nothing opens, but the tap below is still tracked.
                    if(url != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FrameTitle", label);
                        bundle.putStringArray("RssListUrls", url);
                        bundle.putStringArray("RssListIcons", icon);
                        parent.navigate(MainFrameFragment.RSS_LIST_FRAME_ID, bundle);
                    }
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }
            });
        } else if (thisButton.type.equals("InternalURI")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Bundle bundle = new Bundle();
                	bundle.putString("FrameTitle", label);
                	bundle.putString("WebViewUrl", uri);
                    bundle.putBoolean("WebViewFixZoom", fixZoom);
                    parent.navigate(MainFrameFragment.WEB_VIEW_FRAME_ID, bundle);
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }            	
            });
        } else if (thisButton.type.equals("ExternalURI")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Unlike LaunchApp, this start has no catch, so a URI no activity can handle
                	// is not intercepted here.
                	Uri uriUrl = Uri.parse(uri);
	                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	                startActivity(launchBrowser);
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }            	
            });
        } else if (thisButton.type.equals("PhoneCall")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	    			Uri uriUrl = Uri.parse("tel:" + uri);
	    			// ACTION_CALL dials without the dialer's own confirmation, so the dialog below
	    			// is the user's only chance to cancel.
	    			final Intent callIntent = new Intent(Intent.ACTION_CALL, uriUrl);
	    			AlertDialog dlg = new AlertDialog.Builder(context)
	    	    	    .setTitle((label != null) ? label : "Place Call")
	    	    	    .setMessage("Want to dial " + uri + "?")
	    	    	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	    	        public void onClick(DialogInterface _dialog, int whichButton) {
	    	    	        	startActivity(callIntent);
	    	    	        }})
	    	    	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	    	        }
	    	    	     }).create();
	    	    	     dlg.show();
                    // Tracking happens when the dialog is shown, whether or not the call is
                    // placed.
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }            	
            });
        } else if (thisButton.type.equals("LaunchApp")) {
            nButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Uri appUri = Uri.parse(_button.uri);
                    Uri fallback = (_button.fallbackUri != null) ? Uri.parse(_button.fallbackUri) : null;

                    Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
                    // When the app URI cannot be opened, the fallback URI, if any, is opened instead.
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Any exception from the first start triggers the fallback; with no
                        // fallback the tap does nothing visible but is still tracked.
                        if (fallback != null) {
                            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, fallback);
                            startActivity(fallbackIntent);
                        }
                    }
                    Report2GoApp.trackAction(TRACKING_CATEGORY, TRACKING_ACTION, _button.label, 0);
                }
            });
        } else {
            typeExists = false;
        }

        if (typeExists) {
            // Zero width plus weight lets the row split its width by weight against its weight sum
            // of MAX_COLUMNS.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, thisWeight);
            params.gravity = Gravity.CENTER_VERTICAL;

            // The button fills its padded box completely.
            LinearLayout.LayoutParams nParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            buttBox.addView(nButton, nParams);
            thisRow.addView(buttBox, params);
        }
        nButton.setVisibility(View.VISIBLE);
        nButton.invalidate();

        // shrink the label font until the text fits the button width
        if (!thisButton.hasImage() && typeExists) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            float scaledDensity = dm.scaledDensity;

            int maxFont;
            float curFont;
            int width;
            float weight;
            // Converts the pixel text size to sp, the unit the measuring loop and
            // setTextSize(float) work in.
            curFont = ((Button) nButton).getTextSize() / scaledDensity;

            Rect bounds = new Rect();
            Paint p = new Paint();
            p.setTypeface(((Button) nButton).getTypeface());
            // The Paint measures at the sp value in raw pixels, so bounds are later multiplied by
            // scaledDensity to compare with a pixel width.
            p.setTextSize(curFont);
            p.getTextBounds(thisButton.label, 0, thisButton.label.length(), bounds);

            // The box's params are the TableRow.LayoutParams set above, a subclass of
            // LinearLayout.LayoutParams, so weight is thisWeight.
            weight = ((LinearLayout.LayoutParams)buttBox.getLayoutParams()).weight;
            // Estimated button width: screen width less 60 px, shared by weight over MAX_COLUMNS,
            // less both side paddings. At 1080 px wide, weight 1, 3 columns and 6 px padding: 1020
            // / 3 = 340, minus 12 gives 328.
            width = (int)(((dm.widthPixels - 60) * weight / MAX_COLUMNS)) - 2 * buttBox.getPaddingLeft();
            maxFont = (int) curFont;
            // Each pass measures at maxFont and then lowers it by one, so the last size measured,
            // the one that fits, is maxFont + 1. The final size never exceeds the original.
            while (bounds.right * scaledDensity > width) {
                p.setTextSize(maxFont);
                p.getTextBounds(thisButton.label, 0, thisButton.label.length(), bounds);
                maxFont--;
            }

            ((Button) nButton).setTextSize(Math.min(maxFont + 1, curFont));
            nButton.invalidate();
        }
        thisRow.setMinimumHeight(buttBox.getMeasuredHeight());
        thisRow.invalidate();
        return thisRow;
    }

    /**
     * addButtons
     * 		Adds all buttons to the page.
     * @param myTable
     * @return
     */
    public TableLayout addButtons(TableLayout myTable) {
		ArrayList<AppFeature>[] buttons;
        // Returns MAX_ROWS lists, one per row, each possibly empty.
        buttons = getPage(mNum);
		
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;

		if (buttons.length > 0) {
            Button emptyText;

            Context context = getActivity();
            int numCols = getColumnsOnPage(buttons);
            float _weight = 1;
            TableRow[] tr;
            int rowWeight[] = new int[MAX_ROWS];

            tr = new TableRow[MAX_ROWS];
            // A page narrower than the grid scales widths so its buttons span three quarters of
            // the row. With 3 columns and a widest row of 2, the factor is 2.25 / 2 = 1.125, and a
            // row of two width-1 buttons takes 2.25 of the 3 weight units.
            if (numCols < MAX_COLUMNS)
                _weight = (MAX_COLUMNS * 0.75f) / numCols;

            for(int i=0; i<MAX_ROWS; i++) {
                tr[i] = new TableRow(context);
                tr[i].setLayoutParams(params);
                tr[i].setGravity(Gravity.CENTER_VERTICAL);
                if (numCols < MAX_COLUMNS) {
                    // setGravity replaces the vertical gravity set just before, so narrow pages
                    // are centred horizontally only.
                    tr[i].setGravity(Gravity.CENTER_HORIZONTAL);
                }

                tr[i].setWeightSum(MAX_COLUMNS);
            }

            for(int i=0; i<MAX_ROWS; i++) {
                for (AppFeature button : buttons[i]) {
                    tr[i] = addButton(tr[i], button, button.columnsWide * _weight);
                    // Counts widths so rows that received no buttons can be found below.
                    rowWeight[i] += button.columnsWide;
                }
            }

            // Reset so the placeholder spans the full MAX_COLUMNS weight.
            _weight = 1;
            for(int i=0; i<MAX_ROWS; i++) {
                // hidden placeholder keeps the row at a button's height
                if (rowWeight[i] == 0) {
                    emptyText = new Button(context);
                    emptyText.setSingleLine(true);
                    emptyText.setText("Empty Button");
                    tr[i].addView(emptyText, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, MAX_COLUMNS * _weight));
                    emptyText.setVisibility(View.GONE);
                    emptyText.invalidate();
                    // Passing 0 for both specs means UNSPECIFIED, so the placeholder reports its
                    // natural single-line height even though it is GONE.
                    emptyText.measure(0, 0);
                    tr[i].setMinimumHeight(emptyText.getMeasuredHeight());
                    tr[i].invalidate();
                }

                // Every row is added, empty or not, so the page always has MAX_ROWS rows of equal
                // weight.
                myTable.addView(tr[i], params);
                tr[i].requestLayout();
                myTable.invalidate();
                myTable.forceLayout();
            }
		}
		return myTable;
	}

}
