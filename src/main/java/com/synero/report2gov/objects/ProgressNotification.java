/*
 * Shows and updates a progress notification with a custom layout holding a title, a text and a
 * progress bar. The constructor prepares the builder and the RemoteViews with an indeterminate
 * bar, and startNotification posts it. Each update method changes one part of the view, rebuilds
 * and re-posts, and cancelNotification removes it. Every post uses one fixed id, so each new post
 * replaces the previous one.
 */
package com.synero.report2gov.objects;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.synero.report2gov.R;

public class ProgressNotification {
    /**
     * Shared by every instance, so two instances would overwrite and cancel each other's
     * notification.
     */
    public static final int PROGRESS_NOTIFICATION_ID = 31337;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    private RemoteViews mContentView;
    private Context mContext;


    public ProgressNotification(String title, String description, Context context) {
        this.mContext = context;
        this.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        this.mBuilder = new NotificationCompat.Builder(mContext);
        this.mBuilder.setTicker(title);
        this.mBuilder.setSmallIcon(R.drawable.ic_stat_notify);

        this.mContentView = new RemoteViews(mContext.getPackageName(), R.layout.v_upload_notification);
        this.mContentView.setTextViewText(R.id.notiftitle, title);
        this.mContentView.setTextViewText(R.id.notiftext, description);
        // Max 0, progress 0 and indeterminate true show a bar with no known total until
        // updateProgress supplies real numbers.
        this.mContentView.setProgressBar(R.id.notifprogress, 0, 0, true);

        this.mBuilder.setContent(this.mContentView);

    }

    public void startNotification(){
        // Builds from the builder's current state and posts it; calling it again re-posts the same
        // content.
        this.mNotification = this.mBuilder.build();
        this.mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, this.mNotification);
    }

    public void updateTitle(String title){
        // Editing the RemoteViews alone changes nothing on screen; the notification is rebuilt and
        // re-posted under the same id for the new text to appear.
        this.mContentView.setTextViewText(R.id.notiftitle, title);
        this.mBuilder.setContent(this.mContentView);
        this.mNotification = this.mBuilder.build();
        this.mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, this.mNotification);
    }
    public void updateDescription(String description){
        this.mContentView.setTextViewText(R.id.notiftext, description);
        this.mBuilder.setContent(this.mContentView);
        this.mNotification = this.mBuilder.build();
        this.mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, this.mNotification);
    }

    /**
     * For example, max 100, progress 40 and indeterminate false show the bar 40% full, while
     * indeterminate true shows an animated bar instead.
     */
    public void updateProgress(int max, int progress, boolean indeterminate){
        this.mContentView.setProgressBar(R.id.notifprogress, max, progress, indeterminate);
        this.mBuilder.setContent(this.mContentView);
        this.mNotification = this.mBuilder.build();
        this.mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, this.mNotification);
    }
    public void cancelNotification(){
        // Removes whatever notification is posted under the shared id, whichever instance posted
        // it.
        this.mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);
    }



}
