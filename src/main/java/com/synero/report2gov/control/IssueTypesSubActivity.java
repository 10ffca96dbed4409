/*
 * Lets the user pick an issue type from a tree of request types and then opens the comment screen
 * for a new request. On creation the screen reads the address, coordinates and optional type
 * filter from the intent and starts a background task. That task resolves the location to a
 * customer id, loads the whole type list into typeList and then shows the top level. Tapping a
 * parent type pushes the scroll position and slides in its children; back and Up pop a level.
 * Tapping a leaf type stores a draft request in the local database and starts CommentSubActivity
 * for a result.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.am.api.ApiException;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.RequestType;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.utils.ApiExceptionUserReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class IssueTypesSubActivity extends AppCompatActivity {
    public static final String TAG = "IssueTypesSubActivity";
    public static final int ISSUE_TYPES_SUB_ID = 21;
        
    public static final String EXTRA_ADDRESS = "Address";
    public static final String EXTRA_LATITUDE = "Latitude";
    public static final String EXTRA_LONGTITUDE = "Longitude";
    public static final String EXTRA_REQUEST_FILTER = "RequestFilter";
    protected static final String NAME = "NAME";
    private static final String STATE_REQUEST_ID = "request_id";

    private String address;
    private double latitude;
    private double longitude;
    private long requestId;
    /**
     * Type id the tree is rooted at, from EXTRA_REQUEST_FILTER; -1 means no filter, so the root is
     * the types whose parentId is 0.
     */
    private long requestFilter = -1;
   
    private AlertDialog.Builder alertDialog;
    /**
     * Flat list of every type for the resolved customer, filled on the task's worker thread; each
     * level is picked out of it by matching parentId.
     */
    private ArrayList<RequestType> typeList;
    private ActionBar actionBar;
    
    private ListView listView;
    private ListView nextList;
    private LinearLayout indicator;

    private Context context;
    /**
     * Set by the background task when the location's customer differs from a non-zero configured
     * brand id; onSuccess reads it to show the location alert.
     */
    private boolean showAlert = false;
    /**
     * Set by the background task only when both the location's customer id and the brand id are 0;
     * it is passed to CommentSubActivity as "bring_it_on".
     */
    private boolean bringItOn = false;
    private Animation slide_in_left;
    private Animation slide_in_right;

    /**
     * First visible row of each level the user drilled into, pushed on entry and popped by
     * backList so going up restores the earlier scroll.
     */
    private Stack<Integer> scrolBackStack = new Stack<Integer>();
    /**
     * True once getMainTypes has opened the comment screen by itself for a filter that names a
     * leaf type; a cancel there then closes this screen too.
     */
    private boolean singleTypeFilter = false;
    private ApiTask<ArrayList<RequestType>> fetchRequestTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_issue_types);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Choose Issue Type");

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Choose Issue Type");
        }

        if (savedInstanceState != null) {
            requestId = savedInstanceState.getLong(STATE_REQUEST_ID);
        }

        // The extras must be read before initRefs and initDialog, because the address bar and the
        // dialog text both depend on them.
        this.address = getIntent().getStringExtra(EXTRA_ADDRESS);
        this.latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
        this.longitude = getIntent().getDoubleExtra(EXTRA_LONGTITUDE, 0);
        requestFilter = getIntent().getLongExtra(EXTRA_REQUEST_FILTER, -1);
        // initRefs loads its animations through context, so this assignment has to come first.
        context = this;
       
        initRefs();
        initDialog();
        bind();
        fetchRequestTypes = new FetchRequestTypes(this);
        fetchRequestTypes.execute();
        Report2GoApp.trackScreen("Choose Issue Type");
        Report2GoApp.trackAction("request_submission", "Start New Request", address);          

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the draft id across recreation so that a cancel result can still delete the right
        // database row.
        outState.putLong(STATE_REQUEST_ID, requestId);
    }


    @Override
    public void onBackPressed() {
        // Every row at a level shares one parentId, so the first item tells which level is shown.
        // The root is parentId 0, or the filter's own id when a filter is set. Example: filter 5
        // with rows under 12, where 12 sits under 5, steps back to the children of 5. Rows under 5
        // fall through to the default back action.
        ChooseIssueTypeAdapter adapter =
                (ChooseIssueTypeAdapter) listView.getAdapter();
        if (adapter != null && !adapter.isEmpty()){

            long parentId = adapter.getItem(0).parentId;
            if(parentId != 0
            		&& parentId != requestFilter)
            {
                List<RequestType> items = getParentLevel(parentId);
    			backList(items);
            } else {
            	super.onBackPressed();
            }
        } else {
        	super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Up follows the same level test as onBackPressed, but at the root it calls finish()
		// directly.
		case android.R.id.home:
			ChooseIssueTypeAdapter adapter = (ChooseIssueTypeAdapter) listView.getAdapter();
	        if (adapter != null && !adapter.isEmpty()){

	            long parentId = adapter.getItem(0).parentId;
	            if(parentId != 0
	            		&& parentId != requestFilter)
	            {
	                List<RequestType> items = getParentLevel(parentId);
	    			backList(items);
	    			consumed = true;
	            } else {
	            	finish();
	    			consumed = true;
	            }
	        } else {
				consumed = true;
	            finish();
	        }
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        if (fetchRequestTypes != null) {
            // Detaches the running task from the activity so its callbacks do not touch views that
            // are being destroyed.
            fetchRequestTypes.unbind();
            fetchRequestTypes = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from the comment screen deletes the draft created when the type was chosen. The
        // user stays here to pick again, unless the type was chosen by the filter. Any other
        // result ends this screen. requestCode is not checked.
        if (resultCode == RESULT_CANCELED) {

            UserDataDb db = SessionManager.getInstance(this).GetUserDataDb();
            try {
                db.delete(requestId);
            } finally {
                db.close();
            }

            if (singleTypeFilter) finish();
        } else {
            finish();
        }
    }
    
    private void initRefs() {
        listView = (ListView) findViewById(R.id.issue_type_list);
        indicator = (LinearLayout) findViewById(R.id.indicator);
        nextList = (ListView) findViewById(R.id.next_list);

        // A blank address leaves the address bar as the layout defines it; any other value shows
        // it.
        boolean hasAddress = !"".equals(address);
        if(hasAddress){
            LinearLayout addressBar = (LinearLayout) findViewById(R.id.addressBar);
            TextView txtAddress = (TextView) findViewById(R.id.txt_address);
            txtAddress.setText(address);
            addressBar.setVisibility(View.VISIBLE);
        }

        slide_in_left = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        slide_in_right = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
    }

    private void initDialog(){
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Location Alert");

        String msg = "The selected location is not within the area handled by " +
                getResources().getString(R.string.app_name) + ". " +
                "\n\nContinue or cancel and move the pushpin.";

        // With a filter the only button is Continue, and it closes the screen. Without one,
        // Continue just dismisses the dialog and Cancel closes the screen.
        if(requestFilter > -1) {
            msg = "The selected location is not within the area handled by " +
                    getResources().getString(R.string.app_name) + " and this " +
                    "location doesn't support the type of request you are trying " +
                    "to make. Please go back and start from the main menu or choose" +
                    " a location within the area managed by " + getResources().getString(R.string.app_name);

            alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else {
            alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        alertDialog.setMessage(msg);
    }
    
    private void bind()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RequestType type = ((ChooseIssueTypeAdapter)listView.getAdapter()).getItem(position);
                // Parent types drill down a level. Leaf types create the request. The scroll
                // position is saved before the list is replaced so backList can restore it.
                if(type.hasChild){
                    int pos = listView.getFirstVisiblePosition();
                    scrolBackStack.push(pos);
                   
                    List<RequestType> subTypes = getSubTypes(type);
                    nextList(subTypes);
                }
                else{
                	
                    UserDataDb db = SessionManager.getInstance(context).GetUserDataDb();
                    try {
                        // The returned row id is kept in requestId, which onActivityResult uses to
                        // delete the draft if the comment screen is cancelled.
                        requestId = db.createRequest(type.name, type.id, latitude, longitude, address);
                        Intent intent = new Intent(context, CommentSubActivity.class);
                        intent.putExtra("request_id", requestId);
                        intent.putExtra("bring_it_on", bringItOn);
                        intent.putExtra("new_request", true);
                        startActivityForResult(intent, 0);
                    } finally {
                        db.close();
                    }
                }
            }
        });
    }
    
    /**
     * Linear scan over typeList that returns only the direct children of type, in list order.
     */
    private List<RequestType> getSubTypes(RequestType type){
        List<RequestType> types = new ArrayList<RequestType>();
        for(RequestType t: typeList){
            if(t.parentId == type.id){
            	types.add(t);
            }
        }
        return types;
    }
    
    /**
     * Builds the top level from typeList. Without a filter that means the parentId 0 types. With
     * one it means the filter's children, or the filter type itself when it is a leaf. In that
     * case the request is created and the comment screen opened at once.
     */
    private List<RequestType> getMainTypes(){
        List<RequestType> types = new ArrayList<RequestType>();
        for(RequestType type: typeList){
            if(type.parentId == 0 && requestFilter == -1)
            {
            	types.add(type);
            }
            else if(type.parentId == requestFilter)
            {
            	types.add(type);
            }
            else if (requestFilter > -1 && type.id == requestFilter && type.hasChild == false){
                UserDataDb db = SessionManager.getInstance(context).GetUserDataDb();
                try {
                    requestId = db.createRequest(type.name, type.id, latitude, longitude, address);
                    Intent intent = new Intent(context, CommentSubActivity.class);
                    intent.putExtra("request_id", requestId);
                    intent.putExtra("bring_it_on", bringItOn);
                    intent.putExtra("new_request", true);
                    startActivityForResult(intent, 0);
                } finally {
                    db.close();
                }
                singleTypeFilter = true;
                types.add(type);
            }

        }

        // A filter that matched nothing is dropped and the plain root is built instead. The second
        // call runs with requestFilter at -1, so it cannot recurse again.
        if(requestFilter > -1 && types.size() == 0){
            //Unsupported requestFilter. Use main categories
            requestFilter = -1;
            types = getMainTypes();
        }
        return types;
    }

    /**
     * Finds the type whose id is parentId and returns all types sharing that type's own parentId,
     * which is the level above the current one. parentId must match an id in typeList.
     */
    private List<RequestType> getParentLevel(long parentId){
    	
    	RequestType rt = null;
    	for(RequestType type: typeList){
    		if(type.id == parentId){
    			rt = type;
    			break;
    		}
    	}
    	List<RequestType> parentLevel = new ArrayList<RequestType>();
    	for(RequestType type: typeList){
    		if(type.parentId == rt.parentId){
    			parentLevel.add(type);
    		}
    	}
    	return parentLevel;
    }
    
    /**
     * Replaces the contents of the list view's existing adapter in place. It relies on onSuccess
     * having set that adapter first.
     */
    private void fillList(List<RequestType> types){
    	ChooseIssueTypeAdapter adapter =
                (ChooseIssueTypeAdapter) listView.getAdapter();
    	adapter.clear();
    	for(RequestType type: types)
    	{
    		adapter.add(type);
    	}
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * The new level is shown first on the overlay list nextList as it slides in from the right.
     * Only when the animation ends is it copied into the main list and the overlay hidden.
     */
    private void nextList(final List<RequestType> types){

    	ChooseIssueTypeAdapter nextAdapter =
                new ChooseIssueTypeAdapter(this, R.layout.v_request_type, types);
        nextList.setVisibility(View.VISIBLE);
        nextList.setAdapter(nextAdapter);
    	nextAdapter.notifyDataSetChanged();


    	// The listener is replaced on each call because the same Animation object is reused for
    	// every drill-down.
    	slide_in_right.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				fillList(types);
				nextList.setVisibility(View.GONE);
			}
		});
    	
   
        nextList.startAnimation(slide_in_right);
    }
    
    private void backList(final List<RequestType> types){
    	ChooseIssueTypeAdapter nextAdapter = new ChooseIssueTypeAdapter(this, R.layout.v_request_type, types);

    	// Takes the scroll position saved when this level was left, or -1 when none was saved.
    	// Then -1 means no position is restored.
    	final Integer pos = !scrolBackStack.isEmpty()? scrolBackStack.pop() : -1;
        nextList.setVisibility(View.VISIBLE);
        nextList.setAdapter(nextAdapter);
    	nextAdapter.notifyDataSetChanged();
        if(pos > -1){
            nextList.setSelectionFromTop(pos,0);
        }

    	
	  
    	slide_in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The overlay and the main list get the same position, so the view does not jump
				// when the overlay is hidden.
				fillList(types);
				nextList.setVisibility(View.GONE);
                if(pos > -1){
                    listView.setSelectionFromTop(pos,0);
                }
			}
		});
    	nextList.startAnimation(slide_in_left);
    }

    private class ChooseIssueTypeAdapter extends ArrayAdapter<RequestType> {

    	public ChooseIssueTypeAdapter(Context context,
                int textViewResourceId, List<RequestType> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
  		  
  		    LayoutInflater factory = getLayoutInflater();

  	        View rowView = factory.inflate(R.layout.v_request_type, null, true);
	        TextView textView = (TextView) rowView.findViewById(R.id.text_type_name);

            textView.setText(getItem(position).name);
            if(!getItem(position).hasChild){
            	ImageView im = (ImageView) rowView.findViewById(R.id.img_next);
            	im.setVisibility(View.INVISIBLE);
            }
  		    return rowView;
        }
    }

    private class FetchRequestTypes extends ApiTask<ArrayList<RequestType>> {

        public FetchRequestTypes(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.requestLayout();
                }
            });
        }

        @Override
        protected ArrayList<RequestType> asyncRunApiRequest() throws ApiException {
            AggregatorApiClient api = getApiClient();
            long customerId = api.geo(latitude, longitude);
            if (customerId != Config.instance(getApplicationContext()).getBrandId()) {
                if (Config.instance(getApplicationContext()).getBrandId() != 0) showAlert = true;
            } else {
                if (customerId == 0){
                    if(Config.instance(getApplicationContext()).getBrandId() == 0)
                        bringItOn = true;
                } else Log.w("Brand ID", String.valueOf(customerId));
            }

            // Stored in the field as well as returned, because the level builders read typeList
            // rather than the result parameter.
            typeList = api.listRequestTypes(customerId);

            return typeList;
        }

        @Override
        protected void onSuccess(ArrayList<RequestType> result) {
            // The alert is shown over the list instead of blocking it. Unless its button closes
            // the screen, the user can still choose a type.
            if(showAlert){
                alertDialog.show();
            }
            // Must run after typeList is filled. With a leaf filter it may already have started
            // the comment screen.
            List<RequestType> mainTypes = getMainTypes();

            ChooseIssueTypeAdapter adapter =
                    new ChooseIssueTypeAdapter(getContext(), R.layout.v_request_type, mainTypes);
            listView.setAdapter(adapter);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    indicator.setVisibility(View.GONE);
                    indicator.requestLayout();
                }
            });
        }

        @Override
        protected void onException(ApiException e) {
            Log.w("Brand ID", e.getMessage());

            // Errors other than a network outage show a dialog whose only button closes the
            // screen. A network outage is reported through ApiExceptionUserReporter and closes the
            // screen at once.
            if (!e.isNetworkDown()) {
                AlertDialog.Builder badDataMsg = new AlertDialog.Builder(getContext());
                badDataMsg.setTitle("Request Failed");
                badDataMsg.setMessage("There was a problem with your request.\n The location you've chosen may be outside of the supported area.\n\nPress \"Cancel\" to return to the previous activity.");
                badDataMsg.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                badDataMsg.show();
            } else {
                ApiExceptionUserReporter.report(getContext(), e);
                finish();
            }

            // The indicator is hidden on both error paths so it does not stay visible behind the
            // dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    indicator.setVisibility(View.GONE);
                    indicator.requestLayout();
                }
            });
        }
    }
}
