/*
 * Hosts the app's main screen: a toolbar with a navigation drawer, one content frame holding a
 * single MainFrameFragment at a time, and the sign-in and registration dialogs. Drawer clicks go
 * through navToItem and selectItem. Search intents, view links, notification extras and favorite
 * results go through navigate(frameId, bundle), which reuses the current frame, starts a
 * sub-activity, pops to an existing back-stack entry, or pushes a new fragment. rootFragment and
 * currentFragment are the state every path reads and updates, so each transaction is paired with
 * an assignment to currentFragment. Login, registration, logout and password reset run as ApiTask
 * subclasses that update the dialogs and drawer when they finish, and loginAction with loginBundle
 * carry the destination to open after sign-in.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.google.android.c2dm.C2DMessaging;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.synero.report2gov.C2DMHelper;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.frame.HomeFrame;
import com.synero.report2gov.frame.ReportMapFrame;
import com.synero.report2gov.frame.RequestListFrame;
import com.synero.report2gov.frame.RssListFrame;
import com.synero.report2gov.frame.UserSettingsFrame;
import com.synero.report2gov.frame.WebViewFrame;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.sync.SyncManager;
import com.synero.report2gov.utils.ApiExceptionUserReporter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class MainFrameActivity extends AppCompatActivity {
    /**
     * Passed to setResult by LogoutTask, on success and on API failure alike, so whatever started
     * this activity can tell a sign-out from RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_LOGOUT = 600;

    /**
     * Positions handed to navToItem and selectItem. The drawer listener maps menu item ids onto
     * these values; they are not menu indexes, which onPrepareOptionsMenu uses separately.
     */
    public static final int NAV_DRAWER_HOME = 0;
    public static final int NAV_DRAWER_FAVORITES = 1;
    public static final int NAV_DRAWER_ACCOUNT = 2;
    public static final int NAV_DRAWER_REQUESTS = 3;
    public static final int NAV_DRAWER_ABOUT = 4;
    public static final int NAV_DRAWER_SIGN_OUT = 5;
    public static final int NAV_DRAWER_RATE_APP = 6;

    /**
     * Intent extra keys read in onCreate and again in onNewIntent. A missing EXTRA_REQUEST_ID
     * reads as -2, which navigate treats as no request to open.
     */
    public static final String EXTRA_REQUEST_ID = "extra_request_id";
    public static final String EXTRA_FRAME_ID = "extra_frame_id";
    public static final String EXTRA_ERRORS = "extra_error_list";

    /**
     * Request code for FavoritesSubActivity. onActivityResult only records it, and onPostResume
     * acts on it once the activity has resumed.
     */
    public static final int FAVORITE_SELECT = 23;
    private int counter = 0;

    private DrawerLayout drawerLayout;
    private ActionBar actionBar;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private SearchView searchView;
    private NavigationView navigationView;
    private MenuItem searchItem;

    /**
     * Built lazily by getIcons and kept here, because setMenu runs on every drawer close and would
     * otherwise rebuild all seven drawables each time.
     */
    private IconDrawable icon_home;
    private IconDrawable icon_favorite;
    private IconDrawable icon_account;
    private IconDrawable icon_requests;
    private IconDrawable icon_about;
    private IconDrawable icon_sign_out;
    private IconDrawable icon_feedback = null;

    /**
     * Created once by initDialogs and reused. callLoginDialog creates them on demand when init was
     * skipped, as happens when the activity is recreated from saved state.
     */
    private Dialog loginDialog;
    private Dialog registerDialog;

    /**
     * rootFragment is the bottom frame, HomeFrame with the welcome screen or ReportMapFrame
     * without it, added with no back-stack entry. currentFragment is the frame now in
     * content_frame; several methods dereference it without a null check, so it must be set before
     * they run.
     */
    private MainFrameFragment rootFragment;
    private MainFrameFragment currentFragment;

    /**
     * Copied from AppSettings.use_welcome_screen in onCreate. It picks the root frame, decides
     * whether ReportMapFrame is the root, and makes the home frame keep the keyboard from resizing
     * the layout.
     */
    private boolean useWelcome;
    private boolean expectResult = false;
    /**
     * Destination to open after sign-in, set by callLoginDialog. The cancel buttons reset it to
     * NO_FRAME_ID, and LoginTask or RegisterTask reset it once they have navigated. loginBundle
     * travels with it and is passed to navigate unchanged.
     */
    private int loginAction = MainFrameFragment.NO_FRAME_ID;
    private Bundle loginBundle = null;

    /**
     * onActivityResult fills these and sets expectResult, and onPostResume consumes and clears
     * them. The navigation a result triggers therefore runs after the activity is resumed, when
     * fragment transactions can be committed.
     */
    private Intent resultIntent;
    private int requestValue;
    private int resultValue;

    /**
     * -2 means no request: navigate opens IssueDetailSubActivity only for -1 or more. extra_errors
     * becomes null when the intent has no EXTRA_ERRORS, because getStringArrayListExtra returns
     * null for a missing extra; navigate checks for that.
     */
    private long extra_request_id = -2;
    private int extra_frame_id = MainFrameFragment.NO_FRAME_ID;
    private ArrayList<String> extra_errors = new ArrayList<>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Handles an ACTION_SEARCH launch before any view or fragment is set up.
        handleIntent(getIntent());

        AppSettings appSettings = SessionManager.getInstance(this.getApplicationContext()).GetAppSettings();
        useWelcome = appSettings.use_welcome_screen;

        // Read before init, which opens extra_frame_id on top of the root once the root is added.
        extra_request_id = getIntent().getLongExtra(EXTRA_REQUEST_ID, -2);
        extra_frame_id = getIntent().getIntExtra(EXTRA_FRAME_ID, MainFrameFragment.NO_FRAME_ID);
        extra_errors = getIntent().getStringArrayListExtra(EXTRA_ERRORS);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Registers the FontAwesome font with Iconify before setMenu below calls getIcons to build
        // the first IconDrawable.
        Iconify.with(new FontAwesomeModule());

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        //If LoggedIn Show Logout.
        setMenu();

        // Maps each drawer menu id to a NAV_DRAWER_ position and hands it to navToItem, which
        // gives the current fragment the first chance to handle it. Every branch returns true, so
        // the clicked item is shown as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        //Checking if the item is in checked state or not, if not make it in checked state
                        if (!menuItem.isChecked()) {
                            menuItem.setChecked(true);
                        }

                        //Closing drawer on item click
                        drawerLayout.closeDrawers();

                        //Check to see which item was being clicked and perform appropriate action
                        switch (menuItem.getItemId()) {
                            case R.id.drawer_home:
                                navToItem(NAV_DRAWER_HOME);
                                return true;
                            case R.id.drawer_favs:
                                    navToItem(NAV_DRAWER_FAVORITES);
                                return true;
                            case R.id.drawer_account:
                                navToItem(NAV_DRAWER_ACCOUNT);
                                return true;
                            case R.id.drawer_requests:
                                navToItem(NAV_DRAWER_REQUESTS);
                                return true;
                            case R.id.drawer_about:
                                navToItem(NAV_DRAWER_ABOUT);
                                return true;
                            case R.id.drawer_sign_out:
                                navToItem(NAV_DRAWER_SIGN_OUT);
                                return true;
                            case R.id.drawer_feedback:
                                navToItem(NAV_DRAWER_RATE_APP);
                                return true;
                            default:
                                Toast.makeText(getApplicationContext(), "Something's Wrong", Toast.LENGTH_SHORT).show();
                                return true;
                        }
                    }
                });

        // Assigned after the listener above is registered. The listener reads drawerLayout only
        // when an item is clicked, and by then it is set.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Setup Drawer Toggle of the Toolbar
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                R.string.app_name) {

            // Rebuilds the drawer menu on every close, so a sign-in or sign-out that finished
            // while the drawer was shut shows up in the item set and the header username.
            @Override
            public void onDrawerClosed(View drawerView) {
                //Make sure menu items are correct.
                setMenu();
                invalidateOptionsMenu();
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which re-checks the drawer
                // item matching the current frame.
                invalidateOptionsMenu();
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Brings the toggle icon in line with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        //Only Create on First Load.
        if (savedInstanceState == null) {
            // On a recreation the fragment manager restores saved fragments itself, so init, which
            // adds the root, is skipped. rootFragment, currentFragment and fragmentManager stay
            // null until onResume fills them.
            init();
        }

        // View links are handled last, after init has set currentFragment, because every link
        // handler ends in navigate, which reads it.
        handleWebIntent(getIntent());
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        //Set Proper Drawer Layout Based on State.
        if(currentFragment != null){
            // Checks drawer items by index: 0 is home, 2 account, 3 requests. The indexes assume
            // the item order shared by left_drawer and left_drawer_so. With the welcome screen the
            // map is not the home item, so nothing is checked for it, and frames not listed leave
            // the previous check as it was.
            switch (currentFragment.getFrameId()){
                case MainFrameFragment.HOME_FRAME_ID:
                    navigationView.getMenu().getItem(0).setChecked(true);
                    break;
                case MainFrameFragment.REPORT_MAP_FRAME_ID:
                    if(!useWelcome) {
                        navigationView.getMenu().getItem(0).setChecked(true);
                    }
                    break;
                case MainFrameFragment.REQUEST_LIST_FRAME_ID:
                    navigationView.getMenu().getItem(3).setChecked(true);
                    break;
                case MainFrameFragment.USER_SETTINGS_FRAME_ID:
                    navigationView.getMenu().getItem(2).setChecked(true);
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Gets nav drawer icon based on ID.
     *
     * @param i
     *            nav drawer item id
     * @return nav drawer drawable icon
     */
    private IconDrawable getIcons(int i) {
        IconDrawable icon;

        // Each case returns the cached icon for its position, building it on first use with the
        // nav_drawer_icons color at action-bar size. An unknown position returns null.
        switch (i) {
            case NAV_DRAWER_HOME:
                if (icon_home == null) {
                    icon_home = new IconDrawable(this,
                            FontAwesomeIcons.fa_home)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_home;

                break;
            case NAV_DRAWER_FAVORITES:
                if (icon_favorite == null) {
                    icon_favorite = new IconDrawable(this,
                            FontAwesomeIcons.fa_star)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_favorite;

                break;
            case NAV_DRAWER_ACCOUNT:
                if (icon_account == null) {
                    icon_account = new IconDrawable(this,
                            FontAwesomeIcons.fa_user)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_account;

                break;
            case NAV_DRAWER_REQUESTS:
                if (icon_requests == null) {
                    icon_requests = new IconDrawable(this,
                            FontAwesomeIcons.fa_comment)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_requests;

                break;
            case NAV_DRAWER_ABOUT:
                if (icon_about == null) {
                    icon_about = new IconDrawable(this,
                            FontAwesomeIcons.fa_question)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_about;

                break;
            case NAV_DRAWER_SIGN_OUT:
                if (icon_sign_out == null) {
                    icon_sign_out = new IconDrawable(this,
                            FontAwesomeIcons.fa_sign_out)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_sign_out;

                break;
            case NAV_DRAWER_RATE_APP:
                if (icon_feedback == null) {
                    icon_feedback = new IconDrawable(this,
                            FontAwesomeIcons.fa_google)
                            .colorRes(R.color.nav_drawer_icons).actionBarSize();
                }
                icon = icon_feedback;
                break;
            default:
                icon = null;
        }

        return icon;
    }

    //Gets/Sets Username in Name Box
    private void setUsername() {
        // Header view 0 is the NavigationView header. Signed out, the name is emptied and made
        // INVISIBLE, which keeps its space in the header, unlike GONE.
        TextView username = (TextView) navigationView.getHeaderView(0).findViewById(R.id.username);
        if (loggedIn()) {
            UserProfile profile = SessionManager.getInstance(this.getApplicationContext()).getUserProfile();
            String subtitle = profile.getUserLogin();
            username.setText(subtitle);
            username.setVisibility(View.VISIBLE);
        } else {
            username.setText("");
            username.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the whole drawer menu. inflateMenu adds items to what is already there, so the old
     * menu is cleared first to avoid duplicates; any exception from clear is swallowed so the
     * inflate still runs. Signed in uses left_drawer with a sign-out icon; signed out uses
     * left_drawer_so, where drawer_sign_out is not looked up. The header name is refreshed last.
     */
    private void setMenu() {
        if (loggedIn()) {
            try {
                navigationView.getMenu().clear();
            }catch(Exception ignored){}

            navigationView.inflateMenu(R.menu.left_drawer);
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.drawer_home).setIcon(getIcons(NAV_DRAWER_HOME));
            menu.findItem(R.id.drawer_favs).setIcon(getIcons(NAV_DRAWER_FAVORITES));
            menu.findItem(R.id.drawer_account).setIcon(getIcons(NAV_DRAWER_ACCOUNT));
            menu.findItem(R.id.drawer_requests).setIcon(getIcons(NAV_DRAWER_REQUESTS));
            menu.findItem(R.id.drawer_about).setIcon(getIcons(NAV_DRAWER_ABOUT));
            menu.findItem(R.id.drawer_sign_out).setIcon(getIcons(NAV_DRAWER_SIGN_OUT));
            menu.findItem(R.id.drawer_feedback).setIcon(getIcons(NAV_DRAWER_RATE_APP));

        } else {
            try {
                navigationView.getMenu().clear();
            }catch(Exception ignored){}

            // Sets the same icons as the signed-in branch except sign-out, which is never looked
            // up in left_drawer_so.
            navigationView.inflateMenu(R.menu.left_drawer_so);
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.drawer_home).setIcon(getIcons(NAV_DRAWER_HOME));
            menu.findItem(R.id.drawer_favs).setIcon(getIcons(NAV_DRAWER_FAVORITES));
            menu.findItem(R.id.drawer_account).setIcon(getIcons(NAV_DRAWER_ACCOUNT));
            menu.findItem(R.id.drawer_requests).setIcon(getIcons(NAV_DRAWER_REQUESTS));
            menu.findItem(R.id.drawer_about).setIcon(getIcons(NAV_DRAWER_ABOUT));
            menu.findItem(R.id.drawer_feedback).setIcon(getIcons(NAV_DRAWER_RATE_APP));
        }
        setUsername();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items inflated. Search items are wired by setupSearch, which takes
        // the Menu to search as an argument.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {

        // With the welcome screen the root is HomeFrame, given update_settings=true when
        // LAST_APP_SETTINGS in this activity's private preferences is missing or empty. Without
        // it, the root is the map.
        if( useWelcome ){
            rootFragment = new HomeFrame();
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            String lastAppSettings = prefs.getString("LAST_APP_SETTINGS", "");
            if( "".equals(lastAppSettings) ) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("update_settings", true);
                rootFragment.setArguments(bundle);
            }
        }else{
            rootFragment  = new ReportMapFrame();
        }
        // Set before the commit and before navigate below, which reads currentFragment's frame id
        // rather than the fragment manager's state.
        currentFragment = rootFragment;

        fragmentManager = getSupportFragmentManager();
        // The root is added with no addToBackStack, so popping the whole stack always leaves it in
        // place. commit is asynchronous, which is why navigation relies on currentFragment rather
        // than querying the manager.
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out, android.R.anim.fade_in,android.R.anim.fade_out)
                .add(R.id.content_frame, currentFragment, currentFragment.getFrameTag())
                .commit(); //Fragment Transaction.

        //Initialize Dialogs for Use in App.
        initDialogs();

        // A frame requested by EXTRA_FRAME_ID opens on top of the root, after the dialogs exist.
        if( extra_frame_id != MainFrameFragment.NO_FRAME_ID ) {
            navigate(extra_frame_id);
        }

    }

    /**
     * Creates both dialogs with the keyboard always shown and binds their buttons once. The views
     * found while binding stay valid for the dialog's lifetime, so later methods look them up
     * again by id on the same dialogs.
     */
    private void initDialogs() {
        //Init Dialogs for Use Later
        loginDialog = new Dialog(this);
        registerDialog = new Dialog(this);

        //Init Login Dialog
        loginDialog.setTitle("Sign In");
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setCancelable(true);
        loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        bindLoginDialog(); //Bind on Init

        //Init Register Dialog
        registerDialog.setTitle("Create Account");
        registerDialog.setContentView(R.layout.dialog_register);
        registerDialog.setCancelable(true);
        registerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        bindRegisterDialog(); //Bind on Init

    }

    /**
     * Both the keyboard Done action and the Sign In button start a LoginTask when the email field
     * is non-empty; an empty password is still sent. The password field is cleared right after the
     * task is built, since the task already holds its own copy.
     */
    private void bindLoginDialog() {
        //Define Buttons Actions/etc.
        final Button cancel = (Button) loginDialog.findViewById(R.id.btn_login_cancel);
        final Button login = (Button) loginDialog.findViewById(R.id.btn_login_go);
        final TextView register = (TextView) loginDialog.findViewById(R.id.dlg_lnk_register);
        final TextView about = (TextView) loginDialog.findViewById(R.id.dlg_lnk_about);

        //Get Input Fields
        final EditText email = (EditText) loginDialog.findViewById(R.id.login_email);
        final EditText pass = (EditText) loginDialog.findViewById(R.id.login_password);

        // Kept as a local because inside the anonymous listeners this refers to the listener, not
        // the activity.
        final Activity activity = this;
        pass.setImeActionLabel("Sign In", EditorInfo.IME_ACTION_DONE);
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String username = email.getText().toString();
                        String password = pass.getText().toString();
                        if( username != null && password != null && username.length() > 0 ) {
                            new LoginTask(activity, username, password).execute();
                            pass.setText(""); //Clear Password Field
                        }
                    }
                    // Returning false leaves the editor's default Done handling in place after the
                    // task is started.
                    return false;
            }
        });
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String username = email.getText().toString();
                String password = pass.getText().toString();
                if( username != null && password != null && username.length() > 0 ){
                    new LoginTask(activity, username, password).execute();
                    pass.setText(""); //Clear Password Field
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancelling forgets the pending destination, so a later, unrelated sign-in does
                // not open it.
                loginAction = MainFrameFragment.NO_FRAME_ID;
                loginDialog.dismiss();
            }
        });

        //Set on Register Click Action for Dialog
        register.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // loginAction is left as it is when switching to registration, so RegisterTask can
                // go on to the same destination after the account is created.
                loginDialog.dismiss();
                registerDialog.show();
                registerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        about.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent( getApplicationContext(), AboutSubActivity.class );
                startActivity(intent);
            }
        });
    }

    /**
     * Registration requires all four fields to be non-empty; otherwise the allfieldsrequired toast
     * shows and nothing is sent. Unlike login, the fields are not cleared here;
     * showClearRegisterForm clears them after a successful registration.
     */
    private void bindRegisterDialog() {
        //Define Buttons Actions/etc.
        final Button cancel = (Button) registerDialog.findViewById(R.id.btn_register_cancel);
        final Button register = (Button) registerDialog.findViewById(R.id.btn_register_go);
        final EditText first = (EditText) registerDialog.findViewById(R.id.account_first_name);
        final EditText last = (EditText) registerDialog.findViewById(R.id.account_last_name);
        final EditText email = (EditText) registerDialog.findViewById(R.id.account_email);
        final EditText pass = (EditText) registerDialog.findViewById(R.id.account_password);

        final Activity activity = this;
        pass.setImeActionLabel("Register", EditorInfo.IME_ACTION_DONE);
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String firstname = first.getText().toString();
                        String lastname = last.getText().toString();
                        String username = email.getText().toString();
                        String password = pass.getText().toString();

                        if( firstname.length() == 0 || lastname.length() == 0 ||
                                username.length() == 0 || password.length() == 0){
                            Toast.makeText(activity, getResources().getString(R.string.allfieldsrequired), Toast.LENGTH_SHORT).show();
                        } else {
                            new RegisterTask(activity, firstname, lastname, username, password).execute();
                        }
                    }
                    return false;
            }
        });

        register.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String firstname = first.getText().toString();
                String lastname = last.getText().toString();
                String username = email.getText().toString();
                String password = pass.getText().toString();
                if( firstname.length() == 0 || lastname.length() == 0 ||
                        username.length() == 0 || password.length() == 0){
                    Toast.makeText(activity, getResources().getString(R.string.allfieldsrequired), Toast.LENGTH_SHORT).show();
                } else {
                    new RegisterTask(activity, firstname, lastname, username, password).execute();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                loginAction = MainFrameFragment.NO_FRAME_ID;
                registerDialog.dismiss();
            }
        });
    }

    /**
     * Asks SessionManager every time rather than caching, so a sign-in or sign-out made by any
     * task is seen at once.
     */
    public boolean loggedIn() {
        return SessionManager.getInstance(getApplicationContext()).isLoggedIn();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Then the current fragment may consume it through
        // handleBackPress. Only when neither happens does the activity pop its back stack,
        // finishing when the stack is empty.
        if (drawerLayout.isDrawerVisible(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if(currentFragment == null || !currentFragment.handleBackPress()){

            //Make sure we invalidate when we hit navigate back!
            invalidateOptionsMenu();

            super.onBackPressed(); //Pop Back Stack
            // Re-reads whichever fragment now sits in content_frame, since the pop may uncover a
            // fragment other than the one last pushed. For example, after going from the welcome
            // HomeFrame to RequestListFrame, back removes the list and shows HomeFrame again, and
            // the keyboard mode is set so the layout is not resized.
            currentFragment = (MainFrameFragment)fragmentManager.findFragmentById(R.id.content_frame);
            //Back on the welcome home frame: keep the keyboard from resizing the layout
            if(currentFragment != null && currentFragment.getFrameId() == MainFrameFragment.HOME_FRAME_ID && useWelcome) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    }

    /**
     * When the activity was recreated, init did not run, so this rebuilds fragmentManager and the
     * root. The root is chosen with the same rule as init and installed with replace, which swaps
     * out whatever fragment was restored into content_frame. When currentFragment is already set,
     * nothing changes here.
     */
    @Override
    protected void onResume() {
        //Restore the root fragment if needed.
        if ( fragmentManager == null ){
            fragmentManager = getSupportFragmentManager();
        }
        if( currentFragment == null ){
            if ( rootFragment == null ) {
                if( useWelcome ) {
                    rootFragment = new HomeFrame();
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    String lastAppSettings = prefs.getString("LAST_APP_SETTINGS", "");
                    if( "".equals(lastAppSettings) ) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("update_settings", true);
                        rootFragment.setArguments(bundle);
                    }
                }else{
                    rootFragment  = new ReportMapFrame();
                }
            }
            currentFragment = rootFragment;
            if( currentFragment != rootFragment ) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.content_frame, currentFragment, currentFragment.getFrameTag())
                        .commit(); //Fragment Transaction.
            }else{
                //Try Replacing Instead
                fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.content_frame, currentFragment, currentFragment.getFrameTag())
                        .commit(); //Fragment Transaction.
            }
        }
        Log.wtf("MainFrameActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        // Handles the result stored by onActivityResult once. For FAVORITE_SELECT with RESULT_OK,
        // the favorite's coordinates and address go to the map. For example, latitude 40.0 and
        // longitude -75.0 become FrameLatitude 40.0 and FrameLongitude -75.0, and with no welcome
        // screen navigate hands that bundle to the root map. RESULT_FIRST_USER shows how to add a
        // favorite and opens the map without a bundle. Other request or result codes are dropped.
        if( expectResult ) {
            switch ( requestValue ) {
                case FAVORITE_SELECT: //Favorites
                    if( resultValue == RESULT_OK) {
                        // Missing coordinate extras read as 0.0, so an OK result with no
                        // coordinates still reaches the map with zeros.
                        double mLatitude = resultIntent.getDoubleExtra("EXTRA_LATITUDE", 0);
                        double mLongitude = resultIntent.getDoubleExtra("EXTRA_LONGITUDE", 0);
                        String address = resultIntent.getStringExtra("EXTRA_ADDRESS");
                        Bundle mapBundle = new Bundle();
                        mapBundle.putDouble("FrameLongitude", mLongitude );
                        mapBundle.putDouble("FrameLatitude", mLatitude);
                        mapBundle.putString("FrameAddress", address);
                        navigate(MainFrameFragment.REPORT_MAP_FRAME_ID, mapBundle);
                    } else if(resultValue == RESULT_FIRST_USER ) {
                        new AlertDialog.Builder(this)
                                .setTitle("Add Favorite")
                                .setMessage("Select a location by dragging the pin, or by searching.  Then press the Star to add as a favorite.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();

                        navigate(MainFrameFragment.REPORT_MAP_FRAME_ID);

                    }
                    break;
            }
            expectResult = false;
            resultIntent = null;
        }
    }


     @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.wtf("MainFrameActivity", "onSaveInstanceState");
         super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Removes the content fragment with commitAllowingStateLoss, which does not throw after
        // state has been saved, as it may have been by the time the activity is destroyed.
        Fragment appFragment = fragmentManager.findFragmentById(R.id.content_frame);
       if(appFragment != null)
           fragmentManager.beginTransaction().remove(appFragment).commitAllowingStateLoss();
       super.onDestroy();
    }

    public void setupSearch(Menu menu) {
        // Returns without changes when the menu has no action_search item, the manifest gives this
        // activity no searchable info, or the item has no SearchView. The field is expanded by
        // default, and its text and hint colors are set through the framework ids search_plate and
        // search_src_text, looked up by name and skipped when not found.
        if(menu.findItem(R.id.action_search) != null ) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            SearchableInfo myInfo = searchManager.getSearchableInfo(getComponentName());

            if (myInfo == null || searchView == null){
                return;
            }

            searchView.setSearchableInfo(myInfo);

            searchView.setIconifiedByDefault(false);

            //Set Color for TextView
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            // getIdentifier returns 0 when the framework has no such id, and the null checks below
            // then skip the recoloring.
            View searchPlate = searchView.findViewById(searchPlateId);
            if (searchPlate != null) {
                int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
                if (searchText != null) {
                    searchText.setTextColor(getResources().getColor(R.color.search_view_text));
                    searchText.setHintTextColor(getResources().getColor(R.color.search_view_hint));
                }
            }
        }
    }

    public void destroySearch() {
        // Dropping both references turns hideSearch into a no-op until setupSearch runs again.
        searchView = null;
        searchItem = null;
    }

    public void hideSearch() {
        // Collapses only when setupSearch captured both the item and its SearchView.
        if(searchView != null && searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent first, so later getIntent calls see the new intent rather than the one that
        // created the activity.
        setIntent(intent);

        handleIntent(intent);
        handleWebIntent(intent);

        if(currentFragment == null ){
            currentFragment = rootFragment;
        }

        // Extras are re-read after the link handlers have already navigated. A missing request id
        // reads as -2, and a frame id other than NO_FRAME_ID is opened from the current frame.
        extra_request_id = intent.getLongExtra(EXTRA_REQUEST_ID, -2);
        extra_frame_id = intent.getIntExtra(EXTRA_FRAME_ID, MainFrameFragment.NO_FRAME_ID);
        extra_errors = intent.getStringArrayListExtra(EXTRA_ERRORS);

        if( extra_frame_id != MainFrameFragment.NO_FRAME_ID ) {
            navigate(extra_frame_id);
        }
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH is handled; the query text comes from SearchManager.QUERY and goes to
        // searchQuery.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchQuery(query);
        }
    }

    private void handleWebIntent(Intent intent) {
        //Called on Received Web Intent
        String action = intent.getAction();
        // For ACTION_VIEW links, a URL starting with the custom_scheme string followed by ":///"
        // goes to customUrl. Signed out, any other URL opens in the web view frame. Signed in,
        // paths containing /u/ or /U/ open in the web view, and anything else goes to HandleUrl to
        // find a matching request.
        if (Intent.ACTION_VIEW.equals(action)) {
            String url = intent.getDataString();

            // URLs of zero or one character are ignored.
            if( url.length() > 1 ){
                //Check for custom scheme
                String appName = getResources().getString(R.string.custom_scheme);
                if ( url.startsWith( appName+":///" ) ) {
                    customUrl(url);
                } else if (!loggedIn()) {
                    r2gMeUrl(url);
                } else {
                    if( url.contains("/u/") || url.contains("/U/")){
                        r2gMeUrl(url);
                    }else {
                       new HandleUrl(url).execute();
                   }
                }
            }
        }
    }

    private void customUrl(String url){
        Bundle bundle  = new Bundle();
        String action;
        String paramaters = "";
        int frameId;

        // Parses "<scheme>:///action/?key=value&key=value". The action is the text before "/?", or
        // before the first "/" when there is no "/?". For example,
        // "<scheme>:///view-request/?id=42" gives the remainder "view-request/?id=42", the action
        // "view-request" and the parameters "id=42". The id is then looked up in UserDataDb and,
        // if a local row exists, its local id drives IssueDetailSubActivity.
        String urlSplit1 = url.split(":///")[1];
        if( urlSplit1.contains("/?") ) {
            action = urlSplit1.split("/\\?")[0];
            paramaters = urlSplit1.split("/\\?")[1];
        }else{
            action = urlSplit1.split("/")[0];
        }

        //Get Main Action
        if(action.toLowerCase().equals("request-intake")){
            // Actions are compared in lower case. request-intake opens the map with the parsed
            // parameters; view-request targets the detail screen.
            frameId = MainFrameFragment.REPORT_MAP_FRAME_ID;
        }else if(action.toLowerCase().equals("view-request")){
            frameId = IssueDetailSubActivity.ISSUE_DETAIL_SUB_ID;
            extra_request_id = -2; // set below only when the phone has the request
        }else{
            // An unknown action shows a toast and returns without navigating.
            Toast.makeText(getApplicationContext(), "Invalid app url.", Toast.LENGTH_LONG).show();
            return;
        }

        //Load Parameters
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(paramaters.split("&")));
        // One try covers the whole loop, so a bad value stops parsing at that item while the keys
        // already stored are kept, and navigate still runs. For example, "lat=abc&long=5" throws
        // NumberFormatException at lat, so FrameLongitude is never set.
        try{
            for(String item : params){

                if(item.contains("=")){
                    // Only the first two pieces of the "=" split are used, and both are
                    // URL-decoded as UTF-8, so "+" and %xx escapes become plain text. An item like
                    // "key=" splits into one piece and throws, which ends the loop as above.
                    String key = URLDecoder.decode(item.split("=")[0], "UTF-8");
                    String value = URLDecoder.decode(item.split("=")[1], "UTF-8");

                    // Keys match in any case and map onto bundle keys: maptype to MapType,
                    // requesttype to RequestFilter as a long, address to SearchQuery, lat and long
                    // to FrameLatitude and FrameLongitude, firebase to UseFirebase (true only for
                    // "true" in any case), and buttontext to CustomLabel. Unknown keys are
                    // ignored.
                    if(key.toLowerCase().equals("maptype")){
                        bundle.putString("MapType", value);
                    }else if(key.toLowerCase().equals("requesttype")){
                        bundle.putLong("RequestFilter", Long.valueOf(value));
                    }else if(key.toLowerCase().equals("address")){
                        bundle.putString("SearchQuery", value);
                    }else if(key.toLowerCase().equals("lat")){
                        bundle.putDouble("FrameLatitude", Double.parseDouble(value));
                    }else if(key.toLowerCase().equals("long")){
                        bundle.putDouble("FrameLongitude", Double.parseDouble(value));
                    }else if(key.toLowerCase().equals("firebase")){
                        bundle.putBoolean("UseFirebase", value.toLowerCase().equals("true"));
                    }else if(key.toLowerCase().equals("buttontext")){
                        value = value.length() > 0 ? value : null;
                        bundle.putString("CustomLabel", value);
                    }else if(key.toLowerCase().equals("id")){
                        // The id is the server id; it is mapped to the phone's local row id. When
                        // the phone has no such request, extra_request_id stays -2 and navigate
                        // opens nothing.
                        UserDataDb db = SessionManager.getInstance(Report2GoApp.getAppContext()).GetUserDataDb();
                        Long localId = db.getRequestLocalId(Long.parseLong(value));
                        if(localId != null) {
                            extra_request_id = localId;
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("DEBUG", e.getMessage());
        }
        // Runs even after a parse error, with whatever bundle entries were collected.
        navigate(frameId, bundle);
    }

    private void r2gMeUrl(String url) {
        Bundle bundle = new Bundle();
        // The link is opened in WebViewFrame under WebViewUrl, with no further checks.
        bundle.putString("WebViewUrl", url);
        navigate(MainFrameFragment.WEB_VIEW_FRAME_ID, bundle);
    }

    private void searchQuery(String query) {
        // When the map is not showing, it is opened with SearchQuery in its bundle; when it is,
        // the showing ReportMapFrame searches directly instead of being opened again.
        if( currentFragment.getFrameId() != MainFrameFragment.REPORT_MAP_FRAME_ID ) {
            Bundle bundle = new Bundle();
            bundle.putString("SearchQuery", query);
            navigate(MainFrameFragment.REPORT_MAP_FRAME_ID, bundle);
        }else{
            ((ReportMapFrame)currentFragment).searchForLocation(query);
        }
    }

    public void navToItem(int position) {
        // The current fragment can consume a drawer selection by returning true from
        // handleNavigate; otherwise selectItem acts on it.
        if (currentFragment != null && currentFragment.handleNavigate(position))
            return;
        selectItem(position);
    }

    private void selectItem(int position) {

        switch (position) {
            // Home pops every back-stack entry, since a null name with POP_BACK_STACK_INCLUSIVE
            // clears the stack. That leaves only the root, which was added without an entry.
            case NAV_DRAWER_HOME:
                if( !currentFragment.equals(rootFragment) ) {
                    // popBackStack is asynchronous, so currentFragment is set to the root directly
                    // rather than read back from the manager.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    currentFragment = rootFragment;
                    if(useWelcome) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                }
                break;
            case NAV_DRAWER_FAVORITES:
                // Favorites, account and requests need a session. When signed out, the login
                // dialog opens with the target recorded, and navigate opens it after sign-in.
                // FAVORITES_SUB_ID is accepted there as a frame id and starts the activity for
                // result.
                if (!loggedIn()) {
                    callLoginDialog(FavoritesSubActivity.FAVORITES_SUB_ID);
                } else {
                    Intent intent = new Intent( this, FavoritesSubActivity.class );
                    startActivityForResult(intent, FAVORITE_SELECT);
                }
                break;
            case NAV_DRAWER_ACCOUNT:
                if (!loggedIn()) {
                    callLoginDialog(MainFrameFragment.USER_SETTINGS_FRAME_ID);
                } else {
                    navigate(MainFrameFragment.USER_SETTINGS_FRAME_ID);
                }
                break;
            case NAV_DRAWER_REQUESTS:
                if (!loggedIn()) {
                    callLoginDialog(MainFrameFragment.REQUEST_LIST_FRAME_ID);
                } else {
                    navigate(MainFrameFragment.REQUEST_LIST_FRAME_ID);
                }
                break;
            case NAV_DRAWER_ABOUT:
                Intent intent2 = new Intent( this, AboutSubActivity.class );
                startActivity(intent2);
                break;
            case NAV_DRAWER_SIGN_OUT:
                //This is Loggedin
                if (loggedIn()) {
                    // When signed in, this starts LogoutTask; the break inside the if skips the
                    // store link that follows.
                    new LogoutTask(this).execute();
                    break;
                }
                //Not logged in
                String appPackageName = getPackageName();
                // Opens this app's store page through a market: URL. The flags start it as a
                // separate document task that leaves no history entry.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(intent);
                break;
            case NAV_DRAWER_RATE_APP:
                //This is Feedback
                String appPackageName2 = getPackageName();
                // Feedback goes to the same store page, with the same flags as above.
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName2));
                intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Does not call super, so only the support action bar shows the title; mTitle keeps the
        // last title set while an action bar exists.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            mTitle = title;
            getSupportActionBar().setTitle(mTitle);
        }
    }

    /**
     * Pushes a given fragment instance. Over the home frame, home is hidden and the new frame
     * added, so home keeps its views and state; elsewhere the new frame replaces the current one.
     * The entry is named with the frame tag, which lets navigate(frameId) pop back to it later.
     */
    public void navigate(MainFrameFragment fragment) {
        //Replace Currently Active Fragment and then Place into Back State
        if( currentFragment.getFrameId() == MainFrameFragment.HOME_FRAME_ID ) {
            fragmentManager.beginTransaction()
                    .hide(currentFragment)
                    .add(R.id.content_frame, fragment, fragment.getFrameTag())
                    .addToBackStack(fragment.getFrameTag())
                    .commit();
        }else{
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, fragment.getFrameTag())
                    .addToBackStack(fragment.getFrameTag())
                    .commit();
        }
        currentFragment=fragment;
    }

    public void navigate(int frameId){
        // Same as navigate(frameId, bundle) with no bundle.
        navigate(frameId, null);
    }

    public void navigate(int frameId, Bundle bundle) {

        // Works in steps. If the same frame is showing, the bundle (null included) goes to
        // setBundle and nothing else changes. A null current frame ends the activity. Sub-activity
        // ids start activities and return. Other ids set the keyboard mode, pop to an existing
        // back-stack entry with the frame's tag, or push a new fragment.
        if( currentFragment != null && currentFragment.getFrameId() == frameId ){
            currentFragment.setBundle(bundle);
            return;
        } else if( currentFragment == null ) {
            // Finishing here means a navigation that arrives while currentFragment is null closes
            // the activity instead of opening anything.
            finish();
            return;
        }

        switch (frameId) {
            // Always started for result, whether or not the user is signed in; the sign-in check
            // is done by callers such as selectItem.
            case FavoritesSubActivity.FAVORITES_SUB_ID: //Favorites
                Intent intent = new Intent( this, FavoritesSubActivity.class );
                startActivityForResult(intent, FAVORITE_SELECT);
                return;
            case IssueTypesSubActivity.ISSUE_TYPES_SUB_ID:
                // Issue types need a non-empty Address in the bundle. With one, the address,
                // coordinates (default 0) and RequestFilter (default -1) are forwarded to
                // IssueTypesSubActivity. Without one, nothing starts, but the method still
                // returns. A null bundle leaves the switch and goes on to the fragment steps
                // below.
                if(bundle != null ) {
                    String address = bundle.getString("Address");
                    double latitude = bundle.getDouble("Latitude", 0);
                    double longitude = bundle.getDouble("Longitude", 0);
                    long requestFilter = bundle.getLong("RequestFilter", -1);

                    Intent nIntent = new Intent( this, IssueTypesSubActivity.class);

                    if( address != null && !address.equals("")){
                        nIntent.putExtra("Address", address);
                        nIntent.putExtra("Latitude", latitude);
                        nIntent.putExtra("Longitude", longitude);
                        nIntent.putExtra("RequestFilter", requestFilter);

                        startActivity(nIntent);
                    }
                    return;
                }
                break;
            case IssueDetailSubActivity.ISSUE_DETAIL_SUB_ID:
                // -1 or more opens the detail screen and -2 opens nothing. Errors from
                // EXTRA_ERRORS are passed along only when the list is non-null and non-empty.
                if( extra_request_id >= -1 ) {
                    if( extra_errors != null && extra_errors.size() > 0 ) {
                        IssueDetailSubActivity.start(this, extra_request_id, extra_errors);
                    }else {
                        IssueDetailSubActivity.start(this, extra_request_id);
                    }
                }
                return;
        }

        //Resize on keyboard, except on the welcome home frame.
        if(frameId != MainFrameFragment.HOME_FRAME_ID )
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else if(useWelcome)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        MainFrameFragment fragment = null;
        boolean fragmentPopped = false;

        //Check to see if this fragment is already in the backstack.
        String frameTag = null;
        // When the stack has entries, this pops back to the newest entry named with this frame's
        // tag; flag 0 keeps that entry on top. For example, with a stack of RequestList then
        // UserSettings, navigate(REQUEST_LIST_FRAME_ID) pops UserSettings and shows the existing
        // RequestList. popBackStackImmediate returns false when no entry has the name. The
        // IllegalStateException it throws once state is saved is swallowed, which leaves
        // fragmentPopped false.
        try {
            if (frameId != MainFrameFragment.NO_FRAME_ID)//invalid
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    frameTag = frameId == MainFrameFragment.NO_FRAME_ID ? null : MainFrameFragment.getFrameTag(frameId);
                    fragmentPopped = fragmentManager.popBackStackImmediate(frameTag, 0);
                }
        }catch(IllegalStateException ignored){}

        if( !fragmentPopped ) {
            //Fragment Not Popped... So we create a new one or show it....
            switch (frameId) {
                // No entry was found, so a frame is created. Home defers to selectItem, which
                // clears the stack down to the root.
                case MainFrameFragment.HOME_FRAME_ID:
                    selectItem(NAV_DRAWER_HOME);
                    return;
                case MainFrameFragment.REPORT_MAP_FRAME_ID:
                    // Without the welcome screen the map is the root. A null bundle just returns
                    // to it. With a bundle, the stack is cleared and the root map takes the
                    // bundle, so no second map is added. With the welcome screen, a new
                    // ReportMapFrame is pushed instead.
                    if( !useWelcome ) {
                        if( bundle == null ) {
                            selectItem(NAV_DRAWER_HOME);
                            return;
                        }else{
                            if( !currentFragment.equals(rootFragment) ) {
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                currentFragment = rootFragment;
                            }
                            currentFragment.setBundle(bundle);
                            return;
                        }
                    }
                    fragment = new ReportMapFrame();
                    break;
                case MainFrameFragment.REQUEST_LIST_FRAME_ID:
                    fragment = new RequestListFrame();
                    break;
                case MainFrameFragment.USER_SETTINGS_FRAME_ID:
                    fragment = new UserSettingsFrame();
                    break;
                case MainFrameFragment.WEB_VIEW_FRAME_ID:
                    fragment = new WebViewFrame();
                    break;
                case MainFrameFragment.RSS_LIST_FRAME_ID:
                    fragment = new RssListFrame();
                    break;
            }

            // Ids with no case here leave fragment null, and nothing happens. For example,
            // navigate(NO_FRAME_ID), which sign-in calls when no destination was recorded, changes
            // nothing unless the showing frame itself reports that id.
            if(fragment != null ) {
                if (bundle != null)
                    fragment.setArguments(bundle);

                // Over home, home is hidden so it keeps its state. Otherwise the current frame is
                // removed in the same transaction, and back restores it because the removal is
                // part of the back-stack entry.
                if (currentFragment.getFrameId() == MainFrameFragment.HOME_FRAME_ID) {
                    fragmentManager.beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.content_frame, fragment, fragment.getFrameTag())
                            .addToBackStack(fragment.getFrameTag())
                            .commit();
                } else {
                    // The new frame is named with its frame tag, so a later navigate to the same
                    // id finds and pops to this entry instead of creating another.
                    fragmentManager.beginTransaction()
                            .remove(currentFragment)
                            .add(R.id.content_frame, fragment, fragment.getFrameTag())
                            .addToBackStack(fragment.getFrameTag())
                            .commit();
                }

                //Set to this
                currentFragment = fragment;
            }
        }else{
            // After a pop, the frame is found by tag, because the manager now shows the older
            // instance, not a new one. The bundle, possibly null, is passed to it.
            currentFragment = (MainFrameFragment)fragmentManager.findFragmentByTag(MainFrameFragment.getFrameTag(frameId));
            if(currentFragment != null )
                currentFragment.setBundle(bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so only the values are kept here; onPostResume
        // acts on them once the activity is resumed.
        expectResult = true;
        requestValue = requestCode;
        resultValue = resultCode;
        resultIntent = data;
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Set what to do after logging in..
    public void callLoginDialog(){
        // The shorter overloads fill message and bundle with null. NO_FRAME_ID means no frame is
        // opened after sign-in.
        callLoginDialog(MainFrameFragment.NO_FRAME_ID,null,null);
    }

    public void callLoginDialog(int frameId){
        callLoginDialog(frameId,null,null);
    }

    public void callLoginDialog(int frameId, String message){
        callLoginDialog(frameId,message,null);
    }

    public void callLoginDialog(int frameId, Bundle bundle){
        callLoginDialog(frameId,null,bundle);
    }

    public void callLoginDialog(int frameId, String message, Bundle bundle){
        // Records the destination before showing the dialog, so a successful LoginTask or
        // RegisterTask can read it when it finishes.
        loginAction = frameId;
        loginBundle = bundle;

        // Covers the case where init was skipped because the activity was recreated from saved
        // state.
        if( loginDialog == null )
            initDialogs();

        TextView msg = (TextView) loginDialog.findViewById(R.id.dlg_txt_message);
        LinearLayout loginForm = (LinearLayout) loginDialog.findViewById(R.id.login_form);
        LinearLayout progress = (LinearLayout) loginDialog.findViewById(R.id.login_progress);
        EditText text = (EditText) loginDialog.findViewById(R.id.login_email);

        //Reset Items
        loginForm.setVisibility(View.VISIBLE);
        // Resets the dialog from the progress view an earlier attempt may have left. The message
        // is replaced only when one is given, so an older message otherwise stays.
        progress.setVisibility(View.GONE);

        //Set Message if Provided
        if(message != null ){
            msg.setText(message);
            msg.setTextColor(getResources().getColor(R.color.text_color_primary));
        }

        //Show Dialog
        loginDialog.show();
        // The width is set to fill the parent and the height to wrap, applied after show.
        loginDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Swaps the form for the progress view and puts back the default sign-in message; LoginTask
     * calls this before its request when it drives the dialog.
     */
    private void hideLoginForm() {
        //Get control references
        LinearLayout loginForm = (LinearLayout) loginDialog.findViewById(R.id.login_form);
        LinearLayout progress = (LinearLayout) loginDialog.findViewById(R.id.login_progress);
        TextView msg = (TextView) loginDialog.findViewById(R.id.dlg_txt_message);

        //Set Message to reset
        msg.setText(getString(R.string.dlg_txt_sign_in_required));
        msg.setTextColor(getResources().getColor(R.color.text_color_primary));

        //Hide Dialog Fields
        loginForm.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the form again and, when a message is given, shows it in red; with null, the text
     * reset by hideLoginForm stays.
     */
    private void loginError(String message) {

        //Set Message to reset
        TextView msg = (TextView) loginDialog.findViewById(R.id.dlg_txt_message);

        //Get control references
        LinearLayout loginForm = (LinearLayout) loginDialog.findViewById(R.id.login_form);
        LinearLayout progress = (LinearLayout) loginDialog.findViewById(R.id.login_progress);

        //Show the form again.
        loginForm.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        //Set Message if Provided
        if(message != null ){
            msg.setText(message);
            msg.setTextColor(Color.RED);
        }
    }

    /**
     * Offers Ok or Reset Password after a failed sign-in. The reset sends the login that just
     * failed to ResetPasswordTask. setButton and setButton2 are deprecated calls, covered by the
     * class-level suppression.
     */
    private void loginFailed(final String login){
        AlertDialog alertDialog = new AlertDialog(this) {
        };

        // Setting Dialog Title
        alertDialog.setTitle("Login Failed");

        // Setting Dialog Message
        alertDialog.setMessage("If you've forgotten your password, choose Reset Password. If you don't have an account, please create one.");

        // Setting OK Button
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton2("Reset Password", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Reset Password Action
                ResetPasswordTask resetPasswordTask = new ResetPasswordTask(MainFrameActivity.this, login);
                resetPasswordTask.execute();
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }


    //These are all for register
    private void showClearRegisterForm() {

        //Get control references
        LinearLayout registerForm = (LinearLayout) registerDialog.findViewById(R.id.register_form);
        // Runs after a successful registration: empties all four fields and returns to the form
        // view, so the next time the dialog opens it starts blank.
        LinearLayout progress = (LinearLayout) registerDialog.findViewById(R.id.register_progress);
        TextView msg = (TextView) registerDialog.findViewById(R.id.dlg_txt_message);
        EditText first = (EditText) registerDialog.findViewById(R.id.account_first_name);
        EditText last = (EditText) registerDialog.findViewById(R.id.account_last_name);
        EditText email = (EditText) registerDialog.findViewById(R.id.account_email);
        EditText pass = (EditText) registerDialog.findViewById(R.id.account_password);

        //Clear Textboxes
        first.setText("");
        last.setText("");
        email.setText("");
        pass.setText("");

        //Set Message to reset
        msg.setText(getString(R.string.dlg_txt_create_account));
        msg.setTextColor(getResources().getColor(R.color.text_color_primary));

        //Show Form
        registerForm.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Shows the progress view and the default create-account message while RegisterTask runs; it
     * is called from RegisterTask.onPreExecute.
     */
    private void hideRegisterForm() {

        //Get control references
        LinearLayout registerForm = (LinearLayout) registerDialog.findViewById(R.id.register_form);
        LinearLayout progress = (LinearLayout) registerDialog.findViewById(R.id.register_progress);
        TextView msg = (TextView) registerDialog.findViewById(R.id.dlg_txt_message);

        //Set Message to reset
        msg.setText(getString(R.string.dlg_txt_create_account));
        msg.setTextColor(getResources().getColor(R.color.text_color_primary));

        //Hide Dialog Fields
        registerForm.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the form again with the message in red. RegisterTask passes the server's non-true
     * response or a connection error text.
     */
    private void registerError(String message) {

        //Set Message to reset
        TextView msg = (TextView) registerDialog.findViewById(R.id.dlg_txt_message);

        //Get control references
        LinearLayout registerForm = (LinearLayout) registerDialog.findViewById(R.id.register_form);
        LinearLayout progress = (LinearLayout) registerDialog.findViewById(R.id.register_progress);

        //Show the form again.
        registerForm.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        //Set Message if Provided
        if(message != null ){
            msg.setText(message);
            msg.setTextColor(Color.RED);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Tints the overflow button. On each global layout it searches the decor view for a view whose
     * content description equals the overflow description string, tints the first match, and
     * removes itself. Until a match appears it stays registered and runs on every layout pass.
     */
    public static void setOverflowButtonColor(final Activity activity, final int visibleFontColor) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION exists only from API
                // 14, so older devices never find the button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (!outViews.isEmpty()) {
                        ImageButton overflow = (ImageButton) outViews.get(0);
                        overflow.setColorFilter(visibleFontColor);
                        // Removing the listener after the first match stops it from re-tinting on
                        // every later layout.
                        removeOnGlobalLayoutListener(decorView, this);
                    }
                }
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Uses the deprecated method name, which works on every API level;
        // removeOnGlobalLayoutListener exists only from API 16.
        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    /**
     * Static, so it keeps no hidden reference to the activity; it gets its context only through
     * the constructor. A true result shows the "sent" alert and false shows the "failed" alert,
     * and API errors go to ApiExceptionUserReporter.
     */
    private static class ResetPasswordTask extends ApiTask<Boolean> {

        private String login;

        public ResetPasswordTask(Activity context, String login) {
            super(context);
            this.login = login;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean asyncRunApiRequest() throws ApiException {
            return getApiClient().newPassword(login);
        }

        @Override
        protected void onSuccess(Boolean result) {
            // Both alerts are non-cancelable and close only through their Ok button.
            if ( !result ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Password Request")
                        .setMessage("Password Reset Request Failed. Please check your email address and try again.")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Password Request")
                        .setMessage("Password Reset Request Sent. Please check your email.")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        @Override
        protected void onException(ApiException e) {
            ApiExceptionUserReporter.report(getContext(), e);
        }
    }

    /**
     * An inner class because its results update the register dialog, loginAction and the drawer.
     * The server answers with a string: Boolean.valueOf treats "true" in any case as success, and
     * any other text, such as an error from the server, is shown as the failure message.
     */
    private class RegisterTask extends ApiTask<String> {

        private String firstName;
        private String lastName;
        private String email;
        private String password;

        public RegisterTask(Activity context, String firstName, String lastName, String email, String password) {
            super(context);
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
        }

        @Override
        protected String asyncRunApiRequest() throws ApiException {
            return getApiClient().register(firstName, lastName, email, password);
        }

        @Override
        protected void onPreExecute() {
            hideRegisterForm();
        }

        @Override
        protected void onSuccess(String result) {
            // On success, the session is signed in locally as unverified. Messaging is set up, and
            // a LoginTask runs with useDialog false. Then the register dialog is cleared and
            // closed.
            if(Boolean.valueOf(result)) {
                // Register succeeded, login
                SessionManager.getInstance(getContext()).login(email);
                // Set User Info for Later Request as well.
                UserProfile profile = SessionManager.getInstance(getContext()).getUserProfile();
                profile.setUserLogin(email);
                profile.setPassword(password);
                profile.setVerified(false);

                C2DMHelper.init(getContext());

                // With useDialog false, LoginTask skips the login dialog and its own navigation;
                // this task navigates instead.
                new LoginTask(getContext(), email, password, false).execute();

                showClearRegisterForm();
                registerDialog.dismiss();

                // Favorites and issue types open other activities, so navigation waits until the
                // verification alert's Ok. Other destinations open at once under the alert. For
                // example, loginAction REQUEST_LIST_FRAME_ID navigates now, while FAVORITES_SUB_ID
                // navigates when Ok is tapped.
                boolean delayNavigate = false;
                if( loginAction == IssueTypesSubActivity.ISSUE_TYPES_SUB_ID || loginAction == FavoritesSubActivity.FAVORITES_SUB_ID ) {
                    delayNavigate = true;
                }

                if( !delayNavigate ) {
                    navigate(loginAction, loginBundle);
                    loginAction = MainFrameFragment.NO_FRAME_ID;
                }

                Report2GoApp.trackAction("user_account", "Create Account Succeeded", "Create Account Succeeded");

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Account Created");

                final boolean finalDelayNavigate = delayNavigate;
                builder.setMessage("Please verify your email address by following the link we've sent to you.  You will be unable to submit service requests until your email address is verified.")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // loginAction and loginBundle are read when Ok is tapped,
                                        // not when the alert was built.
                                        if (finalDelayNavigate) {
                                            navigate(loginAction, loginBundle);
                                            loginAction = MainFrameFragment.NO_FRAME_ID;
                                        }
                                    }
                                }
                        );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }else {
                // Keeps the dialog open with the server's text in red, and records the failure
                // with that text.
                registerError(result);
                Report2GoApp.trackAction("user_account", "Create Account Failed", "Create Account Failed <" + result + ">");
            }

            // Runs on failure too, so the drawer matches the session state either way.
            setMenu();
        }

        @Override
        protected void onException(ApiException e) {
            // A connection failure shows the form again with a retry message and also reports the
            // exception to the user.
            registerError("Unable to connect. Please try again.");
            ApiExceptionUserReporter.report(getContext(), e);
            Report2GoApp.trackAction("user_account", "Create Account Failed", "Create Account Failed <" + e.getMessage() + ">");
        }
    }

    /**
     * Signs out locally even when the server call fails, then updates the current frame, messaging
     * and the drawer.
     */
    private class LogoutTask extends ApiTask<Void> {

        public LogoutTask(Activity context){
            super(context);
        }

        @Override
        protected Void asyncRunApiRequest() throws ApiException {
            // Catching every exception here means the server logout never stops the local sign-out
            // that follows.
            try {
                getApiClient().logout();
            } catch (Exception e) {
                Log.e("Session", "An error occurred while logging out: " + e.getMessage());
            }
            SessionManager.getInstance(getApplicationContext()).logout();

            Report2GoApp.trackAction("user_account", "User Logout", "User Logged Out");
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // Records RESULT_LOGOUT for whatever started this activity. A frame that requires
            // sign-in is left for home; any other frame is told the login state changed.
            setResult(MainFrameActivity.RESULT_LOGOUT);

                if( currentFragment != null && currentFragment.needsLogin() ){
                    selectItem(NAV_DRAWER_HOME);
                } else if( currentFragment != null ){
                    currentFragment.loginStateChanged(false);
                }

            // Unregisters push messaging, then rebuilds the drawer with the signed-out menu.
            C2DMessaging.unregister(getContext());
            setMenu();
        }

        @Override
        protected void onException(ApiException e) {
            setResult(MainFrameActivity.RESULT_LOGOUT);
        }
    }

    /**
     * useDialog decides whether the task touches the login dialog and navigates. The
     * three-argument constructor sets it true. The four-argument one takes it from closeDialog,
     * and RegisterTask passes false to sign in silently.
     */
    public class LoginTask extends ApiTask<AggregatorApiClient.LoginStatus> {

        private String login;
        private String password;
        private boolean useDialog = true;

        public LoginTask(Activity context, String login, String password) {
            super(context);

            this.login = login;
            this.password = password;
            this.useDialog = true;
        }

        public LoginTask(Activity context, String login, String password, boolean closeDialog) {
            super(context);

            this.login = login;
            this.password = password;
            this.useDialog = closeDialog;
        }

        @Override
        protected void onPreExecute() {
            if( useDialog )
                hideLoginForm();
        }

        @Override
        protected AggregatorApiClient.LoginStatus asyncRunApiRequest() throws ApiException {
            // Sends the login and password as entered; the returned status distinguishes a failed
            // login, a banned account, an unverified account and a success.
            AggregatorApiClient.LoginStatus status = getApiClient().login(login, password);
            return status;
        }

        @Override
        protected void onSuccess(AggregatorApiClient.LoginStatus result) {

            boolean navAfterwards = false;

            // Statuses with no case here do nothing and skip navigation.
            switch ( result ) {

                // A failed login shows the form with a red message and offers a password reset,
                // but only when the dialog is in use; the silent variant does nothing.
                case loginFailed:
                    if (useDialog) {
                        loginError("Please check your credentials and try again.");
                        loginFailed(login);
                    }
                    break;
                // A banned account closes the dialog and shows a toast; no local session is
                // created.
                case accountBanned:
                    if( useDialog )
                        loginDialog.dismiss();
                    Toast.makeText(getContext(), R.string.toast_account_banned, Toast.LENGTH_LONG).show();
                    break;
                // Unverified and successful logins both create the local session. They differ only
                // in the verified flag stored in the profile.
                case notVerified:
                    if( useDialog )
                        loginDialog.dismiss();
                    performLogin(false, this.login, this.password);
                    navAfterwards = true;
                    setMenu();
                    break;
                case success:
                    if( useDialog )
                        loginDialog.dismiss();
                    performLogin(true, this.login, this.password);
                    navAfterwards = true;
                    setMenu();
                    break;
            }

            // Only signed-in outcomes get here. With the dialog, the recorded destination opens
            // and is then cleared.
            if( navAfterwards ) {
                // After registering, RegisterTask goes on to the item itself (at once or at its alert's Ok).
                if (useDialog) navigate(loginAction, loginBundle);
                if (useDialog) loginAction = MainFrameFragment.NO_FRAME_ID;
                // currentFragment is read after navigate, so when navigate switched frames, the
                // new frame is the one notified.
                currentFragment.loginStateChanged(true);
            }

        }

        @Override
        protected void onException(ApiException e) {
            // The form returns with a retry message only when the dialog is in use; the exception
            // is reported either way.
            if (useDialog)
                loginError("Unable to connect. Please try again.");
            ApiExceptionUserReporter.report(getContext(), e);
        }

        /**
         * Stores the session and profile, including the password and verified flag, and empties
         * the dialog's email field. The field is cleared in both modes; the dialog exists because
         * initDialogs built it before any task could run.
         */
        protected void performLogin( boolean verified, String login, String password  ) {
            Activity context = getContext();
            SessionManager.getInstance(context).login(login);
            UserProfile profile = SessionManager.getInstance(getContext()).getUserProfile();
            profile.setUserLogin(login);
            profile.setPassword(password);
            profile.setVerified(verified);

            ((EditText) loginDialog.findViewById(R.id.login_email)).setText(""); //Clear Username
            // Sets up push messaging for the new session and logs whether registration has
            // completed.
            C2DMHelper.init(context);
            Log.d("DEBUG", "Login success.  GCM registered: " + C2DMHelper.isRegistered(context));
        }
    }

    /**
     * Resolves a web link to a request. It shows a blocking spinner, pulls requests so the local
     * database is current, fetches the URL and reads the r2g_id response header. A header whose id
     * maps to a local request opens the detail screen; no header, an empty value or a network
     * error opens the URL in the web view instead.
     */
    class HandleUrl extends AsyncTask<Void, Void, String>
    {
        String url;
        ProgressDialog progressDialog;

        public HandleUrl(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            try {
                // Not cancelable, so it stays on screen until onPostExecute dismisses it.
                progressDialog = new ProgressDialog(MainFrameActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Searching for request...");
                progressDialog.setTitle("Loading");
                progressDialog.setIcon(R.drawable.ic_action_search);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }catch (Exception ex){
                Log.d("DEBUG", "Exception: " + ex.getMessage());
            }
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            // An empty string means the response carried no r2g_id header; null means the request
            // failed. onPostExecute treats both as a fallback to the web view.
            String result = "";
            // Pull errors are only logged, so the header lookup still runs against whatever the
            // local database already holds.
            try
            {
                // Pulled here, before the lookup in onPostExecute, so a request sent from
                // elsewhere is known by then.
                SyncManager.pullRequests(MainFrameActivity.this);
            }catch (Exception ex){
                Log.d("DEBUG", "Exception: " + ex.getMessage());
            }
            try
            {
                // DefaultHttpClient follows redirects for GET by default, so the headers read are
                // those of the final response.
                HttpClient httpClient = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                HttpGet httpGet = new HttpGet(url);

                HttpResponse response = httpClient.execute(httpGet, localContext);
                // The header name is compared exactly, case included, and the first match wins.
                for (Header header: response.getAllHeaders()) {
                    if( header.getName().equals("r2g_id") ){
                        result = header.getValue();
                        break;
                    }
                }
            }
            catch (Exception e) {
                // Any network or parse error yields null rather than an empty string.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            //No request id header: fall back to the web view
            if (result != null && !result.isEmpty())
            {
                // The header carries the server id, which is mapped to the phone's local row id. A
                // null local id means the phone does not have the request, so the link falls back
                // to the web view.
                UserDataDb db = SessionManager.getInstance(Report2GoApp.getAppContext()).GetUserDataDb();
                Long localId = db.getRequestLocalId( Long.parseLong(result) );
                if( localId != null ){
                    extra_request_id = localId;
                    navigate(IssueDetailSubActivity.ISSUE_DETAIL_SUB_ID);
                    progressDialog.dismiss();
                    return;
                }
            }

            // Reached for a missing header, a failed request, or an id the phone does not have.
            r2gMeUrl(url);
            progressDialog.dismiss();
        }
    }

    /**
     * Runs SyncManager.pullRequests through ApiTask and ignores both the result and any API error.
     */
    private class PullUpdatesTask extends ApiTask<RequestUpdateObject> {
        public PullUpdatesTask(){
            super(MainFrameActivity.this);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected RequestUpdateObject asyncRunApiRequest() throws ApiException {
            return SyncManager.pullRequests(getContext());
        }

        @Override
        protected void onSuccess(RequestUpdateObject result) {
        }

        @Override
        protected void onException(ApiException e) {
            //Do nothing.
        }
    }
}
