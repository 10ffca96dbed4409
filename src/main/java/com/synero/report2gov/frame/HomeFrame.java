/*
 * Builds the home screen: a grid of feature buttons split into swipeable pages, a row of dots
 * marking the current page, and a welcome slideshow. onCreateView loads the grid size into the
 * static MAX_ROWS and MAX_COLUMNS and opens the feature store. Then initRefs wires the pager and
 * calls setupButtons, which counts pages with pageCount, itself built on getPage's row packing.
 * When the arguments ask for it, GetAppSettingsUpdate pulls fresh settings in the background,
 * stores them if they changed, then resets the grid size and rebuilds the pages and slideshow.
 */
package com.synero.report2gov.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.model.AppFeaturesDB;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.AppSettingsDb;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.AppFeature;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.view.AppFeaturesFragment;
import com.synero.report2gov.view.SlideshowFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomeFrame extends MainFrameFragment {

	/**
	 * Argument key; a true boolean under it makes the frame pull fresh settings once its views are
	 * built.
	 */
	public static final String BUNDLE_UPDATE = "update_settings";
	private static Context context;

	ButtonPageAdapter mAdapter;
	ViewPager controls;
	private View view;
	private AppFeaturesDB db;
	/**
	 * Grid size per page, shared by every instance and read by getPage and the static
	 * ButtonPageAdapter; set in onCreateView and again after a settings pull.
	 */
	public static int MAX_ROWS;
	public static int MAX_COLUMNS;
	private RelativeLayout featuresContainer;
	private LinearLayout dotsLayout;
	private TextView[] dotsText;
	/**
	 * Number of pages, and so of dots; stays 0 while there are no buttons.
	 */
	private int dotsCount = 0;
	/**
	 * Cleared in onDestroy so a later setupButtons leaves the pager and dots alone.
	 */
	private boolean doesExist = true;
    private boolean requiresUpdate = false;

	public HomeFrame() {
		frameId = HOME_FRAME_ID;
	}

    /**
     * Puts nothing in outState; the pages are rebuilt from the stored settings and buttons on
     * every onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.f_home, container, false);
		context = Report2GoApp.getAppContext();

		AppSettingsDb appSettingsDb = SessionManager.getInstance(
				context).GetAppSettingsDb();
		AppSettings appSettings = appSettingsDb.getSettings();
		// Must be set before initRefs, since setupButtons pages the buttons with these sizes.
		HomeFrame.MAX_COLUMNS = appSettings.columns_per_page;
		HomeFrame.MAX_ROWS = appSettings.rows_per_page;

		db = SessionManager.getInstance(context).GetFeaturesDb();

		initRefs();
		setHasOptionsMenu(false);

		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.app_name));

        parentActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Without arguments the flag stays false and no pull is made.
        if(this.getArguments() != null){
            this.requiresUpdate = this.getArguments().getBoolean(BUNDLE_UPDATE);
        }

        super.onCreate(savedInstanceState);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		getActivity().invalidateOptionsMenu();

		parentActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		doesExist = false;
		super.onDestroy();
	}

	@Override
	public boolean handleItemSelected(MenuItem item) {
		return false;
	}

	private void initRefs() {
		// Pages come from the activity's fragment manager, not the child manager used for the
		// slideshow.
		mAdapter = new ButtonPageAdapter(parentActivity.getSupportFragmentManager());

		controls = (ViewPager) view.findViewById(R.id.pager);
		controls.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Greys every dot, then colours the selected one; dots are built only when there are
			// at least two pages.
			@Override
			public void onPageSelected(int selected) {
				for (int i = 0; i < dotsCount; i++) {
					dotsText[i].setTextColor(Color.GRAY);
				}

				dotsText[selected].setTextColor(getResources().getColor(
						R.color.dot_selected));
			}
		});
		dotsLayout = (LinearLayout) view.findViewById(R.id.dots_count);
		dotsLayout.setPadding(0, 0, 0, 0);
		setupButtons();
		// The welcome slideshow, kept when the frame is restored.
		if (getChildFragmentManager().findFragmentById(R.id.slideshow) == null)
			getChildFragmentManager().beginTransaction().add(R.id.slideshow, new SlideshowFragment()).commit();
		
		parentActivity.setTitle(getResources().getString(R.string.app_name));

        // The pull starts after setupButtons, so the stored buttons show first and are rebuilt
        // once the task ends.
        if(requiresUpdate){
            new GetAppSettingsUpdate().execute();
        }
	}
	
	/**
	 * Packs the stored buttons, in order, into MAX_ROWS rows: each button goes to the first row
	 * with the least total width, and a page is full once even the shortest row reaches
	 * MAX_COLUMNS. Full pages before pageNum are discarded; the requested page is returned when it
	 * fills or when the buttons run out. Example with 2 rows, 2 columns and widths 1,1,2,1: row
	 * widths become [1,0], [1,1], [3,1], [3,2], so page 0 holds all four and page 1 is empty.
	 */
	public ArrayList<AppFeature> getPage( int pageNum ){
		ArrayList<AppFeature> result = new ArrayList<AppFeature>( );
		int[] rowWeight;
		ArrayList<AppFeature>[] rowButtons;
		
		rowButtons = new ArrayList[MAX_ROWS];
		
		ArrayList<AppFeature> buttons = SessionManager.getInstance(getActivity()).GetFeaturesDb().getButtons();
		int minWeight = 0;
		int minRow = 0;
		int curPage = 0;
		rowWeight = new int[MAX_ROWS];
		
		for( int i = 0; i < MAX_ROWS; ++i ){
			rowWeight[i] = 0;
			rowButtons[i] = new ArrayList<AppFeature>( );
		}
		
		if( buttons.size( ) > 0 ){
			for( AppFeature b : buttons ){
				// find the first row with the least weight
				for( int i = 0; i < MAX_ROWS; ++i )
					if( minWeight == rowWeight[i] ){
						minRow = i;
						break;
					}
				rowButtons[minRow].add( b );
				result.add( b );
				
				rowWeight[minRow] += b.columnsWide;
				// Recompute the shortest row so the next placement and the full-page test use it.
				minWeight = rowWeight[minRow];
				for( int i = 0; i < MAX_ROWS; ++i )
					minWeight = Math.min( minWeight, rowWeight[i] );
				
				// A wide button may push one row past MAX_COLUMNS; the page still ends only when
				// every row has reached it.
				if( minWeight >= MAX_COLUMNS ){
					if( curPage == pageNum )
						break;
					curPage += 1;
					for( int i = 0; i < MAX_ROWS; ++i ){
						rowWeight[i] = 0;
						rowButtons[i] = new ArrayList<AppFeature>( );
						result = new ArrayList<AppFeature>( );
						minWeight = 0;
					}
				}
			}
		}		
		// True when the buttons ran out before the requested page was reached.
		if( curPage != pageNum )
			result.clear( );
		
		return result;
	}
	
	/**
	 * Counts pages by asking getPage for 0, 1, 2 and so on until one comes back empty; the empty
	 * page is not counted. With the example above, page 0 has four buttons and page 1 is empty, so
	 * the count is 1. Each probe repacks the whole button list.
	 */
	public int pageCount( ){
		boolean done = false;
		int page = 0;
		while( !done ){			
			ArrayList<AppFeature> p = getPage( page );
			if( p != null )
				if( p.size( ) > 0 )
					page++;
				else{
					done = true;
					page--;
				}
			else{
				done = true;
				page--;
			}
		}
		
		return page + 1;
	}

	private void setupButtons() {
		// Old dots are dropped so a rebuild after a settings pull does not append a second set.
		dotsLayout.removeAllViews();

		final ArrayList<AppFeature> buttons = db.getButtons();
		// With no buttons the home grid is skipped and the report map is opened instead.
		if (buttons.size() > 0) {
			dotsCount = pageCount( );

			if (doesExist) {
				mAdapter.setCount(dotsCount);
				controls.setAdapter(mAdapter);

				// A single page gets no dots.
				if (dotsCount > 1) {
					dotsText = new TextView[dotsCount];
					for (int i = 0; i < dotsCount; i++) {
						dotsText[i] = new TextView(context);
						dotsText[i].setText(".");
						dotsText[i].setTextSize(50);
						dotsText[i].setPadding(0, 0, 0, 0);
						dotsText[i].setTypeface(Typeface.SERIF, Typeface.BOLD);
						dotsText[i].setTextColor(getResources().getColor(
								R.color.dot_normal));

						dotsLayout.addView(dotsText[i]);
						dotsText[i].requestLayout();
					}

					// The pager opens on page 0, so its dot starts selected.
					dotsText[0].setTextColor(getResources().getColor(
							R.color.dot_selected));
					dotsLayout.requestLayout();
				}

				Report2GoApp.trackScreen("Main Menu");
				Report2GoApp.trackAction("ui_action", "Load Main Menu",
						"loaded");
			}
		} else
			parentActivity.navigate(REPORT_MAP_FRAME_ID);
	}

    /**
     * Pulls the app settings for the current brand, stores them only when they differ from the
     * last pulled copy, then stores the upload size limits and rebuilds the screen.
     */
    private class GetAppSettingsUpdate extends AsyncTask<Void, Void, Void> {
        Context context;
        AppFeaturesDB featuresDb;
        AppSettingsDb settingsDb;

        @Override
        public void onPreExecute(){
            super.onPreExecute();

            // Taken before the background run; doInBackground uses it for every store and client
            // lookup.
            this.context = parentActivity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                long customer_id = Config.instance(context).getBrandId();
                AggregatorApiClient apiClient = AggregatorApiClient.getInstance(context);
                JSONObject appSettingsObject = apiClient.pullAppSettings( customer_id );

                SharedPreferences prefs = parentActivity.getPreferences(Context.MODE_PRIVATE);

                // The last pulled settings are kept as JSON text in the activity's preferences; an
                // equal string means nothing changed, so neither store is rewritten. The text is
                // saved only after both stores are updated.
                String lastAppSettings = prefs.getString("LAST_APP_SETTINGS", "");

                if(!lastAppSettings.equals(appSettingsObject.toString())) {
                    featuresDb = SessionManager.getInstance(context).GetFeaturesDb();
                    featuresDb.setButtons(appSettingsObject);
                    featuresDb.close();

                    settingsDb = SessionManager.getInstance(context).GetAppSettingsDb();
                    settingsDb.updateSettings(appSettingsObject);

                    prefs.edit().putString("LAST_APP_SETTINGS", appSettingsObject.toString()).apply();
                }

                // When the settings were unchanged the store was not fetched above, but the size
                // limits below still need it.
                if( settingsDb == null )
                    settingsDb = SessionManager.getInstance(context).GetAppSettingsDb();

                int maxFileSize = apiClient.pullMaxFileSize( );
                int maxRequestSize = apiClient.pullMaxRequestSize( );
                // Zero or negative limits leave the stored values as they are.
                if( maxFileSize > 0 )
                	settingsDb.setMaxFileSize( maxFileSize );
                if( maxRequestSize > 0 )
                	settingsDb.setMaxRequestSize( maxRequestSize - 1024 ); // subtract 1Kb to allow for building the remaining 
                													   // request string

            } catch (Exception ex) {
                // Any failure ends the pull; updates made before it stay stored, and only errors
                // with a message are logged.
                if( ex != null ){
                    if( ex.getMessage( ) != null )
                        Log.e("AppSettings", ex.getMessage());
                }

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result){
            super.onPostExecute(result);
            // The pulled settings may bring other buttons and grid limits, and a slideshow: rebuild
            // the pages and the slideshow.
            if (isAdded()) {
                // Reads the settings as just stored, so the new grid size is in place before
                // setupButtons repages the buttons.
                AppSettings appSettings = SessionManager.getInstance(context).GetAppSettings();
                MAX_COLUMNS = appSettings.columns_per_page;
                MAX_ROWS = appSettings.rows_per_page;
                setupButtons();
                // commitAllowingStateLoss lets the replace go through even if the task ends after
                // the activity saved its state, where commit would throw.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.slideshow, new SlideshowFragment()).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Serves one AppFeaturesFragment per page, built from its position and the current static grid
     * size; reports a single page until setCount is called.
     */
    public static class ButtonPageAdapter extends FragmentStatePagerAdapter {
        private int NUM_ITEMS = 1;

        public ButtonPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            return AppFeaturesFragment.newInstance(position, MAX_ROWS,
                    MAX_COLUMNS);
        }

        public void setCount(int nCount) {
            this.NUM_ITEMS = nCount;
        }
    }
}
