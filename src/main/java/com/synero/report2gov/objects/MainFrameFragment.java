/*
 * Base fragment for the screens shown inside MainFrameActivity. Subclasses set frameId, menuId and
 * requiresLogin and override the hooks for back press, navigation, menu items, bundles and login
 * changes. The defaults here do nothing or return false, meaning the event was not handled. The
 * title is kept locally and pushed to the parent activity when it is set and again whenever the
 * fragment is shown.
 */
package com.synero.report2gov.objects;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.synero.report2gov.control.MainFrameActivity;

public class MainFrameFragment extends Fragment {

    /**
     * Numeric frame ids; getFrameTag pairs each one with the string tag below, and NO_FRAME_ID
     * pairs with the null tag.
     */
    public final static int NO_FRAME_ID = -1;
    public final static int HOME_FRAME_ID = 1;
    public final static int REPORT_MAP_FRAME_ID = 2;
    public final static int REQUEST_LIST_FRAME_ID = 3;
    public final static int USER_SETTINGS_FRAME_ID = 4;
    public final static int WEB_VIEW_FRAME_ID = 5;
    public final static int RSS_LIST_FRAME_ID = 6;


    public final static String NO_FRAME = null;
    public final static String HOME_FRAME = "HomeFrame";
    public final static String RSS_LIST_FRAME = "RssListFrame";
    public final static String REPORT_MAP_FRAME = "ReportMapFrame";
    public final static String REQUEST_LIST_FRAME = "RequestListFrame";
    public final static String USER_SETTINGS_FRAME = "UserSettingsFrame";
    public final static String WEB_VIEW_FRAME = "WebViewFrame";

    /**
     * Set by setTag and read by tag(); it is a plain field, separate from the tag the
     * FragmentManager reports through getTag().
     */
    private String tag;
    public MainFrameActivity parentActivity;
    private String title;
    public int frameId = NO_FRAME_ID;
    public int menuId = -1;
    public boolean requiresLogin = false;

    /**
     * Before onAttach, parentActivity is null, so only the stored copy changes; onHiddenChanged
     * applies it once the fragment is shown.
     */
    public void setTitle(String nTitle){
        title = nTitle;
        if (this.parentActivity != null) this.parentActivity.setTitle(this.title);
    }

    public String getTitle(){
        return title;
    }

    public void setTag(String nTag) {
        tag = nTag;
    }

    public String tag(){
        return tag;
    }

    public int getMenuId() { return menuId; }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the frame becomes visible again, its stored title is put back on the activity,
        // replacing whatever title was shown while it was hidden.
        if(!hidden) {
            if (title != null) this.setTitle(title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException under any other activity, so this fragment must be
        // hosted by a MainFrameActivity.
        this.parentActivity = (MainFrameActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Returns false by default, meaning the frame did not consume the back press.
     */
    public boolean handleBackPress(){
        return false;
    }

    public int getFrameId() { return frameId; }

    public void setBundle(Bundle intentData) {
        return;
    }

    /**
     * Same mapping as the static overload, applied to this fragment's frameId; an unset id, e.g.
     * NO_FRAME_ID (-1), yields null.
     */
    public String getFrameTag(){
        switch(frameId){
            case HOME_FRAME_ID:
                return HOME_FRAME;
            case REPORT_MAP_FRAME_ID:
                return REPORT_MAP_FRAME;
            case REQUEST_LIST_FRAME_ID:
                return REQUEST_LIST_FRAME;
            case USER_SETTINGS_FRAME_ID:
                return USER_SETTINGS_FRAME;
            case WEB_VIEW_FRAME_ID:
                return WEB_VIEW_FRAME;
            case RSS_LIST_FRAME_ID:
                return RSS_LIST_FRAME;
            default:
                return NO_FRAME;
        }
    }

    public static String getFrameTag(int _frameId){
        switch(_frameId){
            case HOME_FRAME_ID:
                return HOME_FRAME;
            case REPORT_MAP_FRAME_ID:
                return REPORT_MAP_FRAME;
            case REQUEST_LIST_FRAME_ID:
                return REQUEST_LIST_FRAME;
            case USER_SETTINGS_FRAME_ID:
                return USER_SETTINGS_FRAME;
            case WEB_VIEW_FRAME_ID:
                return WEB_VIEW_FRAME;
            case RSS_LIST_FRAME_ID:
                return RSS_LIST_FRAME;
            default:
                return NO_FRAME;
        }
    }

    /**
     * Returns false by default, meaning the navigation request was not handled here.
     */
    public boolean handleNavigate(int position){
        return false;
    }

    public boolean handleItemSelected(MenuItem item) {
        /**
         * @desc child Frames with menus items should override this, return boolean to indicate event handled (or not)
         */

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean needsLogin(){
        return this.requiresLogin;
    }

    /**
     * Empty by default; subclasses may override it to react to a login result.
     */
    public void loginStateChanged(boolean loginSuccess){};


}
