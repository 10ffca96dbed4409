/*
 * Shows two settings tabs, Account and Notifications, in a tab host whose real content is child
 * fragments swapped in and out of one container, and holds back any step that would drop unsaved
 * edits. Tab switches, drawer navigation and back presses each ask the current tab's fragment
 * whether it is dirty. If it is, an "Unsaved Changes" dialog asks before reverting that fragment
 * and carrying on. mLastTab is the shared state: it names the tab whose fragment is attached, and
 * onTabChanged, the dialogs and the dirty checks all read it. initialiseTabHost needs the inflated
 * view, and it selects the first tab before it registers the change listener.
 */
package com.synero.report2gov.frame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.TabHostExt;

import java.util.HashMap;

public class UserSettingsFrame extends MainFrameFragment implements
        TabHost.OnTabChangeListener {

    private Menu _menu;
    private View view;
    private LinearLayout indicator;
    /**
     * Static, so every instance shares it; onCreateView sets it to the application context, which
     * Fragment.instantiate and TabFactory use.
     */
    private static Context context;
    private TabHostExt mTabHost;
    /**
     * Raw map from tab tag ("Tab1", "Tab2") to TabInfo, so lookups in onTabChanged are cast back
     * to TabInfo.
     */
    private HashMap mapTabInfo = new HashMap();
    /**
     * The tab whose fragment is currently attached; it is null until initialiseTabHost calls
     * onTabChanged("Tab1").
     */
    private TabInfo mLastTab = null;
    private AlertDialog.Builder dirtyTabDialog;
    /**
     * Only the back-press dialog's Continue sets this, so the back press it re-issues passes the
     * dirty check in handleBackPress.
     */
    private boolean overrideBack = false;

    public UserSettingsFrame() {
		/* Constructor */
        frameId = USER_SETTINGS_FRAME_ID;
        // menuId is not set here, and setHasOptionsMenu(false) in onCreateView means the framework
        // does not call onCreateOptionsMenu for this frame.
        requiresLogin = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.f_user_settings, container, false);
	
		/* Handle any bundle parameters */
        super.onCreate(savedInstanceState);
		/* Required as the fragment will not otherwise have access to the
		 * application context which is required by a number of methods
		 */
        context = Report2GoApp.getAppContext();
		/* No options menu items for this frame */
        setHasOptionsMenu(false);
        setTitle("User Settings");

		/* Track Screen */
        Report2GoApp.trackScreen("User Settings");

        // The tabs must exist before a saved tag can be selected; initialiseTabHost always starts
        // on Tab1.
        initialiseTabHost(savedInstanceState);
        if (savedInstanceState != null) {
            // When the saved tag differs from Tab1, the listener registered in initialiseTabHost
            // fires onTabChanged, which swaps in that tab's fragment.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A frame restored into the back stack has no view yet.
        if (mTabHost != null) {
            // Stored under "tab", the key onCreateView reads back.
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        _menu = menu;
        inflater.inflate(menuId, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called prior to the options menu being display
     * Any modifications to menu items should be made here rather than in
     * onCreateOptionsMenu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        _menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleNavigate(int position) {
        // Any drawer item other than Account is held back while the current tab is dirty. Returning true
        // keeps the caller from navigating until Continue calls navToItem. mLastTab is non-null
        // once onCreateView has run.
        if (position != MainFrameActivity.NAV_DRAWER_ACCOUNT && checkDirty(mLastTab)) {
            displayDialog(position);
            // The Continue button of displayDialog(int) finishes the navigation later through
            // navToItem.
            return true;
        } else {
            return super.handleNavigate(position);
        }
    }


    @Override
    public boolean handleBackPress() {
        // The back-press dialog sets overrideBack only after the user accepts losing changes, so
        // the second pass skips the dialog.
        if (checkDirty(mLastTab) && !overrideBack) {
            displayDialog();
            return true;
        } else return super.handleBackPress();
    }


    /**
     * Runs when the tab host has already moved its indicator to newTab. Continue reverts and
     * detaches the old fragment, then adds or attaches newTab's fragment, as onTabChanged does,
     * but without calling setLoadState. Cancel or dismissal moves the indicator back to the old
     * tab.
     */
    private void displayDialog(final TabInfo newTab) {
        dirtyTabDialog = new AlertDialog.Builder(parentActivity);
        dirtyTabDialog.setTitle("Unsaved Changes");
        dirtyTabDialog.setMessage("You will lose changes if you continue without saving.  Are you sure you want to continue?");
        dirtyTabDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (mLastTab != null) {
                    revertTab(mLastTab);
                    ft.detach(mLastTab.fragment);
                }
                if (newTab != null) {
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
                        ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }
                mLastTab = newTab;
                ft.commit();
                // Runs the transaction now, so the new fragment is attached before any later dirty
                // check casts it.
                getChildFragmentManager().executePendingTransactions();
            }
        });
        dirtyTabDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reselecting mLastTab fires onTabChanged with a tag whose TabInfo equals
                // mLastTab, so no fragments change. Only the indicator moves back.
                mTabHost.setCurrentTabByTag(mLastTab.tag);
            }
        });
        // Back or a tap outside cancels as Cancel does.
        dirtyTabDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mTabHost.setCurrentTabByTag(mLastTab.tag);
            }
        });
        dirtyTabDialog.show();
    }


    /**
     * Used for drawer navigation. Continue reverts the current tab and asks the activity to open
     * the chosen drawer item. Cancel leaves the frame as it is.
     */
    private void displayDialog(final int position) {
        dirtyTabDialog = new AlertDialog.Builder(parentActivity);
        dirtyTabDialog.setTitle("Unsaved Changes");
        dirtyTabDialog.setMessage("You will lose changes if you continue without saving.  Are you sure you want to continue?");
        dirtyTabDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                revertTab(mLastTab);
                parentActivity.navToItem(position);
            }
        });
        dirtyTabDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dirtyTabDialog.show();
    }


    /**
     * Used for the back key. Continue re-issues the back press, which reaches handleBackPress
     * again.
     */
    private void displayDialog() {

        dirtyTabDialog = new AlertDialog.Builder(parentActivity);
        dirtyTabDialog.setTitle("Unsaved Changes");
        dirtyTabDialog.setMessage("You will lose changes if you continue without saving.  Are you sure you want to continue?");
        dirtyTabDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This must be set before onBackPressed, or handleBackPress would check the tab
                // again and could show this dialog once more.
                overrideBack = true;
                revertTab(mLastTab);
                getActivity().onBackPressed();
            }
        });
        dirtyTabDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dirtyTabDialog.show();
    }

    /**
     * args is the saved state bundle, passed on as each tab fragment's arguments.
     */
    private void initialiseTabHost(Bundle args) {
        mTabHost = (TabHostExt) view.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        TabInfo tabInfo = null;
        TabHostExt.TabSpec tSpec;

        tSpec = mTabHost.newTabSpec("Tab1");
        tSpec.setIndicator("Account");
        tabInfo = new TabInfo("Tab1", AccountTab.class, args);
        // The change listener is not registered yet, so adding tabs does not call onTabChanged.
        UserSettingsFrame.this.addTab(parentActivity, this.mTabHost, tSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        tSpec = mTabHost.newTabSpec("Tab2");
        tSpec.setIndicator("Notifications");
        tabInfo = new TabInfo("Tab2", NotificationsTab.class, args);
        UserSettingsFrame.this.addTab(parentActivity, this.mTabHost, tSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // Called directly because the listener is not set. With mLastTab still null, Tab1's
        // fragment is created, or re-attached if addTab found a restored one.
        onTabChanged("Tab1");
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * The spec gets an empty placeholder view, because real content comes from fragments. A
     * fragment already registered under the tag in the child manager, where the tabs are added,
     * is kept in tabInfo.fragment and detached if attached. onTabChanged then attaches it rather
     * than creating a new one.
     */
    private void addTab(MainFrameActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(new TabFactory(context));
        String tag = tabSpec.getTag();
        // After recreation the child manager may already hold a fragment under this tag, and
        // reusing it avoids adding a second copy.
        tabInfo.fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        // Example: Account (Tab1) is shown and the user taps Tab2. If Account is clean, its
        // fragment is detached, the Notifications fragment is added or attached, and mLastTab
        // becomes Tab2. If Account is dirty, the dialog decides instead.
        TabInfo newTab = (TabInfo) this.mapTabInfo.get(tag);
        boolean changeTabs = true;
        // Selecting the tab that is already current does nothing.
        if (mLastTab != newTab) {
            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            if (mLastTab != null) {
                if (mLastTab.fragment != null) {
                    if (checkDirty(mLastTab)) {
                        displayDialog(newTab);
                        // The transaction is left uncommitted, and displayDialog(newTab) performs
                        // the switch if the user continues.
                        changeTabs = false;
                    } else {
                        ft.detach(mLastTab.fragment);
                    }
                }
            }
            if (changeTabs) {
                if (newTab != null) {
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
                        ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }

                // This must run before mLastTab is replaced, because it compares the tab being
                // left with the tab being shown.
                setLoadState(mLastTab, newTab);
                mLastTab = newTab;
                ft.commit();
                this.getChildFragmentManager().executePendingTransactions();
            }
        }
    }

    private boolean checkDirty(TabInfo tab) {
        // Casts tab.fragment to the class recorded for the tab, so the fragment must already be
        // created. Tabs of any other class report clean.
        if (tab.clss.equals(AccountTab.class)) {
            return ((AccountTab) tab.fragment).isDirty();
        } else if (tab.clss.equals(NotificationsTab.class)) {
            return ((NotificationsTab) tab.fragment).isDirty();
        }
        return false;

    }

    private void revertTab(TabInfo tab) {
        // Uses the same class dispatch as checkDirty to discard the fragment's unsaved edits.
        if (tab.clss.equals(AccountTab.class)) {
            ((AccountTab) tab.fragment).revert();
        } else if (tab.clss.equals(NotificationsTab.class)) {
            ((NotificationsTab) tab.fragment).revert();
        }
    }


    /**
     * When moving between the two tabs, a tab that reports not loaded clears the loaded flag of
     * the tab being shown. Example: leaving Account while getLoaded() is false calls
     * setLoaded(false) on Notifications. Null tabs, or two tabs of the same class, change nothing.
     */
    private void setLoadState(TabInfo lastTab, TabInfo nTab) {
        if (lastTab != null && nTab != null) {
            if (lastTab.clss.equals(AccountTab.class) && nTab.clss.equals(NotificationsTab.class)) {
                if (!((AccountTab) lastTab.fragment).getLoaded()) {
                    ((NotificationsTab) nTab.fragment).setLoaded(false);
                }
            } else if (lastTab.clss.equals(NotificationsTab.class) && nTab.clss.equals(AccountTab.class)) {
                if (!((NotificationsTab) lastTab.fragment).getLoaded()) {
                    ((AccountTab) nTab.fragment).setLoaded(false);
                }
            }

        }
    }

    /**
     * Per-tab record: the tag used as map key and fragment tag, the fragment class, its arguments,
     * and the fragment instance, which is created on first show.
     */
    private class TabInfo {
        private String tag;
        private Class clss;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }


    }


    /**
     * Content factory that the tab host needs for each spec, though the visible content comes from
     * the child fragments.
     */
    private class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        /**
         * Returns an empty placeholder view; the tab content is provided by fragments.
         */
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            // A minimum size of zero lets the placeholder take no space of its own.
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

}
