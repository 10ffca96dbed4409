/*
 * Shows the user's saved places from UserFavoritesDb in a drag-and-drop list and hands a chosen
 * place back to the calling activity. initRefs opens a fresh cursor, builds the adapter and the
 * instruction text, and then calls bind to attach the tap and long-press handlers. A tap returns
 * the place's address and coordinates with RESULT_OK. A long press records the row id in
 * currentItemId and opens a QuickAction menu, whose Edit and Remove choices go through onItemClick
 * to dialogs that change the database and then call initRefs to rebuild the list. The cursor field
 * is shared by all these paths and is closed before it is replaced or the activity leaves.
 */
package com.synero.report2gov.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.am.ui.quickactions.ActionItem;
import com.am.ui.quickactions.QuickAction;
import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserFavoritesDb;
import com.terlici.dragndroplist.DragNDropCursorAdapter;
import com.terlici.dragndroplist.DragNDropListView;

public class FavoritesSubActivity extends AppCompatActivity implements QuickAction.OnActionItemClickListener {
    public static final int FAVORITES_SUB_ID = 20;
    /**
     * Action ids given to the two ActionItems in the long-press listener and matched again in
     * onItemClick, so the two must differ.
     */
    private static final int FAV_EDIT = 1;
    private static final int FAV_REMOVE = 2;
    /**
     * Id of the most recently long-pressed favorite, parsed from that row's number view;
     * editFavorite and deleteFavorite both act on it. It stays 0 until the first long press.
     */
    private long currentItemId = 0;
    /**
     * Cursor from db.getFavorites() that backs the adapter; initRefs replaces it without closing
     * the old one, so each caller closes it first.
     */
    private Cursor cursor;
    private DragNDropListView listView;
    private DragNDropCursorAdapter adapter;
    private DragNDropListView.OnItemDragNDropListener listListener;
    private UserFavoritesDb db;
    private QuickAction quickAction;
    private Context context;
    private LinearLayout instructions_box;
    private TextView instructions;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_favorites);

        //setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Add Photos");

        //setup the action bar (home button, title)
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Favorite Places");
        }
        // The database must be set before initRefs, which queries it straight away.
        db = SessionManager.getInstance(getApplicationContext()).GetUserFavoritesDb();
        initRefs();
        // quickAction is read only inside the long-press listener, so creating it after bind has
        // run still happens before any touch can reach it.
        initQuickActions();
        context = this;

        Report2GoApp.trackScreen("Favorites");
        Report2GoApp.trackAction("ui_action", "Load Favorites List", "Load Favorites List");
    }

    /** Invoked when the options menu is created. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** Invoked before the options menu is shown. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /** Invoked when an options item is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home: // "Home" button has been pressed, finish the activity.
            {
                this.finish();
                break;
            }
            default:
                // Any id other than Home and action_new only reaches the super call below.
                if (item.getItemId() == R.id.action_new) {
                    Intent returnIntent = new Intent();
                    // RESULT_FIRST_USER tells the caller to add a new favorite, as distinct from
                    // RESULT_OK (a place was picked) and RESULT_CANCELED.
                    setResult(RESULT_FIRST_USER, returnIntent);
                    finish();
                }
                // Also runs after action_new has called finish, and its return value replaces the
                // true set above.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Closes the list's cursor before leaving, then reports RESULT_CANCELED with an empty
        // intent, so the caller can tell a back press from a pick or a new-favorite request.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // actionId is the id given to the ActionItem that was tapped; any id other than FAV_EDIT
        // or FAV_REMOVE is ignored.
        switch (actionId) {
            case FAV_EDIT:
                editFavorite();
                break;
            case FAV_REMOVE:
                deleteFavorite();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Up button and the new-favorite action finish without closing the cursor.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs from onCreate and again after every rename or delete, re-querying the favorites and
     * rebinding the list so it shows the current rows.
     */
    public void initRefs(){
        instructions = (TextView) findViewById(R.id.instructions);
        instructions_box = (LinearLayout) findViewById(R.id.instructions_box);

        cursor = db.getFavorites();
        listListener = new DragNDropListView.OnItemDragNDropListener() {
            @Override
            public void onItemDrag(DragNDropListView parent, View view, int position, long id) {

            }
            @Override
            public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                // Saves the new order in the database from the start and end positions; the cursor
                // is not re-queried here.
                db.updatePositions(startPosition,endPosition);
            }
        };

        listView = (DragNDropListView) findViewById(android.R.id.list);

        // Binds _id to the number view, _title to text and _address to desc; both click handlers
        // parse the number view's text as the favorite id, so _id must stay bound to R.id.number.
        // R.id.handler is the drag handle.
        adapter = new DragNDropCursorAdapter(getApplicationContext(), R.layout.v_favorites_item,
                cursor,
                new String[]{"_id", "_title", "_address" },
                new int[]{R.id.number,R.id.text, R.id.desc},
                R.id.handler);
        listView.setDragNDropAdapter(adapter);
        listView.setOnItemDragNDropListener(listListener);

        // Reset to visible on every call because an earlier call may have hidden it. For example,
        // a delete that takes the list from 2 items to 1 hides the box, and a further delete to 0
        // must show it again with the empty-list text.
        instructions_box.setVisibility(View.VISIBLE);

        //size check for instruction box display
        if(listView.getCount()<2) {
            //hide instructions if there is exactly one item
            if(listView.getCount()==0){
                instructions.setText(getString(R.string.favorites_empty_list));
            } else {
                instructions_box.setVisibility(View.GONE);
            }
        } else {
            instructions.setText(getString(R.string.favorites_drag_and_drop));
        }

        // Each call sets fresh listeners, replacing those from the previous call.
        bind();
    }

    private void initQuickActions(){
        quickAction = new QuickAction(this);
        quickAction.setOnActionItemClickListener(this);
    }

    private void bind(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // With no row view the tap is only logged, and the activity stays open with no
                // result set.
                if(v ==null ){
                    Log.e("VIEW", "BORKED" + String.valueOf(position));
                } else {

                    TextView fav_id = (TextView) v.findViewById(R.id.number);

                    // The row's number text is parsed as the favorite id and used for both
                    // lookups; parseInt throws if that text is not an integer.
                    LatLng place = db.getLocation(Integer.parseInt(fav_id.getText().toString()));

                    String fAddress = db.getAddress(Integer.parseInt(fav_id.getText().toString()));
                    Double fLatitude = place.latitude;
                    Double fLongitude = place.longitude;

                    //Init the return intent with the result values
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_ADDRESS",fAddress);
                    returnIntent.putExtra("EXTRA_LATITUDE",fLatitude);
                    returnIntent.putExtra("EXTRA_LONGITUDE",fLongitude);
                    setResult(RESULT_OK,returnIntent);

                    // Closed before finish, because the activity is leaving with the chosen place.
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }

                    //close this activity
                    finish();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                TextView fav_id = (TextView) v.findViewById(R.id.number);

                // Stored before the menu appears so that whichever action is chosen later knows
                // which favorite to act on.
                currentItemId = Integer.parseInt(fav_id.getText().toString());

                // The single QuickAction is reused for every long press, so its items are cleared
                // before Edit and Remove are added again.
                quickAction.clearActionItems();

                //Set ActionItems
                ActionItem editItem = new ActionItem(FAV_EDIT, "Edit", getResources().getDrawable(R.drawable.ic_qa_edit));
                quickAction.addActionItem(editItem);
                ActionItem deleteItem = new ActionItem(FAV_REMOVE, "Remove", getResources().getDrawable(R.drawable.ic_qa_delete));
                quickAction.addActionItem(deleteItem);

                quickAction.show(v);

                // Returning true marks the long press as consumed, so the normal item click does
                // not also fire and return a place.
                return true;
            }
        });
    }

    private void editFavorite() {
        final EditText input   = new EditText(this);
        // The field starts with the favorite's current title so the user edits it rather than
        // retyping it.
        input.setText(db.getTitle(currentItemId));

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Add Favorite")
                .setMessage("Please enter a new name for this location:")
                .setView(input)
                .setPositiveButton( "Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface _dialog, int whichButton) {

                        Editable value = input.getText();

                        // The title is changed only when findByTitle returns -1. Any other value
                        // shows the name-taken dialog and leaves the database unchanged.
                        if(db.findByTitle(value.toString())==-1){
                            // The old cursor is closed before initRefs replaces it with one that
                            // reflects the new title.
                            if(!cursor.isClosed()){
                                cursor.close();
                            }
                            db.updateTitle(currentItemId,value.toString());
                            initRefs();
                        } else {
                            AlertDialog.Builder unavail = new AlertDialog.Builder(FavoritesSubActivity.this);
                            unavail.setTitle("Name Unavailable");
                            unavail.setMessage("This name is taken.  Please enter a different name or delete the conflicting item.");
                            unavail.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton){
                                }
                            });
                            unavail.show();
                        }
                    }
                }).setNegativeButton("Cancel",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Canceled.

                            }

                        }).create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog) {
                // The field is focused and the soft keyboard is requested only once the dialog is
                // shown, when the input is on screen.
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });

        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key-down (IME_NULL) presses Ok. Because of the short-circuit,
                // event is read only after the IME_NULL check, so actions that arrive with a null
                // event do not reach it.
                if(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN){
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                // Every editor action is reported as handled, including Done, so none of them
                // falls through to the default handling.
                return true;
            }
        });

        dlg.show();
    }
    /**
     * Asks for confirmation first; only Ok closes the cursor, deletes currentItemId and rebuilds
     * the list, which also updates the instruction box for the new count.
     */
    private void deleteFavorite(){
        AlertDialog.Builder ConfirmBuilder = new AlertDialog.Builder(this);
        ConfirmBuilder.setTitle("Delete Favorite");
        ConfirmBuilder.setMessage("Are you sure you want to delete this item?");
        ConfirmBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){

                if(!cursor.isClosed()) {
                    cursor.close();
                }
                db.delete(currentItemId);
                initRefs();
            }
        });
        ConfirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        ConfirmBuilder.show();
    }
}
