/*
 * Wraps the web view in a FrameLayout that also holds a hidden container for a page's full-screen
 * view. When the page asks to go full screen, the chrome client puts the given view into the
 * container, shows it and hides the web view. hideCustomView undoes this and tells the page
 * through the saved callback. Callers add getLayout, not the web view itself, to their screen, and
 * can use inCustomView to decide whether to call hideCustomView.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView with JavaScript and DOM storage on, held in a layout (getLayout) that also shows a
 * page's full-screen view, such as an HTML5 video, in place of the page.
 */
public class HTML5WebView extends WebView {

    private final FrameLayout layout;
    private final FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        customViewContainer = new FrameLayout(context);
        customViewContainer.setVisibility(View.GONE);
        // The container is added after the web view, so it draws on top of it when visible.
        layout.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(customViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new ChromeClient());
    }

    /**
     * The layout to add to a screen in place of the web view itself.
     */
    public View getLayout() {
        return layout;
    }

    public boolean inCustomView() {
        return customView != null;
    }

    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        // Cleared so that a later onShowCustomView is accepted again.
        customView = null;
        setVisibility(View.VISIBLE);
        customViewCallback.onCustomViewHidden();
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time: a second request is refused at once by telling
            // its callback the view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            customViewContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            customViewContainer.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }
}
