/*
 * Shows news items from one or more RSS feeds in a list whose rows expand on click. onCreate reads
 * the title, feed URLs and icon URLs from the arguments and starts one DownloadImageTask per icon;
 * the last of these to finish starts GetRssData, which parses every feed in turn with RSSHandler.
 * Each complete item goes into rssList, the list behind the adapter: directly on the UI thread, or
 * after DownloadCustomThumbTask has fetched its own image. The list is then sorted newest first
 * with dateCompare. The tasks share rssList, rssResult, progress and rssDefaultThumbnails, and a
 * single null entry in rssList stands for "nothing loaded".
 */
package com.synero.report2gov.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.RssItem;
import com.synero.report2gov.view.adapter.RssItemAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves as the list's item-click listener, registered in initRefs; a long click runs the same
 * expand logic.
 */
public class RssListFrame extends MainFrameFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private View view;
	private ListView listView;
	private LinearLayout indicator;
	private RssItemAdapter rssAdapter;
	/**
	 * Backing list shared with the adapter and filled from the parser callbacks; a lone null
	 * element marks an empty result and is removed before real items are added.
	 */
	List<RssItem> rssList;
	/**
	 * Text buffer that RSSHandler appends element text to, and into which it also copies image
	 * URLs read from attributes; cleared once each field is taken.
	 */
	String rssResult;
	/**
	 * progress is true from the first icon download until GetRssData finishes, and blocks both
	 * refresh and the direct fetch in bind.
	 */
	boolean progress = false, itemStarted = false, bound = false;
	private Menu _menu;
	/**
	 * noImages makes bind start the feed fetch itself, since no icon task will; firstLoad lets
	 * onResume tell the first resume from a return to the frame.
	 */
	private boolean noImages = false, firstLoad = true;
	private static Context context;
	/**
	 * Adapter position of the last clicked row, measured again in onResume.
	 */
	private int expandedPosition = 0;
	/**
	 * Starting row heights in pixels; the layout listener in onResume only raises them.
	 */
	private int collapsedHeight = 240, expandedHeight = 931;

	/**
	 * Argument keys; the icon array runs parallel to the URL array, so icon i becomes the default
	 * thumbnail for feed i.
	 */
	public static final String BUNDLE_TITLE = "FrameTitle", BUNDLE_URLS = "RssListUrls",
			BUNDLE_ICONS = "RssListIcons";
	private String[] rssUrls, rssIcons;
	/**
	 * One slot per icon URL, filled at its index by DownloadImageTask; a failed download leaves
	 * null.
	 */
	private Drawable[] rssDefaultThumbnails;
	/**
	 * Icon downloads still pending; reaching zero starts the feed fetch.
	 */
	private int iconDownloads = 0;

	/**
	 * The menu resource set here is inflated in onCreateOptionsMenu.
	 */
	public RssListFrame() {
		frameId = RSS_LIST_FRAME_ID;
		menuId = R.menu.rss_list_actions;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_rss_list, container, false);
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// initRefs must come first: it creates rssList and listView, which the adapter in bind is
		// built on.
		initRefs();
		bind();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored statically because the background tasks, started here first, use it to create
		// drawables from resources.
		RssListFrame.context = Report2GoApp.getAppContext();
		if (this.getArguments() != null) {
			Bundle bundle = this.getArguments();
			this.setTitle(bundle.getString(BUNDLE_TITLE, "News"));
			rssUrls = bundle.getStringArray(BUNDLE_URLS);
			rssIcons = bundle.getStringArray(BUNDLE_ICONS);

			// execute runs onPreExecute on this thread right away, while each onPostExecute waits
			// for this loop to end, so with 3 icons iconDownloads reaches 3 before any task
			// decrements it.
			if (rssIcons.length > 0) {
				rssDefaultThumbnails = new Drawable[rssIcons.length];
				for (int i = 0; i < rssIcons.length; i++) {
					new DownloadImageTask(i).execute(rssIcons[i], (i == rssIcons.length - 1 ? "last" : "go"));
				}
			} else {
				// With no icons, bind starts GetRssData once the list and adapter exist.
				noImages = true;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		_menu = menu;
		inflater.inflate(menuId, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		_menu = menu;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only when rows are shown: registers a listener that runs after the next layout pass and
		// then removes itself.
		if (listView != null && listView.getCount() > 0) {
			ViewTreeObserver vto = listView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Measures a neighbouring row to learn the collapsed height: the previous row,
					// or the next one when the first row is expanded. collapsedHeight and
					// expandedHeight only ever grow.
					if (expandedPosition > 0 && listView.getCount() >= expandedPosition) {
						if (listView.getChildAt(expandedPosition - 1) != null) {
							collapsedHeight = Math.max(listView.getChildAt(expandedPosition - 1).getMeasuredHeight(), collapsedHeight);
						}
					} else if (listView.getCount() > 1) {
						if (listView.getChildAt(expandedPosition + 1) != null) {
							collapsedHeight = Math.max(listView.getChildAt(expandedPosition + 1).getMeasuredHeight(), collapsedHeight);
						}
					}
					if (listView.getChildAt(expandedPosition) != null) {
						expandedHeight = Math.max(listView.getChildAt(expandedPosition).getMeasuredHeight(), expandedHeight);
						// The row at expandedPosition is reset to the collapsed height once it has
						// been measured.
						if (collapsedHeight > 0) {
							listView.getChildAt(expandedPosition).getLayoutParams().height = collapsedHeight;
						}
						listView.requestLayout();
					}

					ViewTreeObserver obs = listView.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
			});
		}

		if (getArguments() != null) {
			this.setTitle(getArguments().getString(BUNDLE_TITLE, "News"));

			// On a later resume with an empty list the feeds are loaded again (icons first, if
			// any); on the first resume loading was already started from onCreate or bind, so only
			// firstLoad is cleared; with rows present, an expanded row is collapsed.
			if (!firstLoad && rssAdapter.getCount() == 0) {
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (rssIcons.length > 0) {
							rssDefaultThumbnails = new Drawable[rssIcons.length];
							for (int i = 0; i < rssIcons.length; i++) {
								new DownloadImageTask(i).execute(rssIcons[i],
										(i == rssIcons.length - 1 ? "last" : "go"));
							}
						} else {
							GetRssData getRssData = new GetRssData();
							getRssData.execute();
						}
					}
				});
			} else if (rssAdapter.getCount() == 0) {
				firstLoad = false;
			} else {
				rssAdapter.collapse();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Background callbacks check rssAdapter for null, so results that arrive after this point
		// are dropped.
		rssAdapter.clear();
		rssAdapter = null;
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean handleBackPress() {
		boolean handled = false;
		// Returns true only when an expanded row was collapsed, so a back press closes the row
		// before leaving the frame.
		if (rssAdapter != null && rssAdapter.itemExpanded()) {
			rssAdapter.collapse();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_refresh) {
			// Ignored while a load is running; otherwise the list is emptied and the same
			// icons-then-feeds sequence as onCreate starts again.
			if (!progress) {
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rssAdapter.clear();
						rssAdapter.notifyDataSetChanged();
						if (rssIcons.length > 0) {
							rssDefaultThumbnails = new Drawable[rssIcons.length];
							for (int i = 0; i < rssIcons.length; i++) {
								new DownloadImageTask(i).execute(rssIcons[i], (i == rssIcons.length - 1 ? "last"
										: "go"));
							}
						} else {
							GetRssData getRssData = new GetRssData();
							getRssData.execute();
						}
					}
				});
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		expandedPosition = position;
		// ListView keeps only the visible rows as children, so the adapter position is shifted by
		// the first visible position to get the child index.
		View v = listView.getChildAt(expandedPosition - listView.getFirstVisiblePosition());
		if (v != null) {
			v.getMeasuredHeight();
		}
		
		// The adapter marks the row as expanded, then the row view is rebuilt and all views are
		// invalidated so the new height is drawn.
		rssAdapter.expand(position);
		listView.getAdapter().getView(position, view, listView);

		view.forceLayout();
		listView.invalidateViews();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClick(parent, view, position, id);
		return false;
	}

	/**
	 * Fetches one item's own image from its enclosure or thumbnail URL, then adds that item to the
	 * list.
	 */
	private class DownloadCustomThumbTask extends AsyncTask<String, Void, Drawable> {
		RssItem thisItem;
		String url;
		int pos;

		public DownloadCustomThumbTask(RssItem newItem) {
			thisItem = newItem;
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			String urldisplay = urls[0];
			Drawable icon = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
				// Resources come from the static context set in onCreate; any failure while
				// opening or decoding leaves icon null.
				icon = new BitmapDrawable(context.getResources(), bmp);
				url = urldisplay;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Keeps the item's existing thumbnail if the download failed. The item is added to the
			// list only after this task ends, success or not, so after the feeds were sorted and
			// maybe after the empty row was added: that row goes and the list is sorted again.
			thisItem.thumbnail = (result != null ? result : thisItem.thumbnail);
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skipped when the frame was destroyed while the download ran.
					if (rssList != null && rssAdapter != null) {
						rssList.remove(null);
						rssList.add(thisItem);
						rssAdapter.sort(dateCompare);
					}
				}
			});
		}
	}

	/**
	 * Downloads the default icon of one feed into rssDefaultThumbnails at its index.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
		String url;
		int pos;
		boolean last = false;

		public DownloadImageTask(int position) {
			pos = position;
		}

		@Override
		protected void onPreExecute() {
			// Set here, so refresh is blocked from the first icon download until GetRssData
			// finishes.
			progress = true;
			iconDownloads++;
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null) {
						indicator.setVisibility(View.VISIBLE);
						indicator.requestLayout();
					}
				}
			});
			super.onPreExecute();
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			String urldisplay = urls[0];
			Drawable icon = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
				icon = new BitmapDrawable(context.getResources(), bmp);
				url = urldisplay;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Feeds are fetched only once every icon download has ended (a failed one leaves its
			// slot null), so the task that finishes last starts GetRssData, whatever order the
			// downloads complete in.
			rssDefaultThumbnails[pos] = result;
			// Pre-decrement: with 2 icons the first completion takes the count from 2 to 1 and the
			// second from 1 to 0, which starts the single feed fetch.
			last = --iconDownloads == 0;
			if (last) {
				GetRssData getRssData = new GetRssData();
				getRssData.execute();
			}
		}
	}

	/**
	 * Shows the indicator and empties the list, parses all feeds off the UI thread, then hides the
	 * indicator and sorts.
	 */
	private class GetRssData extends AsyncTask<Void, Void, Void> {

		public GetRssData() {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progress = true;
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null && rssAdapter != null && rssList != null) {
						indicator.setVisibility(View.VISIBLE);
						indicator.requestLayout();
						// Any expanded row is collapsed and the list emptied before the feeds are
						// parsed again.
						rssAdapter.collapse();
						rssList.clear();
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			pullUpdates();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing progress lets refresh run again.
			progress = false;
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (indicator != null && rssAdapter != null) {
						indicator.setVisibility(View.GONE);
						indicator.requestLayout();
						// Items that the handler added directly arrive in feed order; this sort
						// puts them newest first.
						rssAdapter.sort(dateCompare);
					}
				}
			});
		}
	}

	/**
	 * A new list is made each time the view is created, so the adapter built in bind always wraps
	 * this one.
	 */
	public void initRefs() {
		rssList = new ArrayList<RssItem>();
		listView = (ListView) view.findViewById(R.id.rssFeed);
		listView.setOnItemClickListener(this);
		indicator = (LinearLayout) view.findViewById(R.id.indicator);
	}

	private void bind() {
		rssAdapter = new RssItemAdapter(parentActivity, rssList, listView);
		listView.setAdapter(rssAdapter);
		bound = true;
		// Only without icons; otherwise the last icon task starts the fetch, and the progress
		// check keeps a second fetch from starting while one runs.
		if (noImages && !progress) {
			GetRssData getRssData = new GetRssData();
			getRssData.execute();
		}
	}

	private void pullUpdates() {

		// Without feed URLs there is nothing to load, so the frame is left (on the UI thread, as
		// this runs in the background).
		if (rssUrls == null) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parentActivity.onBackPressed();
				}
			});
			return;
		}
		boolean failed = false;
		// Feeds are parsed one after another on this background thread; a feed that throws is
		// logged and the loop moves on to the next.
		for (int i = 0; i < rssUrls.length; i++) {
			try {
				String myUrl = rssUrls[i];
				URL rssUrl = new URL(myUrl);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler reads elements and attributes by local name.
				factory.setNamespaceAware(true);
				SAXParser saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// A new handler per feed, so its per-item fields start empty.
				RSSHandler rssHandler = new RSSHandler();
				// Feed i gets icon i as its default; feeds beyond the icon count get none.
				if (rssIcons != null && rssIcons.length > i) {
					rssHandler.setDefaultIcon(rssDefaultThumbnails[i]);
				}
				xmlReader.setContentHandler(rssHandler);
				// Resolve external entities to nothing so a feed can't pull in other resources
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				InputSource inputSource = new InputSource(rssUrl.openStream());
				xmlReader.parse(inputSource);
			} catch (IOException e) {
				Log.e("RSS", e.getMessage());
				failed = true;
			} catch (SAXException e) {
				Log.e("RSS", e.getMessage());
				failed = true;
			} catch (ParserConfigurationException e) {
				Log.e("RSS", e.getMessage());
				failed = true;
			}
		}

		// The empty row is added only when a feed failed and no item is in the list at that
		// moment.
		if (failed && rssList.size() <= 0) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rssList.add(null);
					rssAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Collects title, date, link, description and image URL for each item and builds an RssItem
	 * when the item closes with the first four present.
	 */
	private class RSSHandler extends DefaultHandler {
		// Used to reference item title, date, link and description
		private boolean captureText = false;
		private String myTag = "";
		private String title = null;
		private String date = null;
		private String link = null;
		private String description = null;
		private String enclosure = null;
		private Drawable default_icon = null;
		private int drawable_pos = -1;

		public void setDefaultIcon(Drawable image) {
			default_icon = image;
		}

		public void setDefaultIconPos(int drawable_pos) {
			this.drawable_pos = drawable_pos;
		}

		// Called when the document starts
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Each document starts with an empty text buffer.
			rssResult = "";
		}

		// Called when a tag opens
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
				throws SAXException {

			// itemStarted is never reset, so text is captured only after the first <item> opens.
			// Channel-level title and link before it are ignored.
			if (localName.equals("item"))
				itemStarted = true;

			// myTag names the element whose text is being collected; endElement decides which
			// field to fill from it, not from the closing tag's name.
			if (!localName.equals("item") && itemStarted) {
				myTag = localName;
				if (localName.equals("title")) {
					captureText = true;
				} else if (localName.equals("pubDate") || localName.equals("publishdate")) {
					captureText = true;
				} else if (localName.equals("guid") || localName.equals("link")) {
					captureText = true;
				} else if (localName.equals("description")) {
					captureText = true;
				} else if (localName.equals("thumbnail")) {
					captureText = false;
					// The image URL is read from the url attribute and kept in rssResult until the
					// element closes.
					int i = atts.getIndex("", "url");
					rssResult = atts.getValue(i);
				} else if (localName.equals("enclosure")) {
					int i = atts.getIndex("", "type");
					String s = atts.getValue(i);
					// Only enclosures whose type contains "image" (for example "image/jpeg") are
					// taken; an "audio/mpeg" enclosure is ignored.
					if (s.toLowerCase().contains("image")) {
						captureText = false;
						i = atts.getIndex("", "url");
						rssResult = atts.getValue(i);
					}
				}
			}
		}

		// Called when tag closing
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			// Each built item starts with the feed's default icon.
			Drawable thumbnail = default_icon;

			if (myTag.equals("title")) {
				title = rssResult;
				rssResult = "";
			} else if (myTag.equals("pubDate") || myTag.equals("publishdate")) {
				date = rssResult;
				rssResult = "";
			} else if (myTag.equals("link")) {
				// Only text containing "://" is kept as the link; a guid is used only while no
				// link is set, so with both present the link wins in either order.
				if (rssResult.contains("://")) {
					link = rssResult;
				}
				rssResult = "";
			} else if (myTag.equals("guid")) {
				if (rssResult.contains("://") && link == null) {
					link = rssResult;
				}
				rssResult = "";
			} else if (myTag.equals("description")) {
				// CDATA markers left in the text are stripped.
				description = rssResult.replace("<![CDATA[", "").replace("]]>", "");
				rssResult = "";
			} else if (myTag.equals("thumbnail") || (myTag.equals("enclosure") && enclosure == null)) {
				enclosure = rssResult;
				rssResult = "";
			} else if (localName.equals("item") && enclosure == null) {
				enclosure = "null";
			}
			if (localName.equals("item") && title != null && date != null && link != null && description != null) {
				if (thumbnail == null && drawable_pos >= 0) {
					thumbnail = rssDefaultThumbnails[drawable_pos];
				}
				final RssItem rssItem = new RssItem(title, date, link, description, thumbnail);

				// Items without an image are added on the UI thread now; the others are added
				// after their image download ends.
				if (enclosure.equals("null")) {
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("MENU", "RssItemNull:  " + String.valueOf(rssItem == null));
							if (rssList != null && rssAdapter != null) {
								// An earlier feed that ended empty left the empty row.
								rssList.remove(null);
								rssList.add(rssItem);
								rssAdapter.notifyDataSetChanged();
							}
						}
					});
				} else {
					new DownloadCustomThumbTask(rssItem).execute(enclosure);
				}
				// Fields are cleared only after an item is built.
				title = null;
				date = null;
				link = null;
				enclosure = null;
				description = null;
			}
			// Every closing tag stops capture, so text between elements is not appended.
			captureText = false;
			myTag = "";
		}

		// Called to get tag characters
		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			// Text may arrive in several chunks; each is trimmed and its whitespace runs collapsed
			// before appending, so "Hello\n   world" becomes "Hello world".
			String cdata = new String(ch, start, length);
			if (itemStarted && captureText) {
				rssResult = rssResult + cdata.trim().replaceAll("\\s+", " ");
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (rssList != null && rssAdapter != null) {
						// Posted after this document's item runnables, which run first in order,
						// so those items are already in rssList; items waiting on image downloads
						// are not.
						if (rssList.size() == 0 && rssAdapter.isEmpty()) {
							rssList.add(null);
							rssAdapter.notifyDataSetChanged();
						}
						listView.invalidateViews();
					}
				}
			});

		}
	}

	/**
	 * Sorts newest first: returns object2's time minus object1's, in units of 10 seconds. If
	 * object2 is one day newer, j = 86400000/10000 = 8640, which is positive, so object1 is placed
	 * after it. j starts at -1000, and a date that fails to parse is logged and its term left out.
	 */
	private final Comparator<RssItem> dateCompare = new Comparator<RssItem>() {
		@Override
		public int compare(RssItem object1, RssItem object2) {
			int i = 0;
			long j = -1000L;
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy");
			Date date2;
			if (object1 != null && object2 != null && object1.date != null && object2.date != null) {
				try {
					date2 = sdf.parse(String.valueOf(object2.date));
					j = Math.abs(date2.getTime() / 10000L);
				} catch (ParseException e) {
					Log.e("RSS", e.getMessage());
				}
                try {
                    date2 = sdf.parse(String.valueOf(object1.date));
                    j -= Math.abs(date2.getTime() / 10000L);
                } catch (ParseException e) {
                    Log.e("RSS", e.getMessage());
                }
                i = (int) j;
			} else {
				Log.d("RSS", "DATES FUCKED.");
				if (object2 != null && object2.date != null) {
					try {
						date2 = sdf.parse(String.valueOf(object2.date));
						i = (int) Math.abs(date2.getTime() / 10000L);
					} catch (ParseException e) {
						Log.e("RSS", e.getMessage());
					}
				} else if (object1 != null && object1.date != null) {
					try {
						date2 = sdf.parse(String.valueOf(object1.date));
						i = (int) (-1L * Math.abs(date2.getTime() / 10000L));
					} catch (ParseException e) {
						Log.e("RSS", e.getMessage());
					}
				}
			}
			return i;
		}
	};
}
