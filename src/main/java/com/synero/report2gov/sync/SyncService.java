/*
 * Handles background sync work for locally stored requests: the static helpers queue an intent
 * through WakefulIntentService.sendWakefulWork, and doWakefulWork picks one of three jobs by the
 * intent's action. Submission reads the request row and posts it through AggregatorApiClient. It
 * then stores the server's reply in UserDataDb and broadcasts a refresh. When the request has
 * photos, it hands the same intent on to photo upload. Photo upload first rewrites the request's
 * photo rows through optimizePhotos, then uploads one file at a time, keeps failed paths in shared
 * preferences and deletes the optimized copies it made. Update pulls notify about the newest
 * changed request. Every outcome the user sees is a system notification that opens either the
 * request list or one request's detail screen.
 */
package com.synero.report2gov.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.am.api.ApiException;
import com.am.wakeful.WakefulIntentService;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.AggregatorApiException;
import com.synero.report2gov.api.contracts.RequestObject;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.objects.MainFrameFragment;
import com.synero.report2gov.objects.ProgressNotification;
import com.synero.report2gov.utils.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncService extends WakefulIntentService {

    protected static final String TAG = SyncService.class.getSimpleName();

    /**
     * doWakefulWork compares the incoming action against these three strings; an intent carrying
     * any other action, or none, does nothing.
     */
    private static final String ACTION_PULL_UPDATES = "pull_updates";
    private static final String ACTION_SEND_REQUEST = "send_request";
    private static final String ACTION_ADD_PHOTOS = "add_photos";

    private static final int NOTIFICATION_SUBMIT_STATUS = 0;
    private static final int NOTIFICATION_RECENT_ACTIVITY = 1;
    private static final int NOTIFICATION_PHOTO_FAILED = 2;

    /**
     * Carries the local database row id of a request as a long; readers fall back to -1 when it is
     * absent.
     */
    private static final String EXTRA_REQUEST_ID =
            "request_id";

    /**
     * Only sendRequest adds this extra before calling sendPhotos, so its presence decides which
     * success notification sendPhotos shows.
     */
    private static final String EXTRA_REQUEST_NAME =
            "request_name";

    /**
     * Broadcast
     */
    public static final String BROADCAST_REFRESH = "refresh";
    public static final String UPLOADING_PHOTOS = "requests_uploading";


    Handler mHandler = null;
    public String userToastMsg = null;

    public SyncService() {
        super("Comment service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
    }


    /**
     * Queues submission of the local row requestId; the work itself runs later in doWakefulWork,
     * which calls sendRequest(Intent).
     */
    public static void sendRequest(Context context, long requestId){
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SEND_REQUEST);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        WakefulIntentService.sendWakefulWork(context, intent);

    }

    /**
     * Queues an update pull with no extras, so pullUpdates(Intent) uses its default notification
     * text and its own choice of request.
     */
    public static void pullUpdates(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PULL_UPDATES);
        WakefulIntentService.sendWakefulWork(context, intent);
    }

    /**
     * The bundle's "msg" string replaces the default notification body, and its "req" string names
     * a server request id whose local row the notification should open.
     */
    public static void pullUpdates(Context context, Bundle data){
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PULL_UPDATES);
        intent.putExtras(data);
        WakefulIntentService.sendWakefulWork(context, intent);
    }

    /**
     * No request name extra is added here, so sendPhotos ends with the photos-uploaded
     * notification rather than the submit-success one.
     */
    public static void addPhotos(Context context, long requestId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_ADD_PHOTOS);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        WakefulIntentService.sendWakefulWork(context, intent);
    }


    /**
     * Uses equals on the constant, so a null action matches no branch and the intent is dropped
     * without error.
     */
    @Override
    protected void doWakefulWork(Intent intent) {

        if (ACTION_SEND_REQUEST.equals(intent.getAction())){
            sendRequest(intent);
        }else if (ACTION_PULL_UPDATES.equals(intent.getAction())) {
            pullUpdates(intent);
        } else if (ACTION_ADD_PHOTOS.equals(intent.getAction())){
            sendPhotos(intent);
        }
    }

    /**
     * requestID must name an existing local row, because the cursor values are read right after
     * moveToFirst.
     */
    private void sendRequest(Intent intent) {
        //get parameters from intent, create api client
        final long requestID = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
        SessionManager sm = SessionManager.getInstance(SyncService.this);
        UserDataDb db = sm.GetUserDataDb();
        Cursor c = db.getRequestById(requestID);
        c.moveToFirst();
        // The photo list is read before the network call, and only its size is used below, to
        // decide whether sendPhotos runs.
        ArrayList<String> photos = db.getRequestPhotos(requestID);
        String detail = c.getString(c.getColumnIndex("detail"));
        String address = c.getString(c.getColumnIndex("location"));
        double latitude = c.getDouble(c.getColumnIndex("latitude"));
        double longitude = c.getDouble(c.getColumnIndex("longitude"));
        long requestTypeId = c.getLong(c.getColumnIndex("request_type_id"));
        String requestName = c.getString(c.getColumnIndex("request_type_name"));
        c.close();

        AggregatorApiClient apiClient = AggregatorApiClient.getInstance(SyncService.this);

        //create requestObject from api add Request call
        RequestObject request;
        try {
            // updateRequestFromServer stores the server's reply on the local row; sendPhotos later
            // reads the server id back with getRequestServerId.
            request = apiClient.addRequest(
                    requestTypeId,          //required
                    address,
                    latitude,
                    longitude,
                    detail
            );
            //update local request
            db.updateRequestFromServer(requestID, request, Request.LocalStatus.unread);
        } catch (ApiException e) {
            //failed to submit request, notify user
            String msg;
            // Chooses the message: a downed network gives the network-failure text, an aggregator
            // error that reports errors gives the server's first error message, and anything else
            // gives the technical-failure text.
            if (e.isNetworkDown())
                msg = getString(R.string.toast_network_failure);
            else if (e instanceof AggregatorApiException && ((AggregatorApiException) e).isError())
                msg = ((AggregatorApiException)e).getErrors().get(0).message;
            else
                msg = getString(R.string.toast_technical_failure);
            // After a failed submission the method returns here, so no refresh broadcast is sent
            // and no photos are uploaded.
            notifyUserFail(NOTIFICATION_SUBMIT_STATUS, getString(R.string.notification_submit_failed), msg);
            db.close();
            return;
        }
        db.close();
        //refresh list
        Intent refreshIntent = new Intent(BROADCAST_REFRESH);
        // Restricting the broadcast to this package keeps the refresh signal inside the app.
        refreshIntent.setPackage(getPackageName());
        SyncService.this.sendBroadcast(refreshIntent);

        // When photos exist, the name goes into the same intent so sendPhotos announces submit
        // success after its uploads; otherwise success is announced at once.
        if (photos.size() > 0) {
            //send attachments
            intent.putExtra(EXTRA_REQUEST_NAME, requestName);
            sendPhotos(intent);
        } else {
            //notify user success of sending request
            notifyUserRequest(NOTIFICATION_SUBMIT_STATUS, getString(R.string.notification_submit_succeed), requestName, requestID);
        }
    }


    /**
     * Pulls server changes, fills in missing display addresses, and posts one notification for the
     * newest changed request.
     */
    private void pullUpdates(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // A missing bundle becomes empty so the getString defaults below apply.
            if (extras == null) {
                extras = new Bundle();
            }

            // Returns before any network call when no user is logged in.
            boolean loggedIn = SessionManager.getInstance(getApplicationContext()).isLoggedIn();
            if (!loggedIn) {
                return;
            }

            // The returned object's requests list drives the loop below; an ApiException thrown
            // here is caught at the end of the method.
            RequestUpdateObject result = SyncManager.pullRequests(this);
            SessionManager sm = SessionManager.getInstance(SyncService.this);
            UserDataDb db = sm.GetUserDataDb();

            //find and show most recent Request updates
            String modifiedRequest = "";
            // Stays 0 when the list is empty or no request has a positive lastModified, and that
            // suppresses both the notification and the refresh.
            long lastUpdate = 0;
            long localRequestId = -1;
            for (RequestObject r : result.requests) {
                // An empty raw location is rebuilt from state, city, street and number for every
                // request in the result, not only the newest.
                if ("".equals(r.rawLocation))
                    r.rawLocation = UiUtils.formatAddress(r.state, r.city, r.street, r.streetNum);

                // The >= makes ties go to the later entry: with lastModified values 5, 7, 7 the
                // third request is chosen.
                if (r.lastModified >= lastUpdate) {
                    lastUpdate = r.lastModified;
                    modifiedRequest = r.requestType;

                    // After the loop this holds the local id of the newest request in the result,
                    // or -1 when that request has no local row.
                    localRequestId = -1;
                    try {
                        localRequestId = db.getRequestLocalId(r.requestId);
                    } catch (Exception e) {
                        //didn't find existing RequestObject.
                    }
                }
            }

            // The "req" extra below can override which request the notification points at, but
            // only when some update exists.
            if (lastUpdate > 0) {
                String msgBody = extras.getString("msg", getString(R.string.notification_recent_activity));
                //get request id
                String requestId = extras.getString("req", "");
                // The "req" value is parsed as a decimal server id; a parse failure or a missing
                // local row sets localRequestId to -1, which gives the generic notification below.
                if (requestId.length() > 0){
                    try{
                        localRequestId = db.getRequestLocalId(Long.parseLong(requestId));
                        Cursor c = db.getRequestById(localRequestId);
                        c.moveToFirst();
                        modifiedRequest = c.getString(c.getColumnIndex("request_type_name"));
                        c.close();
                    }catch (Exception e){
                        localRequestId = -1;
                    }
                }

                // A known local row gives a notification titled with the request type name that
                // opens that request's detail; otherwise a generic one opens the list.
                if(localRequestId >= 0)
                    notifyUserRequest(NOTIFICATION_RECENT_ACTIVITY, modifiedRequest, msgBody, localRequestId);
                else {
                    String body = "A request you submitted has been updated";
                    notifyUser(NOTIFICATION_RECENT_ACTIVITY, getString(R.string.notification_recent_activity), body);
                }
                //refresh list
                Intent refreshIntent = new Intent(BROADCAST_REFRESH);
                refreshIntent.setPackage(getPackageName());
                SyncService.this.sendBroadcast(refreshIntent);
            }

            db.close();

        } catch (ApiException e) {
            // API failures during a pull are only logged; the user gets no notification for them.
            Log.e(TAG, e.toString());
        }
    }

    //send photos to server
    private void sendPhotos(Intent intent) {

        // The request name is null when this runs through addPhotos, and set when sendRequest
        // handed over.
        final long requestID = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
        final String requestName = intent.getStringExtra(EXTRA_REQUEST_NAME);

        //get Db
        UserDataDb db = SessionManager.getInstance(SyncService.this).GetUserDataDb();
        //get list of photos
        ArrayList<String> prePhotos = db.getRequestPhotos(requestID), photos = new ArrayList<String>();
        // Holds one path per failed upload, the source path when it can be found, otherwise the
        // uploaded path itself.
        ArrayList<String> errors = new ArrayList<String>();
        //get server request id
        long serverRequestId = db.getRequestServerId(requestID);

        //api
        AggregatorApiClient apiClient = AggregatorApiClient.getInstance(SyncService.this);

        // Built before the try so that cancelNotification after it can run on every path; it is
        // only shown once optimization has finished.
        ProgressNotification progressNotification = new ProgressNotification(
                getString(R.string.notification_photos_uploading_title),
                String.format(getString(R.string.notification_photos_uploading_message), 1, prePhotos.size()),
                Report2GoApp.getAppContext());

        try {
            //start photo optimization
            if (prePhotos.size() > 0) {
                //remove all old pre optimized photos
                db.removeRequestPhotos(requestID, prePhotos);

                //optimize photos
                optimizePhotos(prePhotos.toArray(new String[prePhotos.size()]), requestID);

                //get the optimized photos
                photos = db.getRequestPhotos(requestID);
                // optimizePhotos shows and cancels its own progress notification, so this upload
                // progress starts after it.
                progressNotification.startNotification();

                //upload photos one by one
                for (int i = 0; i < photos.size(); i++) {
                    // The counter is 1-based: three photos show 1/3, 2/3 and 3/3.
                    progressNotification.updateDescription(String.format(getString(R.string.notification_photos_uploading_message), (i + 1), photos.size()));
                    progressNotification.updateProgress(photos.size(), i + 1, false);
                    // Each call sends a one-element list, so a failed photo is recorded and the
                    // loop goes on with the next one.
                    ArrayList<String> upPhoto = new ArrayList<String>();
                    upPhoto.add(photos.get(i));
                    try {
                        // serverRequestId is the server id that sendRequest stored through
                        // updateRequestFromServer. Uploads depend on that call having succeeded
                        // first.
                        apiClient.addFiles(serverRequestId, upPhoto);
                    } catch (Exception e) {
                        //error uploading photo,
                        String formerPath = formerFilePath(photos.get(i), prePhotos);
                        // A failed optimized file is reported by its source path, e.g.
                        // /ext/optimized_IMG_1.jpg maps back to /dcim/IMG_1.png if that path is in
                        // prePhotos.
                        if (formerPath != null) {
                            errors.add(formerPath);
                        } else {
                            errors.add(photos.get(i));
                        }

                    }
                }
            }
            // With no photos at all the errors list stays empty, so the photos-uploaded
            // notification is shown with a count of 0 when no name was given.
            if (errors.size() == 0) {
                //show photos uploaded notification,
                //IF no request name
                if (requestName == null || requestName.length() <= 0) {
                    notifyUserRequest(NOTIFICATION_SUBMIT_STATUS, getString(R.string.notification_photos_uploaded_title), String.format(getString(R.string.notification_photos_uploaded_message), photos.size()), requestID);
                } else {
                    //show submit request success notification
                    notifyUserRequest(NOTIFICATION_SUBMIT_STATUS, getString(R.string.notification_submit_succeed), requestName, requestID);
                }
            }

        } catch (Exception e) {
            // Reached when optimization or a database step throws; per-photo upload failures are
            // caught inside the loop and never get here.
            Log.e(TAG, e.toString());
            //error getting photos or sending photos.
            //notify user of failed attachments
            String message = "Try uploading them again.";
            notifyUserRequest(NOTIFICATION_PHOTO_FAILED, getString(R.string.toast_attachment_failure), message, requestID);
        }
        //cancel progress notification!
        progressNotification.cancelNotification();
        //were there any errors
        if (errors.size() > 0) {
            // The count of failed paths, e.g. 2 gives "2 attachments failed to send".
            String failedMsg = String.valueOf(errors.size());
            String message = failedMsg + " attachments failed to send";
            //user id
            String username = SessionManager.getInstance(SyncService.this).getUserId();
            // An empty user id becomes "noUser" so the preference key below still has a prefix.
            if ("".equals(username)) {
                username = "noUser";
            }

            // The set drops repeated paths; the key is the user id joined to the local request id,
            // e.g. "noUser" and 42 give "noUser42", and commit writes it before returning.
            Set<String> s = new HashSet<String>(errors);
            //store failed list in preferences, keyed by user id + request id
            PreferenceManager.getDefaultSharedPreferences(SyncService.this).edit().putStringSet(username + String.valueOf(requestID), s).commit();

            notifyUserRequest(NOTIFICATION_PHOTO_FAILED, getString(R.string.toast_attachment_failure), message, requestID);
        }

        //now that we are done, cleanup!
        if (photos.size() > 0) {
            // All of the request's uploaded photo rows are removed, including failed ones, whose
            // paths survive only in the preference set.
            db.removeRequestPhotos(requestID, photos);    //remove photos

            //delete optimized files
            String savePath = getApplicationContext().getExternalFilesDir(null).getPath();
            for (String photo : photos) {
                // Only files under the app's external files directory, where optimizePhotos writes
                // its copies, are deleted; source photos elsewhere stay on disk.
                if (photo.contains(savePath)) {
                    // A file is kept while duplicatePhoto still reports that path for this
                    // request.
                    if (!db.duplicatePhoto(requestID, photo)) {
                        //delete file!
                        (new File(photo)).delete();
                    }
                }
            }
        }


        //finish
        db.close();
        //refresh list
        Intent refreshIntent = new Intent(BROADCAST_REFRESH);
        // Every path through this method, success or failure, ends with this refresh broadcast.
        refreshIntent.setPackage(getPackageName());
        SyncService.this.sendBroadcast(refreshIntent);
    }

    /**
     * Maps an optimized upload path back to the source path it was made from. Returns null when no
     * source file's name is its stem and an extension.
     */
    private String formerFilePath(String newpath, ArrayList<String> oldPaths) {
        //get name minus the new path pattern
        String search = newpath.substring(newpath.lastIndexOf("optimized_") + 10, newpath.lastIndexOf("."));
        // "optimized_" is 10 characters, so "/ext/optimized_IMG_1.jpg" gives the stem "IMG_1",
        // which matches a source file named "IMG_1.png" or "IMG_1.jpeg" but not "IMG_10.jpg".
        for (String s : oldPaths) {
            if (new File(s).getName().startsWith(search + "."))
                return s;
        }
        return null;
    }

    /**
     * For each source path, builds a target "optimized_<stem>.jpg" in the external files
     * directory. It writes a downscaled JPEG there when the image is large. It then adds either
     * that file or the source path as a photo row of the request, skipping paths that are already
     * attached.
     */
    private void optimizePhotos(String[] photos, long requestID) {
        UserDataDb db = SessionManager.getInstance(this).GetUserDataDb();
        // Read once before the loop; sendPhotos removes the prePhotos rows first, so this list
        // holds only the rows left after that removal.
        List<String> alreadyAttached = db.getRequestPhotos(requestID);
        int counter = 1;
        ProgressNotification progressNotification = new ProgressNotification(
                getString(R.string.notification_photos_optimizing_title),
                String.format(getString(R.string.notification_photos_optimizing_message), 1, photos.length),
                Report2GoApp.getAppContext());
        progressNotification.startNotification();
        progressNotification.updateProgress(photos.length, counter, false);
        for (String filePath : photos) {

            Bitmap optimizedImage = null;
            String savePath = getExternalFilesDir(null).getPath();
            File dest, orig = new File(filePath);

            //create safe temp path
            String imageName = new File(filePath).getName();
            //remove extension
            imageName = imageName.substring(0, imageName.lastIndexOf("."));
            // The extension is replaced, e.g. "IMG_1.png" becomes "optimized_IMG_1.jpg", so any
            // source format ends up as a .jpg file.
            imageName = "optimized_" + imageName + ".jpg";
            dest = new File(savePath, imageName);
            //check if optimized file is already attached
            boolean dupe = false;
            // An optimized file that is already attached is not decoded again.
            if (alreadyAttached.indexOf(dest.getAbsolutePath()) > -1)
                dupe = true;

            // optimizeImage returns null for images that need no scaling, and then the source path
            // is stored instead.
            if (!dupe) optimizedImage = optimizeImage(filePath);
            if (optimizedImage != null) {
                FileOutputStream fOut = null;

                try {
                    fOut = new FileOutputStream(dest);
                    // JPEG at quality 85; orig switches to the new file only after compress
                    // returns, so if opening or writing the stream throws, the source path is
                    // stored.
                    optimizedImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    orig = dest;
                } catch (Exception e) {
                    Log.d("DEBUG", "Exception occurred... " + e.getMessage());
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.flush();
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (dupe || alreadyAttached.indexOf(orig.getAbsolutePath()) > -1) {
                //no optimized image, check for dupe by origin
                dupe = true;
            }
            // Adds one photo row per path that is not a duplicate; sendPhotos reads these rows
            // back as its upload list.
            if (!dupe) {
                //store file, IF NOT DUPLICATE.
                db.addPhoto(requestID, orig.getAbsolutePath());
            }

            //notify progress
            counter += 1;
            // counter is raised after each file, and the check skips the update after the last
            // one, so three files never show 4/3.
            if (counter <= photos.length) {
                progressNotification.updateDescription(String.format(getString(R.string.notification_photos_optimizing_message), counter, photos.length));
                progressNotification.updateProgress(photos.length, counter, false);
            }
        }
        //cancel progress indicator
        progressNotification.cancelNotification();
    }


    /**
     * Loads and downscales a bitmap whose longest side exceeds 1024 pixels.
     *
     * @param imagePath path of the image file
     * @return the scaled bitmap, or null when no scaling is needed
     */
    private Bitmap optimizeImage(String imagePath) {
        //optimized bitmap
        Bitmap imageBmp = null;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode pass only fills outWidth and outHeight without loading pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        //do we need to scale?
        if (Math.max(photoH, photoW) > 1024) {
            int scaledW, scaledH;
            // The longer side is aimed at 1024 and the other side is scaled to match, with a
            // minimum of 1: 4000x3000 gives 1024x768.
            if (photoW > photoH) {
                scaledW = 1024;
                scaledH = Math.max(1, photoH * scaledW / photoW);
            } else {
                scaledH = 1024;
                scaledW = Math.max(1, photoW * scaledH / photoH);
            }

            // Integer division: 4000x3000 gives min(3, 3) = 3, while 1500x1000 gives 1, a
            // full-size decode that is only re-encoded as JPEG; the decoded size is therefore
            // generally not exactly 1024.
            int scaleFactor = Math.min(photoW / scaledW, photoH / scaledH);

            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
            imageBmp = BitmapFactory.decodeFile(imagePath, bmOptions);

            //rotate image
            try {
                //Retrieve image orientation
                ExifInterface exif = new ExifInterface(imagePath);
                // EXIF rotation is applied only on this scaling path; a small image keeps its
                // source file unchanged, and an EXIF read failure leaves the bitmap unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                //rotate image if needed
                imageBmp = rotateBitmap(imageBmp, orientation);
            } catch (Exception e) {
                //continue
            }
        }

        //if no scaling was needed, null is returned and the original image is used.

        return imageBmp;
    }


/**
 * Rotates and/or mirrors an image according to its EXIF orientation.
 * @param bitmap      The image bitmap
 * @param orientation ExifInterface orientation tag value
 * @return The resulting Bitmap, or null if it could not be created
 */
public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

    // Undefined, normal and unknown orientations return the input as is. Otherwise the result
    // is a new bitmap, or null when it cannot be built.
    if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
        return bitmap;
    }

    try {
        Matrix matrix = new Matrix();

        // The cases follow the EXIF orientation values. The rotations rotate, the horizontal flip
        // mirrors, and the vertical flip, transpose and transverse rotate and then mirror horizontally.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }

        // On success the input bitmap is recycled, so callers must use only the returned bitmap.
        try {
            Bitmap bmRotated =
                    Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = bmRotated;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            // A null result here reaches optimizePhotos as "no optimized image", and the source
            // path is stored instead.
            bitmap = null;
        }

        return bitmap;
    } catch (Exception e) {
        e.printStackTrace();
        bitmap = null;
        return bitmap;
    }
}


    /**
     * Drops paths already attached to the request and repeated paths, keeping first occurrences in
     * order: [a, b, a] with a attached gives [b].
     */
    private String[] removeDupes(String[] photoPaths, long requestID) {
        UserDataDb db = SessionManager.getInstance(this).GetUserDataDb();
        List<String> unique = new ArrayList<String>();


        List<String> alreadyAttached = db.getRequestPhotos(requestID);
        //remove incoming duplicates
        for (String file : photoPaths) {
            if (alreadyAttached.indexOf(file) == -1) {
                if (unique.indexOf(file) == -1) {
                    unique.add(file);
                }
            }
        }

        String[] result = new String[unique.size()];
        unique.toArray(result);
        return result;
    }

    public int createID() {
        // The millisecond clock cast to int can be negative; it serves as both the notification id
        // and the PendingIntent request code, so each notification gets its own pending intent.
        return (int) System.currentTimeMillis();
    }

    /**
     * Posts a generic notification under the tag "New Request" that opens the request list frame.
     */
    private void notifyUser(int id, String title, String text) {
        // Get the notification manager serivce.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_stat_notify;
        String tag = "New Request";

        // Generate an Intent which will be fired if the user taps on the
        // notification.
        int notificationId = createID();
        Intent notificationIntent = new Intent(this,
                MainFrameActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(MainFrameActivity.EXTRA_FRAME_ID,
                MainFrameFragment.REQUEST_LIST_FRAME_ID);
        // FLAG_CANCEL_CURRENT rebuilds the pending intent for this request code, so the extras set
        // above are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // DEFAULT_ALL applies the default sound, vibration and lights, and auto-cancel removes the
        // notification when it is tapped.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(
                        Notification.DEFAULT_ALL).setAutoCancel(true).build();

        // Send the notification to the system.
        notificationManager.notify(tag, notificationId,
                notification);
    }

    /**
     * Posts under a tag made from the local request id, and the tap opens that request's detail
     * screen.
     */
    private void notifyUserRequest(int id, String title, String text, long requestId) {
        // Get the notification manager serivce.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_stat_notify;
        String tag = String.valueOf(requestId);

        // Generate an Intent which will be fired if the user taps on the
        // notification.
        int notificationId = createID();
        Intent notificationIntent = new Intent(this,
                MainFrameActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(MainFrameActivity.EXTRA_FRAME_ID,
                IssueDetailSubActivity.ISSUE_DETAIL_SUB_ID);
        // MainFrameActivity receives the local row id, the same id the notify calls in this
        // service pass.
        notificationIntent.putExtra(MainFrameActivity.EXTRA_REQUEST_ID, requestId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(
                        Notification.DEFAULT_ALL).setAutoCancel(true).build();

        // Send the notification to the system.
        notificationManager.notify(tag, notificationId,
                notification);
    }

    /**
     * Same as notifyUser except for the tag "Request Failed"; the tap also opens the request list
     * frame.
     */
    private void notifyUserFail(int id, String title, String text) {
        // Get the notification manager serivce.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_stat_notify;
        String tag = "Request Failed";

        // Generate an Intent which will be fired if the user taps on the
        // notification.
        int notificationId = createID();
        Intent notificationIntent = new Intent(this, MainFrameActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(MainFrameActivity.EXTRA_FRAME_ID,
                MainFrameFragment.REQUEST_LIST_FRAME_ID);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(
                        Notification.DEFAULT_ALL).setAutoCancel(true).build();

        // Send the notification to the system.
        notificationManager.notify(tag, notificationId,
                notification);
    }

     /* static helper methods */

    public static void copyFileFromAssets(Context context, String file, String dest) throws Exception {
        // Copies an asset to dest in 1024-byte chunks, replacing any file already there.
        InputStream in = null;
        OutputStream out = null;
        // Any failure reaches the caller once the streams are closed.
        try {
            in = context.getAssets().open(file);
            byte[] buff = new byte[1024];
            int len;

            out = new FileOutputStream(new File(dest));   //copy asset to new location
            // read returns -1 at the end of the asset, and writing only len bytes keeps a short
            // final chunk exact.
            while ((len = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, len);
            }

        } catch (Exception e1) {
            throw e1;
        } finally {
            // Close failures are ignored so that closing one stream cannot stop the other from
            // being closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

        }
    }
}
