/*
 * Shows RSS items in a list where at most one row, the one at expanded_position, is expanded to
 * show its HTML description in an HTML5WebView along with a read-more button. All other rows show
 * only the thumbnail, title and date. expand and collapse change expanded_position and redraw the
 * list, and collapse animates the row's height down before binding it again as collapsed. The
 * container's tag records that an expanded row is already built, so repeated getView calls do not
 * rebuild the web view. Links clicked in the description go through webViewClient, which hands
 * tel, mailto and other links to outside apps.
 */
package com.synero.report2gov.view.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synero.report2gov.R;
import com.synero.report2gov.objects.HTML5WebView;
import com.synero.report2gov.objects.RssItem;

import java.net.URLDecoder;
import java.util.List;

public class RssItemAdapter extends ArrayAdapter<RssItem> {
	private int layout_id=R.layout.v_rss_item;
	private final Context context;
	private final List<RssItem> values;
	/**
	 * -1 means that no row is expanded.
	 */
	private int expanded_position;
	/**
	 * Used by expand to redraw the list, and dereferenced by collapse, so collapsing needs the
	 * constructor that takes a ListView.
	 */
	private ListView myList;
	
	public RssItemAdapter(Context _context, List<RssItem> _values) {
		super(_context, R.layout.v_rss_item, _values);
		context = _context;
		values = _values; 
		myList = null;
		expanded_position=-1;
	}
	public RssItemAdapter(Context _context, List<RssItem> _values, ListView _myList) {
		super(_context, R.layout.v_rss_item, _values);
		context = _context;
		values = _values;
		myList = _myList;
		expanded_position=-1;
	}
	
	public RssItemAdapter(Context _context, int resource, List<RssItem> _values) {
		super(_context, resource, _values);
		layout_id = resource;
		context = _context;
		values = _values; 
		myList = null;
		expanded_position=-1;
	}
	
