/*
 * Callbacks a billing component sends back: setup outcome, consume results keyed by purchase
 * token, purchase updates, state codes and a signal to launch the billing flow.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * BillingManager 的回调
 */
public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean isSuccess);

    void onConsumeFinished(String token, int result);

    /** purchase 为 null 表示没有可交付的购买项 */
    void onPurchaseUpdate(Purchase purchase, boolean isSign);

    void onBillingStates(int code);

    void launchBillingFlow();
}
