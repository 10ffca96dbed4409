/*
 * Lets the user write the comment and attach photos for one request held in the local UserDataDb,
 * then hands that request to SyncService for upload. onCreate takes the request id from the
 * launching intent or the saved state, loads the request's row into a cursor and fills the text
 * box; onPause writes the text back to the row. The picker, the camera and the remove screen
 * return through onActivityResult, which updates the photo rows and then the counter badge.
 * sendreport checks the comment, fills in a location, may first create a second "bring it on"
 * request behind a dialog, sends, and then checks whether the account is verified. The shared flag
 * holdPhotos decides whether onDestroy deletes the photo files of a new request.
 */
package com.synero.report2gov.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.Account;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.Action;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.sync.SyncService;
import com.synero.report2gov.utils.ApiExceptionUserReporter;
import com.synero.report2gov.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentSubActivity extends AppCompatActivity {

    private static final String TAG = "CommentSubActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each code
     * must stay distinct.
     */
    private static final int SELECT_PHOTO = 44;
    private static final int TAKE_PHOTO_CODE = 1;
    private static final int REMOVE_PHOTOS = 777;
    public static final int COMMENT_SUB_ID = 22;
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_BRING_IT = "bring_it_on";
    public static final String EXTRA_NEW_REQUEST = "new_request";
    private static final String STATE_REQUEST_ID = "request_id";
    private static final String STATE_PATH = "path";
    private static final String STATE_BRING_IT = "bring_it_on";
    private static final String STATE_NEW_REQUEST = "new_request";
    private static final String STATE_CURRENT_PATHS = "current_paths";
    private static final String STATE_HOLD_PHOTOS = "hold_photos";

    private ActionBar actionBar;
    private UserDataDb db;
    private Context context;
    private AppSettings appSettings;
    private Cursor cursor;
    private EditText editComment;
    private RelativeLayout photoCountBadge;
    private LinearLayout errorBox;
    /**
     * Output file handed to the camera app; it is saved in the instance state so the path is still
     * known if the activity is recreated while the camera is in front.
     */
    private String photoFilePath;
    /**
     * Scratch list that cleanupPhotos and the REMOVE_PHOTOS result both overwrite with the rows
     * read from the db.
     */
    private List<String> photoFilePaths;
    /**
     * Last count read by updatePhotoCounter; sendphoto uses it to decide whether to offer the
     * remove option.
     */
    private int photosCount;
    /**
     * Id of the extra "bring it on" request made by sendreport; 0 means none is pending, and the
     * thank-you OK button only acts when it is non-zero.
     */
    private long newRequestId = 0;
    private boolean isNewRequest = false;

    private AlertDialog.Builder bringItDialog;
    private AlertDialog bringItThanks;
    private boolean bringItOn;
    private TextView headerText;
    /**
     * Set to -1 when the launching intent carries no EXTRA_REQUEST_ID.
     */
    private long requestId;
    private boolean waitingForTwitter = false;
    private ResendVerificationTask resendVerificationTask = null;
    private IconDrawable icon_camera = null;
    private long totalPhotoSize;
    /**
     * Photo paths attached before RemovePhotoSubActivity was opened; compared with the rows
     * afterwards to find the removed paths.
     */
    private ArrayList<String> currentFilePaths;
    /**
     * Set once the request has gone to SyncService, so that onDestroy leaves its photo files in
     * place.
     */
    private boolean holdPhotos = false;

    /**
     * Passes only the request id, so bringItOn and isNewRequest fall back to false in onCreate.
     */
    public static void start(Context context, long requestId) {
        Intent intent = new Intent(context, CommentSubActivity.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root view is built in code, not from a layout id, so its onMeasure can switch the
        // header and hint when the keyboard opens.
        CommentScreenLayout comment_screen = new CommentScreenLayout(this, null);
        setContentView(comment_screen);

        Iconify.with(new FontAwesomeModule());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Submit Request");


        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Submit Request");
        }

        // On a fresh launch the values come from the intent extras; after recreation they come
        // from the bundle, which also restores the camera path and the remove-screen snapshot.
        if (savedInstanceState == null) {
            requestId = getIntent().getLongExtra(EXTRA_REQUEST_ID, -1);
            bringItOn = getIntent().getBooleanExtra(EXTRA_BRING_IT, false);
            isNewRequest = getIntent().getBooleanExtra(EXTRA_NEW_REQUEST, false);
        } else {
            requestId = savedInstanceState.getLong(STATE_REQUEST_ID);
            photoFilePath = savedInstanceState.getString(STATE_PATH);
            bringItOn = savedInstanceState.getBoolean(STATE_BRING_IT);
            isNewRequest = savedInstanceState.getBoolean(STATE_NEW_REQUEST);
            currentFilePaths = savedInstanceState.getStringArrayList(STATE_CURRENT_PATHS);
            holdPhotos = savedInstanceState.getBoolean(STATE_HOLD_PHOTOS);
        }

        // The db must be open before loadRequest, updateComment and updatePhotoCounter read from
        // it below.
        db = SessionManager.getInstance(this).GetUserDataDb();
        appSettings = SessionManager.getInstance(this).GetAppSettingsDb().getSettings();

        initRefs();
        initDialogs();
        // context must be set before updatePhotoCounter, which passes it to convertDpToPixel, and
        // before cleanupPhotos or sendreport use it.
        context = this;

        // loadRequest leaves the cursor on the first row, which updateComment then reads.
        loadRequest(requestId);
        updateComment();

        updatePhotoCounter();
        Report2GoApp.trackScreen("Submit Request - Add Comment");
    }

    /**
     * The request id, the pending camera path, bringItOn, isNewRequest, holdPhotos and the photo
     * snapshot taken for the remove screen are carried across recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_REQUEST_ID, requestId);
        outState.putString(STATE_PATH, photoFilePath);
        outState.putBoolean(STATE_BRING_IT, bringItOn);
        outState.putBoolean(STATE_NEW_REQUEST, isNewRequest);
        outState.putStringArrayList(STATE_CURRENT_PATHS, currentFilePaths);
        outState.putBoolean(STATE_HOLD_PHOTOS, holdPhotos);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writing the text on every pause keeps the comment when the user leaves, goes to the
        // picker or camera, or backgrounds the app.
        saveComment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            // A new request that was never submitted has its photo files and rows dropped here,
            // once the screen is left rather than recreated. sendreport and the Yes and Not Now
            // buttons set holdPhotos after handing the request to SyncService, so those files
            // stay on disk for the upload.
            if(isNewRequest & !holdPhotos & isFinishing()) {
                cleanupPhotos();
            } else{
                holdPhotos = false;
            }
            // Closed only after cleanupPhotos, because the cleanup still reads and deletes rows.
            db.close();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the home branch reports the item as handled.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // Up behaves like back: the caller gets RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
            default:
                if (item.getItemId() == R.id.action_new) {
                    Intent returnIntent2 = new Intent();
                    // Activity.RESULT_FIRST_USER lets the caller tell a "new" request apart from
                    // cancel or OK.
                    setResult(Activity.RESULT_FIRST_USER, returnIntent2);
                    finish();
                }
                // Control reaches this line for every item except home, including after the
                // action_new branch has set its result and called finish, and the parent's return
                // value becomes the result.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Must run after setContentView, since these views come from the sub_comment layout inflated
     * by CommentScreenLayout.
     */
    private void initRefs() {
        editComment = (EditText) this.findViewById(R.id.edit_comment);
        headerText = (TextView) this.findViewById(R.id.header_text);
        errorBox = (LinearLayout) this.findViewById(R.id.error);
        photoCountBadge = (RelativeLayout) this.findViewById(R.id.photo_count_badge);
    }

    /**
     * The dialogs are built once here and shown later by sendreport. Yes sends the original
     * request and shows the thank-you dialog; Not Now deletes the extra request, sends the
     * original and closes with RESULT_OK.
     */
    private void initDialogs() {
        bringItDialog = new AlertDialog.Builder(this);
        bringItDialog.setTitle("We Got It!");
        bringItDialog.setCancelable(false);
        bringItDialog.setMessage("Report2Gov is a free service which your community doesn't currently subscribe to. We'll do everthing we can to forward your request to someone who can resolve it."
                + "\n\nWould you like to help us bring Report2Gov to your community");
        bringItDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                SyncService.sendRequest(getApplicationContext(), requestId);
                holdPhotos = true;
                bringItThanks.show();
            }
        });
        bringItDialog.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                db.delete(newRequestId);

                SyncService.sendRequest(getApplicationContext(), requestId);
                holdPhotos = true;

                setResult(Activity.RESULT_OK);
                finish();
            }
        });


        // Created as a finished dialog rather than a builder so the Yes handler can show it
        // directly.
        bringItThanks = new AlertDialog.Builder(this).create();

        bringItThanks.setTitle("Thank You!");
        bringItThanks.setCancelable(false);
        bringItThanks.setMessage("We've created another request for you asking the community to adopt Report2Gov."
                + "\n\nThanks for your help!");
        bringItThanks.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Moves the screen onto the extra request and clears bringItOn, so the sendreport
                // call below takes the sending branch instead of creating yet another request; the
                // comment copied there by sendreport is reloaded into the text box first.
                if(newRequestId != 0) {
                    requestId = newRequestId;
                    bringItOn = false;
                    newRequestId = 0;

                    loadRequest(requestId);
                    updateComment();
                    updatePhotoCounter();

                    sendreport(findViewById(R.id.button2));
                }

            }
        });
    }

    /**
     * Called from CommentScreenLayout.onMeasure when the window has shrunk, which is taken as the
     * keyboard being open.
     */
    private void keyboardShow() {
        editComment.setHint("Enter comments here.");

        headerText.setVisibility(View.GONE);
    }

    private void keyboardHide() {

        editComment.setHint(null);

        headerText.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes a file only when its path contains the app's external files directory and
     * db.duplicatePhoto(requestId, path) is false. Files outside that directory stay on disk, but
     * the rows for every listed path are removed afterwards.
     */
    private void cleanupPhotos() {
        photoFilePaths = db.getRequestPhotos(requestId);


        if (photoFilePaths.size() > 0) {

            String tempPath = context.getExternalFilesDir(null).getPath();

            for (String deleteFile: photoFilePaths ) {
                if(deleteFile.contains(tempPath))
                    if(!db.duplicatePhoto(requestId,deleteFile)) {
                        File file = new File(deleteFile);

                        file.delete();

                    }
            }

            // Removes the rows for the whole list, including paths whose file was kept.
            db.removeRequestPhotos(requestId, photoFilePaths);

        }
    }

    /**
     * Same file test as the overload above, but it leaves the rows alone, because the remove
     * screen has already changed them.
     */
    private void cleanupPhotos(List<String> filesToDelete) {


        if (filesToDelete.size() > 0) {

            String tempPath = context.getExternalFilesDir(null).getPath();

            for (String deleteFile: filesToDelete ) {
                if(deleteFile.contains(tempPath))
                    if(!db.duplicatePhoto(requestId,deleteFile)) {
                        File file = new File(deleteFile);
                        file.delete();
                    }
            }

        }
    }

    /**
     * requestId must name an existing row; with no row, for example -1 from a missing extra,
     * moveToFirst returns false and the column reads in updateComment and sendreport have no row
     * to read. startManagingCursor ties the cursor's life to the activity.
     */
    private void loadRequest(long requestId) {
        cursor = db.getRequestById(requestId);
        startManagingCursor(cursor);
        cursor.moveToFirst();
    }

    private void updateComment() {
        String comment = cursor.getString(cursor.getColumnIndex("detail"));
        editComment.setText(comment);
    }

    /**
     * Stores the text in the request's detail column; sendreport also calls it so the stored text
     * matches what is submitted.
     */
    private void saveComment() {
        String comment = editComment.getText().toString();
        db.updateDetail(requestId, comment);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 15 dp gives
     * 45 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }


    /**
     * The badge moves further left as the count gains digits: 1 to 9 photos shift it 15 dp, 10 to
     * 99 shift it 19 dp, and 100 or more shift it 24 dp. For example, 12 photos at 320 dpi shift
     * it 38 px. A count of 0 hides it, and every update with photos sends a tracking event.
     */
    private void updatePhotoCounter() {
        photosCount = db.getRequestPhotosCount(requestId);
        TextView textView = (TextView) findViewById(R.id.text_counter);
        textView.setText(String.valueOf(photosCount));

        try {

            if (photosCount > 0) {

                Report2GoApp.trackAction("request_submission", "Photos Added", "Count of photos", photosCount);

                photoCountBadge.setVisibility(View.VISIBLE);

                if (photosCount < 10) {
                    photoCountBadge.setTranslationX(-convertDpToPixel(15, context));
                } else if (photosCount < 100) {
                    photoCountBadge.setTranslationX(-convertDpToPixel(19, context));
                } else {
                    photoCountBadge.setTranslationX(-convertDpToPixel(24, context));
                }
            } else {

                photoCountBadge.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }



    /**
     * Public and taking a View so it can serve as a button's onClick handler; the view argument
     * itself is not read.
     */
    public void sendreport(View view) {
        String comment = editComment.getText().toString();
        // The limits apply to the trimmed text: "  ok  " trims to 2 characters and is rejected,
        // and anything from 5 to 4000 characters passes.
        if (comment == null || comment.trim().length() < 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dlg_invalid_comment_title);
            builder.setMessage(R.string.dlg_invalid_comment_message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            return;
        }
        else if (comment.trim().length() > 4000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dlg_invalid_max_comment_length_title);
            builder.setMessage(R.string.dlg_invalid_max_comment_length_message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            return;
        }

        // Disabled before sending to block a second tap; on the bring-it-on path it stays disabled
        // while the dialogs run.
        Button button = (Button) findViewById(R.id.button2);
        button.setEnabled(false);

        saveComment();
        cursor.moveToFirst(); //rewind
        long thisRequestTypeId = cursor.getLong(
                cursor.getColumnIndex("request_type_id"));
        String requestName = cursor.getString(
                cursor.getColumnIndex("request_type_name"));
        String location = cursor.getString(
                cursor.getColumnIndex("location"));
        double latitude = cursor.getDouble(
                cursor.getColumnIndex("latitude"));
        double longtitude = cursor.getDouble(
                cursor.getColumnIndex("longitude"));

        // With no stored location, the first reverse-geocoded address is used as
        // "locality,adminArea". Any exception, including an empty result list or no geocoder
        // service, is only logged and leaves location null.
        if (location == null) {

            try {
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longtitude, 1);

                Address address = addresses.get(0);

                location = address.getLocality() + "," + address.getAdminArea();

            } catch (Exception geocoderEx) {
                Log.e(TAG, geocoderEx.toString());
            }
        }

        // Last fallback: the raw coordinates, so 40.7 and -74.0 give "40.7,-74.0".
        if(location == null){
            location = String.valueOf(latitude) + "," + String.valueOf(longtitude);
        }

        // Resource id of the "bring it on" request type, compared with this request's type.
        int checkAgainstId = getResources().getInteger(R.integer.bring_it_on_id);
        //Check the request type *AND* that we are combining them
        if(bringItOn && !(thisRequestTypeId == checkAgainstId)) {
            newRequestId = db.createRequest(
                    requestName,
                    checkAgainstId,
                    latitude,
                    longtitude,
                    location);
            db.updateDetail(newRequestId, comment);

            bringItDialog.show();
        }
        else {

            // A request that already is of that type needs no companion, so the flag is cleared.
            if(thisRequestTypeId == checkAgainstId){
                bringItOn = false;
            }
            // holdPhotos is set only after sendRequest returns; if it throws, the failure is
            // logged and tracked, and the code still goes on to the verification check below.
            try {

                Toast.makeText(this, "Submitting your request...", Toast.LENGTH_SHORT).show();

                SyncService.sendRequest(this, requestId);
                holdPhotos = true;

                setResult(Activity.RESULT_OK);

                Report2GoApp.trackAction("request_submission", "Request Submitted", "Submitted Successfully");
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                Report2GoApp.trackAction("request_submission", "Request Submitted", "Submission Failed");
            }

            // An unverified user sees a dialog from checkVerificationTask, which then finishes the
            // screen; a verified user's screen closes here.
            if (!SessionManager.getInstance(this).getUserProfile().isVerified()) {
                new checkVerificationTask(this).execute();
            } else {
                finish();
            }
        }
    }

    /**
     * onClick matches choices by position (0 library, 1 camera, 2 remove), so both arrays must
     * keep this order; the remove choice exists only when photos are attached.
     */
    public void sendphoto(View view) {
        CharSequence[] items = {
                getString(R.string.choosefromlibrary),
                getString(R.string.takeaphoto)
        };

        if (photosCount > 0) {
            items = new CharSequence[]{
                    getString(R.string.choosefromlibrary),
                    getString(R.string.takeaphoto),
                    getString(R.string.removephoto)
            };
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.addphotos));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    // The picking activity answers with a string array extra named "all_path",
                    // which the SELECT_PHOTO result reads.
                    Intent photoPickerIntent = new Intent(Action.ACTION_MULTIPLE_PICK);
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Photos"), SELECT_PHOTO);
                } else if (item == 1) {
                    // The path is kept before launch because the camera writes to EXTRA_OUTPUT,
                    // and the TAKE_PHOTO_CODE result reads it back from photoFilePath.
                    File file = FileHelper.generatePhotoFile();
                    photoFilePath = file.getAbsolutePath();
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(takePhotoIntent, TAKE_PHOTO_CODE);

                } else if (item == 2) {
                    // Snapshot taken before the remove screen changes any rows.
                    currentFilePaths = db.getRequestPhotos(requestId);
                    Intent intent = new Intent(CommentSubActivity.this, RemovePhotoSubActivity.class);
                    intent.putExtra(EXTRA_REQUEST_ID, requestId);
                    startActivityForResult(intent, REMOVE_PHOTOS);
                }
            }
        });

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        String[] all_path;
        switch (requestCode) {
            case TAKE_PHOTO_CODE:

                if (resultCode == RESULT_OK) {
                    // A row is added only on RESULT_OK; a cancelled capture adds nothing.
                    db.addPhoto(requestId, photoFilePath);
                    updatePhotoCounter();
                }
                break;
            case SELECT_PHOTO:

                if (resultCode == RESULT_OK) {
                    all_path = imageReturnedIntent.getStringArrayExtra("all_path");
                    // Drops paths that are already attached or repeated, so each file gets at most
                    // one row.
                    all_path = removeDupes(all_path);

                    for (String file : all_path) {

                        db.addPhoto(requestId, file);
                    }
                    updatePhotoCounter();
                }
                break;
            // Runs for any result code. After the loop, the snapshot holds only the removed paths.
            // Example: snapshot [a,b,c] and rows [a,c]; i=1 removes c and i=0 removes a, leaving
            // [b], whose file is then deleted if it passes cleanupPhotos' checks.
            case REMOVE_PHOTOS:
                //Get the list from the table again and look for differences
                photoFilePaths = db.getRequestPhotos(requestId);
                if(photoFilePaths.size() != currentFilePaths.size()) //only if some removed
                {
                    int i = photoFilePaths.size();
                    while (i-- > 0){
                        if(currentFilePaths.indexOf(photoFilePaths.get(i)) > -1) {
                            currentFilePaths.remove(currentFilePaths.indexOf(photoFilePaths.get(i)));
                        }
                    }

                    cleanupPhotos(currentFilePaths);
                }
                updatePhotoCounter();

                break;

            default:
                break;
        }
    }

    /**
     * helper to retrieve the file path of a content URI
     */
    public String getPathFromURI(Uri contentUri) {

        // Returns the DATA column of the first row, or null when the query returns no rows.
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);


        if (cursor.moveToFirst()) {

            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();

        return res;
    }

    /**
     * Keeps the first occurrence of each new path in picking order: with [x] attached, picking
     * [x,y,y,z] returns [y,z].
     */
    private String[] removeDupes(String[] photoPaths) {
        List<String> newPaths = new ArrayList<String>();
        List<String> alreadyAttached = db.getRequestPhotos(requestId);

        for (String filePath : photoPaths) {

            if (!(alreadyAttached.indexOf(filePath) > -1)) {
                if (!(newPaths.indexOf(filePath) > -1)) {
                    newPaths.add(filePath);
                }
            }
        }

        String[] result = new String[newPaths.size()];

        newPaths.toArray(result);


        return result;
    }

    /**
     * Static, so it holds no reference to the outer activity and works only on the Activity it is
     * given. It sends a new verification mail to the login stored in the session profile; true
     * shows a toast and finishes that activity, false shows a toast and leaves it open. API errors
     * go to ApiExceptionUserReporter.
     */
    private static class ResendVerificationTask extends ApiTask<Boolean> {

        public ResendVerificationTask(Activity context) {
            super(context);

        }

        @Override
        protected Boolean asyncRunApiRequest() throws ApiException {
            UserProfile profile = SessionManager.getInstance(getContext()).getUserProfile();
            String email = profile.getUserLogin();
            return getApiClient().resendVerification(email);

        }

        @Override
        protected void onSuccess(Boolean result) {

            if (!result) {
                Toast.makeText(getContext(), R.string.verficationfailed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.verficationsent, Toast.LENGTH_SHORT).show();
                getContext().finish();
            }

        }

        @Override
        protected void onException(ApiException ex) {
            ApiExceptionUserReporter.report(getContext(), ex);
        }
    }

    /**
     * Runs after a submission by a user whose local profile is not verified, and asks the server
     * for the account. If the account is still unverified, a non-cancelable dialog offers Continue
     * or Re-Send; both close the dialog and finish the activity when _finish is set. A verified
     * account finishes it at once. On an API error the error is reported and the activity is not
     * finished by this task.
     */
    public class checkVerificationTask extends ApiTask<Account> {
        private Context _context;
        private boolean _finish = true;

        public checkVerificationTask(Activity context) {
            super(context);
            _context = context;
            _finish = true;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override protected Account asyncRunApiRequest() throws ApiException {
            return getApiClient().getAccount();
        }

        @Override protected void onSuccess(Account result) {

            if (!result.verified) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle(R.string.accountunverified);
                builder.setMessage(R.string.pleaseresendverificaiton)
                        .setCancelable(false)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                if (_finish) {
                                    ((Activity) _context).finish();
                                }
                            }
                        })
                        .setNegativeButton("Re-Send", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                (new ResendVerificationTask(getContext())).execute();
                                Log.d("ACCOUNT", "RESEND VERIFICATION");
                                dialog.dismiss();
                                if (_finish) {
                                    ((Activity) _context).finish();
                                }
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            } else {



                ((Activity) _context).finish();
            }
        }

        @Override protected void onException(ApiException ex) {
            ApiExceptionUserReporter.report(getContext(), ex);
        }
    }

    /**
     * An inner class, since its onMeasure calls the activity's keyboardShow and keyboardHide.
     * actualHeight keeps the tallest laid-out height seen so far; a proposed height below it is
     * read as the soft keyboard taking space. For example, a full height of 1800 px and a proposed
     * height of 1000 px shows the hint and hides the header.
     */
    public class CommentScreenLayout extends RelativeLayout {
        private int actualHeight = 0;
        private int proposedheight = 0;

        public CommentScreenLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.sub_comment, this);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            // getHeight is 0 before the first layout, so the first measure pass always takes the
            // keyboardHide branch.
            actualHeight = Math.max(actualHeight, getHeight());
            if (actualHeight > proposedheight) {
                keyboardShow();
            } else {
                keyboardHide();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
