/*
 * Schedules and cancels local notifications as one-time WorkManager requests. Each request runs
 * PnNotificationWorker after a delay computed from a time string. Each request is unique work
 * named by its id and is tagged with both the id and a shared tag. Those two tags let cancel
 * remove one id or all of them.
 */
package com.pn.sdk.workManagerPush;

import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 本地通知：通过 WorkManager 在指定时间发出通知
 */
public class WorkManagerHelper {

    private static final String TAG = "PnSDK WorkManagerHelper";

    /**
     * 所有本地通知共用的 tag，用于全部取消
     */
    public static final String TAG_NOTIFICATION = "pnsdk_notification";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";

    /**
     * 添加一个本地通知
     * @param id 通知id，同id的通知会被替换
     * @param dateTime "yyyy-MM-dd HH:mm:ss" 或时间戳（秒/毫秒）
     */
    public static void workEnqueue(String id, String dateTime, String title, String body, Object extra) {
        PnLog.v(TAG, "workEnqueue id: " + id + " dateTime: " + dateTime);
        long time = parseTime(dateTime);
        if (time < 0) {
            PnLog.e(TAG, "workEnqueue: invalid datetime: " + dateTime);
            return;
        }
        // A time already past is clamped to 0, so the notification fires as soon as WorkManager
        // runs the request.
        long delay = time - System.currentTimeMillis();
        if (delay < 0) {
            delay = 0;
        }
        Data data = new Data.Builder()
                .putString(KEY_ID, id)
                .putString(KEY_TITLE, title)
                .putString(KEY_BODY, body)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PnNotificationWorker.class)
                .setInputData(data)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag(id)
                .addTag(TAG_NOTIFICATION)
                .build();
        // REPLACE cancels any pending request enqueued under the same id and schedules this one in
        // its place.
        WorkManager.getInstance(PnApplication.mPnApplication).enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, request);
        PnLog.d(TAG, "workEnqueue done, id: " + id + " delay(ms): " + delay);
    }

    /**
     * 取消本地通知
     * @param ids null 取消全部
     */
    public static void cancel(List<String> ids) {
        WorkManager workManager = WorkManager.getInstance(PnApplication.mPnApplication);
        if (ids == null) {
            PnLog.d(TAG, "cancel all");
            workManager.cancelAllWorkByTag(TAG_NOTIFICATION);
            return;
        }
        // Each id was also added as a tag in workEnqueue, so this removes that id's request; an
        // empty list cancels nothing.
        for (String id : ids) {
            PnLog.d(TAG, "cancel id: " + id);
            workManager.cancelAllWorkByTag(id);
        }
    }

    /**
     * @return 毫秒时间戳，无法解析时返回 -1
     */
    private static long parseTime(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return -1;
        }
        dateTime = dateTime.trim();
        // Whitespace-only input trims to an empty string, which isDigitsOnly accepts; parseLong
        // then throws and the result is -1.
        if (TextUtils.isDigitsOnly(dateTime)) {
            try {
                // Example: the 10-digit "1234567890" becomes 1234567890000 ms, while the 13-digit
                // "1234567890123" is used as is; digits beyond the long range throw and give -1.
                long value = Long.parseLong(dateTime);
                //10位及以下为秒
                return dateTime.length() <= 10 ? value * 1000 : value;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        // The text is read in the device's default time zone, and Locale.US fixes the format's
        // symbols whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date date = format.parse(dateTime);
            return date.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
