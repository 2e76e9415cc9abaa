/*
 * Runs an Alipay payment for an order string on a background thread, then reports the outcome back
 * on the UI thread. The Alipay status drives which branch runs. On success, the amount is read
 * from the order's biz_content JSON and sent to DataHelper, a payment-end broadcast is sent, and
 * the product's listener is notified. On failure, only the listener and the broadcast are used.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.CometUtility;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHelper {

    private static final String TAG = "PnSDK AliPayHelper";

    /**
     * Returns immediately; the result arrives later through product.mAliListener. When product is
     * null, the payment still runs but nothing is reported.
     */
    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product) {
        PnLog.v(TAG, "**--aliPay()--**");

        // The decoded copy is used only to read the amount; payV2 below still receives the
        // original, undecoded orderInfo.
        final String decodeOrderInfo = CometUtility.urldecode(orderInfo);
        PnLog.i_permission(TAG, "aliPay>> decodeOrderInfo: " + decodeOrderInfo);
        PnLog.i_permission(TAG, "aliPay>> orderInfo: " + orderInfo);

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PnLog.i(TAG, "aliPay>> 执行阿里支付");
                PayTask aliPay = new PayTask(activity);
                // payV2 blocks until the Alipay flow finishes, which is why this runnable is
                // started on its own thread rather than on the caller's.
                final Map<String, String> result = aliPay.payV2(orderInfo, true);
                PnLog.e(TAG, "aliPay>> payV2 result: " + result.toString());

                // The listener and broadcast calls are posted back to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AliPayResult payResult = new AliPayResult(result);
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        // Only the exact status "9000" counts as success; any other value,
                        // including null, takes the failure branch.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            PnLog.d(TAG, "aliPay>> 支付成功！"+ "payResult: " + payResult);
                            if (product != null) {
                                final String amount = getAmountOrderInfo(decodeOrderInfo);
                                // A missing amount is reported as 0f instead of skipping the
                                // success record.
                                DataHelper.paymentSuccess(activity, product.mProductID, TextUtils.isEmpty(amount) ? 0f : Float.valueOf(amount), product.mOrderId, "cn", "alipay");

                                PnLog.d(TAG, "支付宝支付成功，发送广播");
                                // The success broadcast repeats the order id in its last argument,
                                // while the failure broadcast leaves it empty.
                                PnUtils.sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, product.mOrderId);
                                product.mAliListener.onPaymentSuccess();
                            }
                        } else {
                            // 判断resultStatus 为非“9000”则代表可能支付失败
                            PnLog.e(TAG, "aliPay>> 支付失败！" + payResult);
                            if (product != null) {
                                product.mAliListener.onCancel();
                                PnLog.d(TAG, "支付宝支付失败，发送广播");
                                PnUtils.sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, "");
                            }
                        }
                    }
                });

            }
        };

        /*必须异步调用*/
        Thread payThread = new Thread(payRunnable);
        PnLog.d(TAG, "aliPay>> payThread.start() 执行任务");
        payThread.start();
    }

    /*从orderInfo中获取金额 : 约定交易金额字段：total_amount*/
    private static String getAmountOrderInfo(String orderinfo) {
        PnLog.v(TAG, "**--getAmountOrderInfo()--**");
        final String logHead = "getAmountOrderInfo()>>";
        // Stays "" unless a biz_content segment parses and contains total_amount.
        String amount = "";
        if (TextUtils.isEmpty(orderinfo)) {
            PnLog.d(TAG, logHead + "orderInfo is empty!");
        } else if (!orderinfo.contains("total_amount") || !orderinfo.contains("biz_content")) {
            PnLog.d(TAG, logHead +"订单信息 不包含金额");
        } else {
            String[] infos = orderinfo.split("&");
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    PnLog.d(TAG, logHead + "infos[" + i + "]" + infos[i]);
                    if (infos[i].contains("biz_content")) {
                        // For a segment such as biz_content={"total_amount":"0.01"}, the text
                        // after the first '=' is the JSON, so amount becomes "0.01".
                        final String biz_content = infos[i].split("=")[1];
                        PnLog.d(TAG, logHead + "biz_content: " + biz_content);
                        try {
                            JSONObject jsonObject = new JSONObject(biz_content);
                            amount = jsonObject.getString("total_amount");
                            PnLog.d(TAG, logHead + "total_amount: " + amount);
                        } catch (JSONException e) {
                            PnLog.d(TAG, logHead + "get total_amount error");
                            e.printStackTrace();
                        }
                        // The first segment containing biz_content ends the search, even when its
                        // JSON failed to parse.
                        return amount;
                    }
                }
                PnLog.d(TAG, "getAmountOrderInfo() end");
            } else {
                PnLog.d(TAG, logHead +"infos is null!");
            }
        }
        return amount;
    }
}
