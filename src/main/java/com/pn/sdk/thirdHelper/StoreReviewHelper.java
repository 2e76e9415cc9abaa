package com.pn.sdk.thirdHelper;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 应用内评论（Google Play In-App Review），请求失败时打开商店页面
 */
public class StoreReviewHelper {

    private static final String TAG = "PnSDK StoreReviewHelper";

    public static void openStoreReview(final Activity activity) {
        PnLog.v(TAG, "openStoreReview");
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    PnLog.d(TAG, "requestReviewFlow success, launchReviewFlow");
                    // The launch task's completion is only logged; success means the flow ended,
                    // not that the user left a review.
                    Task<Void> flow = manager.launchReviewFlow(activity, task.getResult());
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            PnLog.d(TAG, "launchReviewFlow complete, success: " + task.isSuccessful());
                        }
                    });
                } else {
                    PnLog.e(TAG, "requestReviewFlow failed: " + task.getException());
                    //打开商店页面
                    String url = "market://details?id=" + activity.getPackageName();
                    PnUtils.startUrlByBrowser(activity, url, false);
                }
            }
        });
    }
}
