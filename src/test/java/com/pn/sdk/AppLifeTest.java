/*
 * Robolectric tests of the SDK's app lifecycle, using the ScreenKit web shadow, with shared state
 * reset before each test. They check what startup caches and initializes. They check that a
 * periodic tick reloads alive.html only while an activity is in the foreground, and that it shows
 * antiaddiction.html once the stored status is limited. They check that open anti-addiction pages
 * hold the tick back through a counter, and which main-screen destructions report an exit.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.webkit.WebView;
import android.widget.Button;

import com.appsflyer.AppsFlyerProperties;
import com.bytedance.applog.AppLog;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import tw.zensavex.game.and.snmxw.wxapi.WXEntryActivity;

import static com.pn.sdk.ScreenKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, foreground and background, anti-addiction pages, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenKit.Web.class)
public class AppLifeTest {
    /**
     * The number of milliseconds each idleFor advances the clock; in the foreground, one such step
     * adds exactly one alive.html load.
     */
    private static final int TICK = 120000;

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void startCachesConfigAndStartsServices() throws Exception {
        String config = PnApplication.tempCache.get("config");
        assertEquals(config, PnSP.get("localConfigJson", ""));
        assertEquals("10001", PnApplication.configJSONObject.getString("appid"));
        assertEquals(new JSONObject(config).getString("appflyer"), PnApplication.configJSONObject.getString("appflyer"));
        // Dashes are removed before the length check, so the guid must hold 32 characters besides
        // its dashes.
        String guid = ((String) PnSP.get("guid", "")).replace("-", "");
        assertEquals(32, guid.length());
        String afData = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.ADDITIONAL_CUSTOM_DATA);
        assertEquals(guid, new JSONObject(afData).getString("ta_distinct_id"));
        assertFalse(((String) PnSP.get("oneToken", "")).isEmpty());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("ALI"));
        assertEquals(PnMainActivity.class.getName(), PnSP.get("mainClassName", ""));
        // translations: translate.html asks, its page answers through the bridge
        WebView translate = loaded("translate.html").get(0);
        ((JsApi) shadowOf(translate).getJavascriptInterface("PnSDKNative"))
                .Method("{\"method\":\"tranlates\",\"json\":\"{\\\"ALERT_EXIT_GAME\\\":\\\"Quit?\\\"}\"}");
        assertEquals("Quit?", PnUtils.getTextTranslate("ALERT_EXIT_GAME", null));
    }

    @Test
    public void foregroundBackgroundAndTick() {
        // Loads are counted before the main activity starts, so the checks below are relative to
        // startup.
        int alive = loaded("alive.html").size();
        ActivityController<PnMainActivity> main = Robolectric.buildActivity(PnMainActivity.class, launch()).setup();
        assertTrue(PnApplication.isForground);
        assertEquals(alive + 1, loaded("alive.html").size());
        assertEquals(PnMainActivity.class.getName(), ReflectionHelpers.getStaticField(AppLog.class, "sResumedPage"));
        // Starting a second activity while already in the foreground adds no load.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(alive + 1, loaded("alive.html").size());
        idleFor(TICK);
        assertEquals(alive + 2, loaded("alive.html").size());
        assertEquals(0, loaded("antiaddiction.html").size());
        // Status limited makes the next tick open the anti-addiction page once.
        PnSP.put("aastatus", "limited");
        idleFor(TICK);
        assertEquals(1, loaded("antiaddiction.html").size());
        // Stopping the other activity keeps the app in the foreground while the main one is still
        // started; only after both stop do isForground and AppLog's resumed page clear.
        other.pause().stop();
        assertTrue(PnApplication.isForground);
        main.pause().stop();
        assertNull(ReflectionHelpers.getStaticField(AppLog.class, "sResumedPage"));
        assertFalse(PnApplication.isForground);
        // No tick runs in the background, so the anti-addiction count stays at 1.
        idleFor(TICK);
        assertEquals(1, loaded("antiaddiction.html").size());
        assertNull(started(PnMainActivity.TYPE_PAYMENT));
        // a signed-in return: the main screen's resume reopens the payment page
        PnSP.put("jwt", "h.p.s");
        // With a jwt stored, restart marks repay, and the following resume clears it and starts
        // the payment screen.
        main.restart();
        assertTrue(PnApplication.repay);
        main.resume();
        assertFalse(PnApplication.repay);
        assertNotNull(started(PnMainActivity.TYPE_PAYMENT));
        // a main activity in the app's own package (its local name drops the package)
        PnSP.put("mainClassName", WXEntryActivity.class.getName());
        PnApplication.repay = true;
        // Setting up this activity counts as the main screen returning, so repay is cleared and
        // the payment screen starts again.
        Robolectric.buildActivity(WXEntryActivity.class).setup();
        assertFalse(PnApplication.repay);
        assertNotNull(started(PnMainActivity.TYPE_PAYMENT));
    }

    @Test
    public void antiAddictionPagesPauseTheTick() {
        open(launch());
        PnSP.put("aastatus", "limited");
        idleFor(TICK);
        JsApi check = (JsApi) shadowOf(loaded("antiaddiction.html").get(0)).getJavascriptInterface("PnSDKNative");
        PnMainActivity first = openFrom(check, "https://h/aa?disable_fcm_dialog=1");
        assertEquals(1, PnApplication.disableFcmDialogNum);
        PnMainActivity second = openFrom(check, "https://h/aa?disable_fcm_dialog=2");
        // Reopening with the value 2 leaves the counter at 2.
        openFrom(check, "https://h/aa?disable_fcm_dialog=2");
        assertEquals(2, PnApplication.disableFcmDialogNum);
        // While the counter is above 0 the tick adds no anti-addiction page; only after both
        // closes bring it to 0 does the next tick load a second one.
        idleFor(TICK);
        assertEquals(1, loaded("antiaddiction.html").size());
        close(second);
        assertEquals(1, PnApplication.disableFcmDialogNum);
        idleFor(TICK);
        assertEquals(1, loaded("antiaddiction.html").size());
        close(first);
        assertEquals(0, PnApplication.disableFcmDialogNum);
        idleFor(TICK);
        assertEquals(2, loaded("antiaddiction.html").size());
    }

    /**
     * Calls the bridge's open method with target 302, opens the TYPE_OPEN_URL screen that it
     * started and checks that the screen shows the url.
     */
    private static PnMainActivity openFrom(JsApi bridge, String url) {
        bridge.Method("{\"method\":\"open\",\"target\":\"302\",\"url\":\"" + url + "\"}");
        PnMainActivity page = open(started(PnMainActivity.TYPE_OPEN_URL));
        assertEquals(url, url(page));
        return page;
    }

    /**
     * Closes a page through its closeBtn; the page must then be finishing.
     */
    private static void close(PnMainActivity page) {
        ((Button) page.findViewById(R.id.closeBtn)).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void exitPaths() {
        PnSP.put("jwt", "h.p.s");
        PnSP.put("privateEXITFlag", true);
        ActivityController<PnMainActivity> flagged = Robolectric.buildActivity(PnMainActivity.class, launch()).setup();
        // exits gathers the exit codes reported during the step; with privateEXITFlag set,
        // destroying the main screen exits with 0 and leaves the user signed out.
        assertEquals(List.of(0), exits(() -> flagged.pause().stop().destroy()));
        assertFalse(Api.isSigned());
        // the main page hides the close button: exit only in the anti-addiction status "restricted"
        PnSP.put("privateEXITFlag", false);
        PnSP.put("aastatus", "limited");
        ActivityController<PnMainActivity> limited = Robolectric.buildActivity(PnMainActivity.class, launch()).setup();
        assertEquals(List.of(), exits(() -> limited.pause().stop().destroy()));
        PnSP.put("aastatus", "restricted");
        ActivityController<PnMainActivity> restricted = Robolectric.buildActivity(PnMainActivity.class, launch()).setup();
        assertEquals(List.of(0), exits(() -> restricted.pause().stop().destroy()));
        // A screen opened as TYPE_OPEN_URL reports no exit on destroy, even though the status
        // restricted is still stored.
        ActivityController<PnMainActivity> web = Robolectric.buildActivity(PnMainActivity.class,
                screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p")).setup();
        assertEquals(List.of(), exits(() -> web.pause().stop().destroy()));
    }
}
