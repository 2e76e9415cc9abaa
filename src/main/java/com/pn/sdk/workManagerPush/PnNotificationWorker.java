/*
 * A WorkManager worker that shows one local notification when its delayed request runs. It reads
 * the id, title and body that WorkManagerHelper packs under its KEY_ constants. It makes sure the
 * channel exists and builds an auto-cancelling notification that opens the app's launcher screen
 * when tapped. It then posts the notification under an id derived from the string id.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

import tw.zensavex.game.and.snmxw.resources.R;

/**
 * 到时间后发出本地通知
 */
public class PnNotificationWorker extends Worker {

    private static final String TAG = "PnSDK PnNotificationWorker";

    private static final String CHANNEL_ID = "pnsdk_notification";
    private static final String CHANNEL_NAME = "Notification";

    public PnNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String id = getInputData().getString(WorkManagerHelper.KEY_ID);
        String title = getInputData().getString(WorkManagerHelper.KEY_TITLE);
        String body = getInputData().getString(WorkManagerHelper.KEY_BODY);
        PnLog.d(TAG, "doWork id: " + id + " title: " + title + " body: " + body);

        // Channels exist only from Android O, and creating a channel that already exists is
        // allowed, so this runs on every work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notify_icon_small)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        // Null when the package has no launcher activity; the notification is then shown without a
        // tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, these notifications share one
            // PendingIntent for the launch intent. FLAG_IMMUTABLE is available from API 23 and is
            // required on recent Android releases.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
            builder.setContentIntent(pendingIntent);
        }

        // The same string id gives the same notification id, so a later notification with that id
        // replaces the one shown; a null id uses 0.
        int notificationId = id == null ? 0 : id.hashCode();
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        return Result.success();
    }
}
