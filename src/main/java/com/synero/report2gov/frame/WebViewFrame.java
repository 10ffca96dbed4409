/*
 * Shows one web page in an HTML5WebView, with refresh, back and forward action-bar items whose
 * icons follow the page history. onCreate reads the title, URL and zoom flag from the arguments,
 * and onCreateView builds the web view through initRefs and initWebView. The web view client shows
 * a loading indicator while pages load and resets the arrow icons. It hands tel:, mailto:, PDF and
 * custom-scheme links to other apps through intents. A back press first closes a custom view, then
 * goes back in history, and only then lets the activity handle it.
 */
package com.synero.report2gov.frame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.objects.HTML5WebView;
import com.synero.report2gov.objects.MainFrameFragment;

import java.net.URLDecoder;

public class WebViewFrame extends MainFrameFragment {
	
	/**
	 * Argument keys read in onCreate and setBundle.
	 */
	public static final String BUNDLE_TITLE = "FrameTitle";
	public static final String BUNDLE_URL = "WebViewUrl";
	public static final String BUNDLE_FIX_ZOOM = "WebViewFixZoom";
	
	private Menu _menu;
	private View view;
	private HTML5WebView webView;
	private LinearLayout indicator;
	/**
	 * Set from the arguments. initWebView may replace it with a viewer address for PDFs before
	 * loading.
	 */
	private String webUrl;
	private boolean webFixZoom;
	/**
	 * Static and shared by all instances; it is set to the application context in onCreateView and
	 * used for toasts.
	 */
	private static Context context;
	private LinearLayout webViewHolder;

