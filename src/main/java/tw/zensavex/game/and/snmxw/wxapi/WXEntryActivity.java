/*
 * Receives WeChat's callbacks by passing its intent to the shared IWXAPI, which calls onReq or
 * onResp. Authorization responses go to WechatHelper.onAuthResp and payment responses go to
 * onPayResp. The activity finishes after each callback, or at once when handleIntent returns
 * false.
 */
package tw.zensavex.game.and.snmxw.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录授权与支付结果的入口（微信按包名启动）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * getClass makes a subclass such as WXPayEntryActivity log under its own name.
     */
    private final String TAG = "PnSDK " + getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleIntent, which reads getIntent, sees this
        // delivery rather than the first one.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        if (!WechatHelper.getApi().handleIntent(getIntent(), this)) {
            PnLog.e(TAG, "handleIntent false, finish");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        PnLog.v(TAG, "onReq: " + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        PnLog.v(TAG, "onResp: " + resp.getType() + " errCode: " + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            WechatHelper.onAuthResp((SendAuth.Resp) resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatHelper.onPayResp(resp);
        }
        finish();
    }
}
