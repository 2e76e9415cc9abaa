/*
 * Wraps an AppLovin MAX rewarded video ad and reports its progress to the host app by broadcast.
 * The constructor initializes the SDK using a key from string resources. Only after the SDK's init
 * callback does it create and load the rewarded ad for a unit id read from config. From then on
 * the listener callbacks send status broadcasts, and after any hide, display failure or load
 * failure the ad is reloaded. All broadcasts reuse one Intent, so extras set earlier, such as
 * label and amount, remain on later broadcasts.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;

import java.util.concurrent.TimeUnit;

/*
*  AppLovin.
* */
public class AppLovinHelper implements MaxRewardedAdListener {

    private final static String TAG = "PnSDK AppLovinHelper";

    /**
     * Static and shared by every helper instance; it stays null until SDK initialization finishes
     * and a non-empty unit id is found.
     */
    private static MaxRewardedAd rewardedAd;

    private static AppLovinHelper instance = null;

    /**
     * Counts load failures since the last successful load and sets the retry delay.
     */
    private int retryAttempt;

    // 奖励广告关闭
    private final String STATUS_CANCEL = "cancel";
    // 奖励广告开始
    private final String STATUS_START = "start";
    // 奖励广告结束
    private final String STATUS_COMPLETE = "complete";
    // 奖励广告发奖励
    private final String STATUS_REWARD = "reward";
    // 发送广播
    private Intent intent = new Intent("PnSDKAdRewardsNotification");

    private AppLovinHelper(Activity activity) {
        PnLog.v(TAG, "AppLovinHelper");

        // Limits the broadcast to receivers inside this app's own package.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());

        initializeSdk(activity);


    }

    /**
     * A null ad means setup never finished: an empty key, an empty unit id, or init still pending.
     * In that case the helper is rebuilt, which runs SDK initialization again, so calls made
     * before init completes each create a new helper.
     */
    public static AppLovinHelper getInstance(Activity activity) {

        if (rewardedAd == null) {
            instance = null;
        }

        if (instance != null) {
            return instance;
        } else {
            instance = new AppLovinHelper(activity);
            return instance;
        }
    }

    private void initializeSdk(Activity activity) {
        PnLog.v(TAG, "initializeSdk()");
        // The key is looked up by resource name; when it is empty, no ad is ever created and
        // getInstance rebuilds the helper on every call.
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if (TextUtils.isEmpty(appLovinKey)) {
            PnLog.d(TAG, "appLovinKey is empty,Do not initialize AppLovinSdk.");
            return;
        }
        try {
            // The mediation provider is set before initializeSdk so that it applies to this
            // initialization.
            AppLovinSdk.getInstance(activity).setMediationProvider("max");

            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized, start loading ads
                    PnLog.i(TAG, "AppLovinSdk Initialized");
                    // Loading waits for this callback; before it runs, showAd finds no ad and
                    // replies with cancel.
                    createRewardedAd(activity);
                }
            });

        } catch (Exception e) {
            PnLog.e(TAG, "检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }

    }


    private void createRewardedAd(Activity activity) {
        PnLog.i(TAG, "createRewardedAd");
        String adUnitId = PnConfigParameterUtil.getConfig("applovin_unit_id");
        if (TextUtils.isEmpty(adUnitId)) {
            PnLog.e(TAG, "adUnitId is empty! ");
            return;
        }
        PnLog.i(TAG, "adUnitId: " + adUnitId);

        // The instance is fetched for this unit id and activity, and this helper is registered to
        // receive all of its callbacks.
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        rewardedAd.setListener(this);

        // Load the first ad
        rewardedAd.loadAd();
    }


    public void showAd() {
        try {
            // isReady is false while a load is still in progress or after it has failed.
            if (rewardedAd != null && rewardedAd.isReady()) {
                PnLog.i(TAG, "showAd");
                rewardedAd.showAd();
            } else {
                // A cancel broadcast is sent so the caller is not left waiting for an ad that
                // never shows.
                PnLog.i(TAG, "rewardedAd not Ready,send cancle");
                intent.putExtra("status", STATUS_CANCEL);
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "showAd(),检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }

    }

    public void showDebugAd(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        PnLog.i(TAG, "onRewardedVideoStarted,send start.");
        intent.putExtra("status", STATUS_START);
        PnApplication.mPnApplication.sendBroadcast(intent);
    }


    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        PnLog.i(TAG, "onRewardedVideoCompleted,send complete.");
        intent.putExtra("status", STATUS_COMPLETE);
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        PnLog.i(TAG, "onUserRewarded,send reward.");
        // The reward's amount and label are logged and then copied into the broadcast.
        PnLog.d(TAG, "Rewarded user: " + reward.getAmount() + " " + reward.getLabel() + "");
        intent.putExtra("status", STATUS_REWARD);
        intent.putExtra("label", reward.getLabel());
        intent.putExtra("amount", reward.getAmount());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }


    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Any success clears the failure count, so the next failure waits only 2 seconds again.
        PnLog.i(TAG, "onAdLoaded.");
        // Reset retry attempt
        retryAttempt = 0;
    }


    @Override
    public void onAdDisplayed(MaxAd ad) {
        PnLog.i(TAG, "onAdDisplayed.");
    }


    @Override
    public void onAdHidden(final MaxAd ad) {
        PnLog.i(TAG, "onAdHidden.");
        // Preloads the next ad so that a later showAd can find it ready.
        rewardedAd.loadAd(); // Rewarded ad was hidden. Pre-load the next ad
    }


    @Override
    public void onAdClicked(MaxAd ad) {
        PnLog.i(TAG, "onAdClicked.");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        PnLog.i(TAG, "onAdLoadFailed.send cancle");
        if (error != null) {
            PnLog.d(TAG, "maxError.getMessage(): " + error.getMessage());
            PnLog.d(TAG, "maxError.getMediatedNetworkErrorMessage(): " + error.getMediatedNetworkErrorMessage());
            PnLog.d(TAG, "maxError.getCode(): " + error.getCode());
        }

        // Rewarded ad failed to load. Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        retryAttempt++;
        // The delay is 2^min(6, attempts) seconds: 2 s for the 1st failure, 4 s for the 2nd, 64 s
        // for the 6th, and 64 s for every failure after that.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // new Handler() uses the Looper of the thread that delivered this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis);

        // Cancel is broadcast on every load failure, including background reloads with no pending
        // show request.
        intent.putExtra("status", STATUS_CANCEL);
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        PnLog.i(TAG, "onAdDisplayFailed.");
        // The ad is reloaded at once, without backoff, and the caller receives cancel.
        rewardedAd.loadAd();
        intent.putExtra("status", STATUS_CANCEL);
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

}