	public WebViewFrame(){
		/* Constructor */
		frameId = WEB_VIEW_FRAME_ID;
		// onCreateOptionsMenu inflates this menu, which holds the refresh, back and forward items.
		menuId = R.menu.web_view_actions;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    view = inflater.inflate(R.layout.f_web_view, container, false);
		
		/* Handle any bundle parameters */
		super.onCreate(savedInstanceState);
		/* Required as the fragment will not otherwise have access to the 
		 * application context which is required by a number of methods
		 */
		context = Report2GoApp.getAppContext();
		/* Required to display options menu items */
		setHasOptionsMenu(true);
		
		/* Initialise the references to views */
		initRefs();
		
		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments the title stays unset and webUrl stays null, so initRefs shows an
        // error toast and goes back.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // Missing keys fall back to the title "Mobile Website", no URL and no fixed zoom.
            setTitle(bundle.getString(WebViewFrame.BUNDLE_TITLE, "Mobile Website"));
            webUrl = bundle.getString(WebViewFrame.BUNDLE_URL, null);
            webFixZoom = bundle.getBoolean(WebViewFrame.BUNDLE_FIX_ZOOM, false);
        }
        super.onCreate(savedInstanceState);
    }

	@Override
	public void setBundle(Bundle bundle) {
		// A link opened while this frame shows replaces its page.
		if (bundle != null && bundle.getString(BUNDLE_URL) != null && webView != null)
			webView.loadUrl(bundle.getString(BUNDLE_URL));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Inflate the menu items for use in the action bar
		_menu = menu;
	    inflater.inflate(menuId, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		/* Called prior to the options menu being display
		 * Any modifications to menu items should be made here rather than in
		 * onCreateOptionsMenu
		 */
		super.onPrepareOptionsMenu(menu);
		_menu = menu;
        // The menu can be prepared before onCreateView has made the web view.
        if(webView!=null){
            if (webView.canGoBack()) {
                _menu.findItem(R.id.action_back).setIcon(R.drawable.ic_action_back);
            } else {
                _menu.findItem(R.id.action_back).setIcon(R.drawable.ic_action_back_disabled);
            }
            if (webView.canGoForward()) {
                _menu.findItem(R.id.action_forward).setIcon(R.drawable.ic_action_forward);
            } else {
                _menu.findItem(R.id.action_forward).setIcon(R.drawable.ic_action_forward_disabled);
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pauses and resumes the web view together with the fragment.
        webView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        webView.onResume();
        // Makes onPrepareOptionsMenu run again, so the arrow icons match the history on return.
        parentActivity.invalidateOptionsMenu();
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
    public boolean handleBackPress() {
        // Example: with a video in full-screen custom view, the first back press only closes it.
        // Later presses go back through history until there is none, then false lets the caller
        // handle the press.
        boolean actionHandled = true;
        if (webView.inCustomView()) {
            webView.hideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            actionHandled = false;
        }
        return actionHandled;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Evaluate the user selection from the options menu
		int myChoice = item.getItemId();
		if (myChoice == R.id.action_refresh){
			// Each branch only acts when the web view can move that way, so a disabled arrow does
			// nothing.
			webView.reload();
		} else if (myChoice == R.id.action_back){
			if (webView.canGoBack()) {
                webView.goBack();
            }
		} else if (myChoice == R.id.action_forward){
			if (webView.canGoForward()) {
                webView.goForward();
            }
		}
		// Handled items still return whatever the superclass returns.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Initialiser Methods
	 */
	
	private void initRefs() {
        // The view is still built, and the back press (which asks the web view) waits until the
        // frame is shown; initWebView returns before loading anything.
        if(webUrl==null) {
            Toast.makeText(context, "Unable to load page. There was a problem with the URL.", Toast.LENGTH_LONG).show();
            view.post(new Runnable() {
                public void run() {
                    parentActivity.onBackPressed();
                }
            });
        }
		webViewHolder = (LinearLayout) view.findViewById(R.id.webViewHolder);
		indicator = (LinearLayout) view.findViewById(R.id.indicator);
        // The web view is built on the activity, and its wrapper layout is added to fill the
        // holder.
        webView = new HTML5WebView(parentActivity);
        webViewHolder.addView(webView.getLayout(),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initWebView();
	}

	private void initWebView(){
		if(webFixZoom){
			// With the zoom flag set, the page uses a wide viewport and the far zoom density.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		webView.setWebViewClient(new WebViewClient(){
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        super.onPageStarted(view, url, favicon);
                // Indicator changes are posted to the activity's UI thread.
                parentActivity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                indicator.setVisibility(View.VISIBLE);
		                indicator.requestLayout();
		            }
		        });
		        // Both arrows show disabled while a page loads, and onPageFinished sets them again
		        // from the history. A page may start before the menu is made.
		        if (_menu != null) {
		            _menu.findItem(R.id.action_back).setIcon(R.drawable.ic_action_back_disabled);
		            _menu.findItem(R.id.action_forward).setIcon(R.drawable.ic_action_forward_disabled);
		        }
		    }
		    
            @Override
            public void onPageFinished(WebView view, String url) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indicator.setVisibility(View.GONE);
                        indicator.requestLayout();
                    }
                });
                // onPrepareOptionsMenu sets the arrows when the menu is made later.
                if (_menu == null) {
                    return;
                }
                MenuItem mAction;
                // findItem results are null-checked here because the menu may lack these items.
                if (webView.canGoBack()) {
                    mAction = _menu.findItem(R.id.action_back);
                    if(mAction != null) mAction.setIcon(R.drawable.ic_action_back);
                } else {
                    mAction = _menu.findItem(R.id.action_back);
                    if(mAction != null) mAction.setIcon(R.drawable.ic_action_back_disabled);
                }
                if (webView.canGoForward()) {
                    mAction = _menu.findItem(R.id.action_forward);
                    if(mAction != null) mAction.setIcon(R.drawable.ic_action_forward);
                } else {
                    mAction = _menu.findItem(R.id.action_forward);
                    if(mAction != null) mAction.setIcon(R.drawable.ic_action_forward_disabled);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String cleanUrl=url;
                // The custom scheme comes from string resources and is matched against the full
                // URL, query included.
                String customScheme = getResources().getString(R.string.custom_scheme);

                    if(url.contains("?")){
                        cleanUrl =  url.substring(0,url.indexOf("?"));
                    }


                    Uri uriUrl = Uri.parse(cleanUrl);

                    /* CALL LOCAL APP */
                    if(cleanUrl.startsWith("tel:")){
                        try{
                            Intent dial = new Intent(Intent.ACTION_DIAL, uriUrl);
                            // Opens the dialer with the number filled in. On failure it shows a
                            // toast and falls through to return false, so the web view loads the
                            // link itself.
                            startActivity(dial);
                            return true;
                        }
                        catch (Exception e){
                            System.out.println(e);
                            Toast.makeText(context, "Unable to navigate to url: "+cleanUrl, Toast.LENGTH_LONG).show();
                        }
                    }
                    /* EMAIL */
                    else if(cleanUrl.startsWith("mailto:")){
                        try
                        {
                            String queryString="";

                            // The lengths differ only when a query was stripped. The text after
                            // the first "?" then holds the mail headers.
                            if(cleanUrl.length() != url.length()){
                                queryString = url.substring( url.indexOf("?") + 1, url.length());
                            }
                            String recipient = cleanUrl.replaceFirst("mailto:","").trim();
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});

                            if(queryString.length() > 0){
                                // Example: "subject=Hi%20there&body=x" sets the subject to "Hi
                                // there" and the body to "x". Each cc or bcc holds one address,
                                // and a repeated key replaces the earlier value.
                                String headers[] = queryString.split("&");
                                for(String header:headers)
                                {
                                    // Keys match case-insensitively and unknown keys are ignored.
                                    // A pair without "=" throws here, and the catch shows a toast
                                    // and falls through to return false. An empty value is kept.
                                    String key = header.split("=")[0];
                                    String value = URLDecoder.decode(header.split("=", 2)[1],"UTF-8");

                                    if (key.equalsIgnoreCase("subject")){
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, value);
                                    }
                                    else if(key.equalsIgnoreCase("body")){
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, value);
                                    }
                                    else if(key.equalsIgnoreCase("cc")){
                                        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{value});
                                    }
                                    else if(key.equalsIgnoreCase("bcc")){
                                        emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{value});
                                    }
                                }
                            }
                            startActivity(emailIntent);
                            return true;
                        }
                        catch (Exception e){
                            System.out.println(e);
                            Toast.makeText(context, "Unable to navigate to url: "+cleanUrl, Toast.LENGTH_LONG).show();
                        }
                    }

                    /* DOCUMENT (PDF, ETC) */
                    else if(cleanUrl.endsWith("pdf")){
                        try{
                            Intent intentUrl = new Intent(Intent.ACTION_VIEW,uriUrl);
                            startActivity(intentUrl);
                            return true;
                        } catch (Exception e){
                            System.out.println(e);
                            Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                        }
                    }

                    else if(url.startsWith(customScheme)){
                        uriUrl = Uri.parse(url);
                        // The full URL, query included, goes to whatever app handles the custom
                        // scheme.
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                        return true;
                    }


                // False lets the web view load the URL itself. This covers ordinary links and the
                // tel:, mailto: and PDF cases whose intent failed.
                return false;

            }

        });
        // With no URL the client is still installed, but nothing loads.
        if(webUrl == null) {
            return;
        }
		/* Load any pdf through google docs*/
        if(webUrl.endsWith("pdf")) {
            // The PDF address is appended to a hosted viewer's address so the page shows inside
            // the web view, and the wide viewport is turned on for it.
            webUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + webUrl;
            webView.getSettings().setUseWideViewPort(true);
        }
		webView.loadUrl(webUrl);
	}
	
}
