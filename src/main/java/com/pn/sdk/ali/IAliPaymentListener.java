/*
 * Receives the outcome of an Ali payment: success or cancel.
 */
package com.pn.sdk.ali;

public interface IAliPaymentListener {
    void onPaymentSuccess();

    void onCancel();
}
