/*
 * Wraps a Google Play BillingClient for in-app products and reports every outcome through one
 * IBillingUpdatesListener. The constructor builds the client with pending purchases enabled and
 * starts connecting immediately; the setup result comes back through onBillingClientSetupFinished.
 * Purchases from the purchase flow, or from the query for unacknowledged ones, are cached by token
 * in mPurchases and passed on, then acknowledged or consumed by token. mBillingVailable gates
 * initiatePurchaseFlow, and mIsPendingTransaction decides whether an empty query is reported.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play 结算（Billing 4.0.0，SkuDetails API）
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "PnSDK BillingManager";

    /**
     * Activity that launchBillingFlow shows the purchase screen on.
     */
    private final Activity mActivity;
    private final IBillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    /** 是否为查询掉单 */
    private boolean mIsPendingTransaction = false;
    /** 是否可发起购买（pay 时置 true） */
    private boolean mBillingVailable = false;
    /** 已收到的购买项，key 为 purchaseToken */
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public interface IAcknowledgePurchaseListener {
        void onAcknowledged();
    }

    public BillingManager(Activity activity, IBillingUpdatesListener listener) {
        PnLog.v(TAG, "BillingManager()");
        mActivity = activity;
        mBillingUpdatesListener = listener;
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connecting starts here, so a query made before onBillingSetupFinished sees a client that
        // isn't ready.
        startServiceConnection();
    }

    private void startServiceConnection() {
        PnLog.v(TAG, "startServiceConnection()");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                PnLog.d(TAG, "onBillingSetupFinished: " + code + " " + billingResult.getDebugMessage());
                // Only OK counts as a successful setup; every other code reports false.
                mBillingUpdatesListener.onBillingClientSetupFinished(code == BillingClient.BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged here; queryProductDetailsAsync checks isReady on
                // each call.
                PnLog.e(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    public void setIsPendingTransaction(boolean isPendingTransaction) {
        PnLog.v(TAG, "setIsPendingTransaction: " + isPendingTransaction);
        mIsPendingTransaction = isPendingTransaction;
    }

    public void setBillingVailable(boolean billingVailable) {
        PnLog.v(TAG, "setBillingVailable: " + billingVailable);
        mBillingVailable = billingVailable;
    }

    public void queryProductDetailsAsync(String type, List<String> skus, final SkuDetailsResponseListener listener) {
        PnLog.v(TAG, "queryProductDetailsAsync: " + type + " " + skus);
        // When the client isn't ready, the listener still gets a synchronous answer:
        // SERVICE_DISCONNECTED with an empty list. Callers therefore handle the not-ready case
        // through the same callback.
        if (!mBillingClient.isReady()) {
            PnLog.e(TAG, "queryProductDetailsAsync>> billingClient is not ready!");
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .build();
            listener.onSkuDetailsResponse(result, new ArrayList<SkuDetails>());
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                PnLog.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
                //出错时 list 可能为 null
                listener.onSkuDetailsResponse(billingResult, list == null ? new ArrayList<SkuDetails>() : list);
            }
        });
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        PnLog.v(TAG, "initiatePurchaseFlow: " + skuDetails.getSku());
        // mBillingVailable starts false, so the flow reports BILLING_UNAVAILABLE until
        // setBillingVailable(true) has been called.
        if (!mBillingVailable) {
            PnLog.e(TAG, "initiatePurchaseFlow>> billing is not available!");
            mBillingUpdatesListener.onBillingStates(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        int code = result.getResponseCode();
        PnLog.d(TAG, "launchBillingFlow: " + code + " " + result.getDebugMessage());
        // OK here only means the purchase screen launched; the purchase itself arrives later in
        // onPurchasesUpdated.
        if (code == BillingClient.BillingResponseCode.OK) {
            mBillingUpdatesListener.launchBillingFlow();
        } else {
            mBillingUpdatesListener.onBillingStates(code);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        PnLog.v(TAG, "onPurchasesUpdated: " + code);
        if (code == BillingClient.BillingResponseCode.OK) {
            // An OK update with no purchases is reported as a null purchase with true.
            if (list == null || list.isEmpty()) {
                PnLog.d(TAG, "onPurchasesUpdated>> purchases is empty!");
                mBillingUpdatesListener.onPurchaseUpdate(null, true);
                return;
            }
            for (Purchase purchase : list) {
                // Each purchase is cached by token before the listener sees it, so
                // acknowledgePurchase can find it even when called from inside onPurchaseUpdate.
                mPurchases.put(purchase.getPurchaseToken(), purchase);
                mBillingUpdatesListener.onPurchaseUpdate(purchase, true);
            }
        } else {
            PnLog.e(TAG, "onPurchasesUpdated>> " + code + " " + billingResult.getDebugMessage());
            // Every non-OK code, including a user cancel, goes to onBillingStates unchanged.
            mBillingUpdatesListener.onBillingStates(code);
        }
    }

    /** 查询已购买但未确认的购买项（掉单） */
    public void queryUnacknowlegePurchase() {
        PnLog.v(TAG, "queryUnacknowlegePurchase() isPendingTransaction: " + mIsPendingTransaction);
        // Only in-app product purchases are queried.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int code = billingResult.getResponseCode();
                PnLog.d(TAG, "onQueryPurchasesResponse: " + code);
                if (code != BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onBillingStates(code);
                    return;
                }
                boolean found = false;
                for (Purchase purchase : list) {
                    // Only completed purchases not yet acknowledged count; pending-state and
                    // already acknowledged purchases are skipped.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        found = true;
                        mPurchases.put(purchase.getPurchaseToken(), purchase);
                        mBillingUpdatesListener.onPurchaseUpdate(purchase, true);
                    }
                }
                // The null update is sent only when nothing was found and the pending-transaction
                // flag is set; otherwise an empty result produces no callback.
                if (!found && mIsPendingTransaction) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase>> 没有掉单");
                    mBillingUpdatesListener.onPurchaseUpdate(null, true);
                }
            }
        });
    }

    public void acknowledgePurchase(String token, final IAcknowledgePurchaseListener listener) {
        PnLog.v(TAG, "acknowledgePurchase: " + token);
        // A cached purchase that is already acknowledged short-circuits to onAcknowledged; an
        // uncached token still goes to the billing service.
        Purchase purchase = mPurchases.get(token);
        if (purchase != null && purchase.isAcknowledged()) {
            PnLog.d(TAG, "acknowledgePurchase>> 已确认");
            listener.onAcknowledged();
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                PnLog.d(TAG, "onAcknowledgePurchaseResponse: " + code);
                if (code == BillingClient.BillingResponseCode.OK) {
                    listener.onAcknowledged();
                } else {
                    PnLog.e(TAG, "acknowledgePurchase failed: " + code + " " + billingResult.getDebugMessage());
                }
            }
        });
    }

    public void consumeAsync(final String token, String orderId, String price, String currency) {
        PnLog.v(TAG, "consumeAsync: " + token + " orderId: " + orderId + " price: " + price + " currency: " + currency);
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                int code = billingResult.getResponseCode();
                PnLog.d(TAG, "onConsumeResponse: " + code);
                if (code == BillingClient.BillingResponseCode.OK) {
                    // The captured token, not the callback's purchaseToken, is removed from the
                    // cache, and only on OK. onConsumeFinished is called for every result code.
                    mPurchases.remove(token);
                }
                mBillingUpdatesListener.onConsumeFinished(token, code);
            }
        });
    }
}