	@Override
	public void clear() {
		// Positions are no longer valid once the items are cleared, so the expansion is dropped
		// too.
		expanded_position=-1;
		super.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layout_id, parent, false);
		}
		
		// A position at or beyond the count returns the view unbound.
		if (position<this.getCount()) {
			RssItem thisItem = getItem(position);
			if (position>=0 && position==expanded_position && thisItem!=null) {
				ImageView rssIcon = (ImageView) convertView.findViewById(R.id.img_rss_icon);
				TextView rssTitle = (TextView) convertView.findViewById(R.id.txt_rss_title);
				TextView rssDate = (TextView) convertView.findViewById(R.id.txt_rss_date);
				ImageView expandIcon = (ImageView) convertView.findViewById(R.id.img_expand_icon);
				LinearLayout container = (LinearLayout) convertView.findViewById(R.id.more_info_container);
				LinearLayout webViewHolder = (LinearLayout) convertView.findViewById(R.id.webViewHolder);
				if (thisItem.thumbnail==null) {
					rssIcon.setVisibility(View.GONE);
				} else {
					rssIcon.setImageDrawable(thisItem.thumbnail);
					rssIcon.setVisibility(View.VISIBLE);
				}
				//Only build the expanded content once per expansion
				if (container.getVisibility()==View.GONE && container.getTag()==null) {
					container.setVisibility(View.VISIBLE);
					container.setTag("Expanded");
					// A new web view is made for each expansion, and removeAllViews drops any old
					// one first.
					HTML5WebView rssDescription = new HTML5WebView(getContext());
					Button readMore = (Button) convertView.findViewById(R.id.button_read_more);
					webViewHolder.removeAllViews();
					rssTitle.setText(thisItem.title);
					rssTitle.setSingleLine(false);
					rssDate.setText(thisItem.date);
					expandIcon.setVisibility(View.VISIBLE);
					expandIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
					readMore.setOnClickListener(getButtonListener(position));
					expandIcon.setClickable(true);
					expandIcon.setOnClickListener(getCollapseListener());
					expandIcon.forceLayout();
					rssDescription.setBackgroundColor(Color.TRANSPARENT);
					rssDescription.setTag("HelloWebView");
					rssDescription.setWebViewClient(webViewClient);
					webViewHolder.addView(rssDescription.getLayout());	
					// The description is loaded as HTML with a null base URL.
					rssDescription.loadDataWithBaseURL(null, thisItem.description, "text/html", "UTF-8", null);
					webViewHolder.forceLayout();
				} 
				convertView.forceLayout();
			} else {
				//These ifs allow us to display the "No recent Notifications" message
				ImageView rssIcon = (ImageView) convertView.findViewById(R.id.img_rss_icon);
				TextView rssTitle = (TextView) convertView.findViewById(R.id.txt_rss_title);
				TextView rssDate = (TextView) convertView.findViewById(R.id.txt_rss_date);
				LinearLayout webViewHolder = (LinearLayout) convertView.findViewById(R.id.webViewHolder);
				LinearLayout container = (LinearLayout) convertView.findViewById(R.id.more_info_container);
				ImageView expandIcon = (ImageView) convertView.findViewById(R.id.img_expand_icon);
				// A null item is shown as the "no notifications" row, with its expand icon hidden.
				if (thisItem==null || thisItem.thumbnail==null) {
					rssIcon.setVisibility(View.GONE);
				}
				if (thisItem==null) {
					//Let's show the "No Notifications"
					rssTitle.setText(context.getString(R.string.rss_list_empty));
					expandIcon.setVisibility(View.GONE);
					rssTitle.setSingleLine(true);
					rssTitle.setLines(1);
				} else {
					if (thisItem.thumbnail != null) {
						rssIcon.setImageDrawable(thisItem.thumbnail);
						rssIcon.setVisibility(View.VISIBLE);
					}
					rssTitle.setText(thisItem.title);
					rssTitle.setSingleLine(false);
					rssDate.setText(thisItem.date);
					expandIcon.setImageResource(android.R.drawable.ic_menu_more);
					expandIcon.setVisibility(View.VISIBLE);
					expandIcon.setClickable(false);
					//a new recycled expanded view
					//now set it back to unexpanded
					webViewHolder.removeAllViews();
					container.setVisibility(View.GONE);
					container.setTag(null);
				}
				convertView.forceLayout();
			}
		}
		return(convertView);
	}
	
	/**
	 * Returns whether any items in the list are currently expanded.
	 */
	public boolean itemExpanded() {
		return (expanded_position>=0);
	}
	
	/**
	 * Collapses any open row, then after 50 ms records the new position and redraws; without a
	 * list, the position is only recorded.
	 */
	public void expand(int position) {
		if (itemExpanded()) {
			collapse();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {     
			public void run() {
				expanded_position=position;
				if (myList!=null) {
					myList.invalidateViews();
					notifyDataSetChanged();
				}
			}
		}, 50);
	}
		
	public void collapse() {
		// The child index is the adapter position minus the first visible position. If the row is
		// scrolled off screen, v is null, nothing is animated and expanded_position is left
		// unchanged.
		final View v = myList.getChildAt(expanded_position - myList.getFirstVisiblePosition());
		final int lastExp = expanded_position;
		if (v!=null) {
			int oHeight = v.getHeight();
			// Animates the row from its current height down to 240 over 30 ms; for example, a row
			// 900 high shrinks through the values in between until the final value of 240.
			ValueAnimator va = ValueAnimator.ofInt(oHeight, 240);
			va.setDuration(30L);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (getCount() >= lastExp) {
						Integer value = (Integer) animation.getAnimatedValue();
						if (value != 240) {
							v.getLayoutParams().height = value.intValue();
							v.requestLayout();
						} else {
							// At the final value the row goes back to wrap_content.
							// expanded_position is cleared only if no other row was expanded
							// during the animation, and getView then binds this same view again as
							// collapsed.
							v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							if (lastExp == expanded_position) {
								expanded_position=-1;
							}
							myList.getAdapter().getView(lastExp,v,myList);
							v.requestLayout();
						}
					}
				}
			});			  
			va.start(); 
		}
	}

	private View.OnClickListener getButtonListener(final int position) {
		// The item is captured when the listener is built, not when it is clicked.
		final RssItem thisItem = values.get(position);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null URL makes the button do nothing.
				if (thisItem.url!=null && thisItem.url.length()>0) {
					Uri uriUrl = Uri.parse(thisItem.url);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					// The context need not be an Activity, so the browser is started in a new
					// task.
					launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					context.startActivity(launchBrowser);
				}
			}
		};
		return listener;
	}
	private View.OnClickListener getCollapseListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapse();
			}
		};
		return listener;
	}
	
	//Overriding WebViewClient to handle mailto:// and tel:// and such
	private WebViewClient webViewClient = new WebViewClient() {
		//handle tel, email, etc
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The query is stripped before the scheme is checked. For example,
			// "mailto:X?subject=Hi%20there" becomes "mailto:X", with "subject=Hi%20there" kept as
			// the query.
			String cleanUrl = url;
			if (url.contains("?")) {
				cleanUrl = url.substring(0, url.indexOf("?"));
			}
			Uri uriUrl = Uri.parse(cleanUrl);
			if (cleanUrl.startsWith("tel:")) {
	            try {
					Intent intentUrl = new Intent(Intent.ACTION_DIAL,uriUrl);
		            context.startActivity(intentUrl);
		            return true;
	            } catch (Exception e) {
	                System.out.println(e);
	                Toast.makeText(context, "Unable to navigate to url: " + cleanUrl, Toast.LENGTH_LONG).show();
	            }
			} else if (cleanUrl.startsWith("mailto:")) {
				try {
					String queryString = "";
					// The lengths differ only when a query was stripped above.
					if (cleanUrl.length()!=url.length()) {
						queryString = url.substring(url.indexOf("?")+1,url.length());
					}
					String address = cleanUrl.replaceFirst("mailto:", "").trim();
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] { address });
					if (queryString.length()>0) {
						String[] pairs = queryString.split("&");
						for (String pair : pairs) {
							// A pair without "=" throws on index 1; the catch below then shows a
							// toast and the method returns false.
							String key = pair.split("=")[0];
							String value = URLDecoder.decode(pair.split("=")[1],"UTF-8");
							if (key.equalsIgnoreCase("subject")) {
								i.putExtra(Intent.EXTRA_SUBJECT, value);
							} else if (key.equalsIgnoreCase("body")) {
								i.putExtra(Intent.EXTRA_TEXT, value);
							} else if (key.equalsIgnoreCase("cc")) {
								i.putExtra(Intent.EXTRA_CC, new String[] { value });
							} else if (key.equalsIgnoreCase("bcc")) {
								i.putExtra(Intent.EXTRA_BCC, new String[] { value });
							}
						}
					}
					context.startActivity(i);
					return true;
				} catch (Exception e) {
					System.out.println(e);
					Toast.makeText(context, "Unable to navigate to url: " + cleanUrl, Toast.LENGTH_LONG).show();
				}			
			} else {
			    // Any other URL is offered to whichever app handles ACTION_VIEW for it.
			    try {
					Intent intentUrl = new Intent(Intent.ACTION_VIEW,uriUrl);
					context.startActivity(intentUrl);
					return true;
			    } catch (Exception e) {
			        System.out.println(e);
			        Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
			    }
			}
		    // Returning false lets the WebView load the URL itself, which happens only after
		    // starting an outside app has failed.
		    return false;
		}
	};

	
}
