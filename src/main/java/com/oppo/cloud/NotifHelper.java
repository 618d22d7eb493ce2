package com.oppo.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.oppo.gallery3d.R;

/**
 * Keeps one ongoing notification, id 0, that shows cloud upload and download progress.
 * updateNotifcation posts or refreshes it while either transfer is active and removes it once both
 * are idle. setExit stops new posts without removing a notification already shown. The
 * synchronized methods keep updates and cancels from interleaving.
 */
public class NotifHelper {
    private final String TAG = "NotifHelper";
    private final NotificationManager mNotifManager;
    private final Context mContext;
    private Notification mNotification;
    /**
     * When true, updates that report activity are ignored, but idle updates still cancel.
     */
    private boolean mExit = false;

    public NotifHelper(Context context) {
        mContext = context;
        mNotifManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setExit(boolean exit) {
        mExit = exit;
    }

    public synchronized void updateNotifcation(int upCount, int upTotal, int downCount,
            int downTotal, boolean isUploading, boolean isDownloading) {
        if (isUploading || isDownloading) {
            if (!mExit) {
                createNotification(upCount, upTotal, downCount, downTotal, isUploading,
                        isDownloading);
            }
        } else {
            // Cancels only when this helper has posted a notification since the last cancel.
            if (mNotification != null) {
                mNotifManager.cancel(0);
                mNotification = null;
            }
        }
    }

    private void createNotification(int upCount, int upTotal, int downCount, int downTotal,
            boolean isUploading, boolean isDownloading) {
        Resources rs = mContext.getResources();
        Notification.Builder builder = new Notification.Builder(mContext);
        if (isUploading || isDownloading) {
            builder.setSmallIcon(R.drawable.notification_large_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(rs,
                    R.drawable.notification_large_icon));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(rs.getString(R.string.tab_cloud));
        }

        // When both are active, upload progress goes in the main text and download progress in the
        // sub-text, e.g. 3 of 10 up and 1 of 4 down.
        if (isUploading && isDownloading) {
            builder.setContentText(rs.getString(R.string.notification_upload_progress, upCount,
                    upTotal));
            builder.setSubText(rs.getString(R.string.notification_download_progress, downCount,
                    downTotal));
        } else if (isDownloading) {
            builder.setContentText(rs.getString(R.string.notification_download_progress,
                    downCount, downTotal));
        } else {
            builder.setContentText(rs.getString(R.string.notification_upload_progress, upCount,
                    upTotal));
        }
        mNotification = builder.build();
        // Assigns the flag rather than adding to it, so the user cannot clear the notification
        // while transfers run.
        mNotification.flags = Notification.FLAG_NO_CLEAR;
        Intent notifIntent = new Intent(mContext, CloudTransferManager.class);
        // Tapping opens CloudTransferManager, reusing it if it is already on top.
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, notifIntent, 0);
        if (isUploading || isDownloading) {
            mNotifManager.notify(0, mNotification);
        }
    }

    public synchronized void cancelNotification() {
        mNotifManager.cancel(0);
        mNotification = null;
    }
}
