package tw.zensavex.game.and.snmxw.wxapi;

/**
 * 微信支付结果的入口（微信按包名启动），处理同 WXEntryActivity
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
