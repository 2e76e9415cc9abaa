/*
 * Drives PnMainActivity through Robolectric, one test per screen type, deep link or page
 * behaviour, and checks the loaded page URL, page data, buttons, dialogs, broadcasts and started
 * intents. Most tests build an intent with ScreenKit helpers and open it, then read the top
 * fragment's PnWebView. Tests that call the page's JavaScript bridge feed JSON strings to
 * JsApi.Method and read answers back from the last evaluated script. Permission tests share the
 * listener counters, and several tests change static state such as PnApplication.configJSONObject,
 * PnSP entries, AliMobileLoginHelper.instance and TapDB fields.
 */
package com.pn.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;
import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.pn.sdk.ScreenKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SDK screen (PnMainActivity and its pages). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenKit.Web.class)
public class MainScreenTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * Counts listener callbacks: index 0 counts onSuccess and index 1 counts onFailed. After a
     * grant and then a denial in permissionPage it reads {1, 1}; after a refusal without asking in
     * permissionCodesUpToDeniedForGood it reads {0, 1}.
     */
    private final int[] answers = new int[2];
    private final IRequestPermissionsListener listener = new IRequestPermissionsListener() {
        public void onSuccess() {
            answers[0]++;
        }

        public void onFailed() {
            answers[1]++;
        }
    };

    @Before
    public void setUp() {
        // Each test starts from ScreenKit's reset, because the tests below change static config,
        // stored preferences and helper singletons that would otherwise carry over.
        reset();
        // a phone creates the manifest's providers at start (the Facebook SDK starts in one); Robolectric on first use
        app().getContentResolver().acquireContentProviderClient(app().getPackageName() + ".FacebookInitProvider").close();
    }

    @Test
    public void mainPage() throws Exception {
        PnMainActivity main = open(launch());
        assertEquals(PAGES + "main.html", url(main));
        assertTrue(top(main).isHiddenClose());
        assertEquals(View.GONE, main.findViewById(R.id.btnLayout).getVisibility());
        // The launch also starts a separate permission screen for phone state and storage, marked
        // with the extra "sdk".
        Intent ask = started(PnMainActivity.TYPE_PERMISSION);
        assertEquals("sdk", ask.getStringExtra("extra"));
        assertArrayEquals(new String[]{PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.getStringArrayExtra("permissions"));
        // Once a facebook_appid is configured, a second launch starts no permission screen, so
        // that request depends on the key being absent.
        PnApplication.configJSONObject.put("facebook_appid", "1234");
        open(launch());
        assertNull(started(PnMainActivity.TYPE_PERMISSION));
    }

    @Test
    public void paymentPage() {
        // The result extra is sent empty; only the extra JSON is expected back, unchanged, as the
        // page data.
        PnMainActivity pay = open(screen(PnMainActivity.TYPE_PAYMENT, "result", "", "extra", "{\"productid\":\"p1\"}"));
        assertEquals(PAGES + "payment.html", url(pay));
        assertEquals("{\"productid\":\"p1\"}", top(pay).getPnWebview().getPageData());
    }

    @Test
    public void userCenterAndBugReport() {
        PnMainActivity user = open(screen(PnMainActivity.TYPE_USERCENTER, "extra", "u"));
        assertEquals(PAGES + "usercenter.html", url(user));
        assertEquals("u", top(user).getPnWebview().getPageData());
        assertEquals(PAGES + "bugreport.html", url(open(screen(PnMainActivity.TYPE_BUGREPORT))));
    }

    @Test
    public void customerService() {
        PnMainActivity service = open(screen(PnMainActivity.TYPE_OPEN_SERVICE, "extra", "{\"q\":1}"));
        assertEquals(PAGES + "service.html", url(service));
        assertEquals("{\"q\":1}", top(service).getPnWebview().getPageData());
    }

    @Test
    public void storeAndAppReview() {
        assertEquals(PAGES + "storereview.html", url(open(screen(PnMainActivity.TYPE_STOREREVIEW))));
        assertEquals(PAGES + "appreview.html", url(open(screen(PnMainActivity.TYPE_APP_REVIEW))));
    }

    @Test
    public void requestLoginPage() throws Exception {
        // Clearing the singleton first lets the test tell whether opening the login page created
        // it.
        ReflectionHelpers.setStaticField(AliMobileLoginHelper.class, "instance", null);
        PnMainActivity login = open(screen(PnMainActivity.TYPE_REQUEST_LOGIN, "provider", "qq", "openid", "o1", "extra", "bind"));
        assertEquals(PAGES + "requestlogin.html", url(login));
        // The provider and openid extras arrive at the page merged into one JSON object of page
        // data.
        JSONObject data = new JSONObject(top(login).getPnWebview().getPageData());
        assertEquals("qq", data.getString("provider"));
        assertEquals("o1", data.getString("openid"));
        assertNotNull(ReflectionHelpers.getStaticField(AliMobileLoginHelper.class, "instance"));
        // one-tap phone login only when atauth is a provider
        ReflectionHelpers.setStaticField(AliMobileLoginHelper.class, "instance", null);
        // providers is read as a JSON array string; leaving atauth out of it is the case under
        // test.
        PnApplication.configJSONObject.put("providers", "[\"qq\"]");
        open(screen(PnMainActivity.TYPE_REQUEST_LOGIN, "provider", "qq", "openid", "o2"));
        assertNull(ReflectionHelpers.getStaticField(AliMobileLoginHelper.class, "instance"));
    }

    @Test
    public void smsLoginOnResume() {
        // The SMS login arrives as a new intent on an already running main screen.
        ActivityController<PnMainActivity> c = Robolectric.buildActivity(PnMainActivity.class, launch()).setup();
        // With extra "bind" the SMS page is added over the main page, so two fragments are
        // present.
        c.pause().newIntent(screen(PnMainActivity.TYPE_REQUEST_SMS_LOGIN, "extra", "bind")).resume();
        assertEquals(2, c.get().getSupportFragmentManager().getFragments().size());
        assertEquals(PAGES + "smslogin.html", url(c.get()));
        // A plain pause and resume must not add the page again, so the count stays at two.
        c.pause().resume();
        assertEquals(2, c.get().getSupportFragmentManager().getFragments().size());
        // With a JSON extra carrying a phone, the expected result is a single fragment that still
        // shows smslogin.html.
        c.pause().newIntent(screen(PnMainActivity.TYPE_REQUEST_SMS_LOGIN, "extra", "{\"phone\":\"1\"}")).resume();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        assertEquals(PAGES + "smslogin.html", url(c.get()));
    }

    @Test
    public void permissionPage() {
        // The request comes from an ordinary Activity, the way a game would call PnSDK.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PnSDK.requestPermissions(game, listener, false, CAMERA, PHONE);
        PnMainActivity page = open(started(PnMainActivity.TYPE_PERMISSION));
        assertTrue(top(page) instanceof PnPermissionFragment);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // 50001 is the request code the permission page uses for the system dialog; results are
        // fed back under that same code.
        assertEquals(50001, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA, PHONE}, asked.requestedPermissions);
        // Grant results of 0 are PERMISSION_GRANTED, so onSuccess runs once and the permission
        // page finishes itself.
        page.onRequestPermissionsResult(50001, new String[]{CAMERA, PHONE}, new int[]{0, 0});
        assertArrayEquals(new int[]{1, 0}, answers);
        assertTrue(page.isFinishing());
        // denied, the system may ask again
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        PnSDK.requestPermissions(game, listener, false, PHONE);
        page = open(started(PnMainActivity.TYPE_PERMISSION));
        // A result of -1 is PERMISSION_DENIED. With the rationale flag true, this counts as an
        // ordinary failure and onFailed runs once.
        page.onRequestPermissionsResult(50001, new String[]{PHONE}, new int[]{-1});
        assertArrayEquals(new int[]{1, 1}, answers);
    }

    @Test
    public void permissionCodesUpToDeniedForGood() {
        PnMainActivity page = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p"));
        JsApi bridge = bridge(top(page));
        // Before any request, CHECK answers -1 for a permission that is not granted.
        assertEquals("-1", permission(page, bridge, "CHECK"));
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        permission(page, bridge, "PERMIT");
        page.onRequestPermissionsResult(50001, new String[]{CAMERA}, new int[]{-1});
        // A denial while the rationale flag is still true resolves the PERMIT promise with -1, not
        // 100.
        assertEquals("-1", promise(page));
        // "don't ask again": the system stops asking, the SDK answers 100
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        permission(page, bridge, "PERMIT");
        page.onRequestPermissionsResult(50001, new String[]{CAMERA}, new int[]{-1});
        // A denial with the rationale flag false resolves 100, and the later CHECK also answers
        // 100, so the permanent denial is remembered.
        assertEquals("100", promise(page));
        assertEquals("100", permission(page, bridge, "CHECK"));
        // With the third argument false, a permanently denied permission fails at once: onFailed
        // runs and no permission screen starts. With true, the screen is started anyway.
        PnSDK.requestPermissions(page, listener, false, CAMERA);
        assertArrayEquals(new int[]{0, 1}, answers);
        assertNull(started(PnMainActivity.TYPE_PERMISSION));
        PnSDK.requestPermissions(page, listener, true, CAMERA);
        assertNotNull(started(PnMainActivity.TYPE_PERMISSION));
        // After the grant, CHECK answers 0 despite the earlier 100.
        shadowOf(app()).grantPermissions(CAMERA);
        assertEquals("0", permission(page, bridge, "CHECK"));
    }

    /**
     * Sends a permission call with promise id p for the camera permission through the bridge and
     * returns the value the page's promise resolved with.
     */
    private static String permission(Activity page, JsApi bridge, String action) {
        bridge.Method("{\"method\":\"permission\",\"promiseId\":\"p\",\"action\":\"" + action + "\",\"permission\":\"" + CAMERA + "\"}");
        return promise(page);
    }

    /** The result of the page's last resolved promise. */
    private static String promise(Activity page) {
        String js = shadowOf(top(page).getPnWebview()).getLastEvaluatedJavascript();
        // Keeps only the value after the last "result" key. For "result":"100"} it yields 100, and
        // for "result":-1} it yields -1, because a quote, comma or brace ends the value. A script
        // with no result key comes back unchanged.
        return js == null ? null : js.replaceAll(".*\"result\":\"?([^\",}]*).*", "$1");
    }

    @Test
    public void openUrlPage() {
        // The URL is loaded exactly as given, query included, and the close button stays available
        // on an outside page.
        PnMainActivity web = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p?x=1"));
        assertEquals("https://h/p?x=1", url(web));
        assertFalse(top(web).isHiddenClose());
    }

    @Test
    public void deepLinks() {
        PnMainActivity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://web")));
        assertEquals(launch().getComponent(), shadowOf(app()).getNextStartedActivity().getComponent());
        assertNull(top(link));
        // A purchaseIntent link broadcasts a payment request carrying the productIdentifier as
        // productid, then closes the link screen.
        link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://pay?action=purchaseIntent&productIdentifier=p9")));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Earlier broadcasts stay in the shadow's list, so only the newest one is checked.
        Intent pay = sent.get(sent.size() - 1);
        assertEquals("PnSDKRequestPaymentNotification", pay.getAction());
        assertEquals("p9", pay.getStringExtra("productid"));
        assertTrue(link.isFinishing());
    }

    @Test
    public void deepLinkAuthorizeNeedsSignIn() {
        // The target URL is encoded so that its own query travels as the single url parameter.
        Intent authorize = new Intent(Intent.ACTION_VIEW,
                Uri.parse("pnsdk://x?action=authorizeIntent&url=" + Uri.encode("https://pnsdk-demo.example.com/auth?a=1")));
        open(authorize);
        // Without a jwt stored in PnSP, the link only toasts ERROR_NOT_LOGIN and opens nothing.
        assertEquals("ERROR_NOT_LOGIN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        PnSP.put("jwt", "h.p.s");
        open(authorize);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The jwt is appended as one more query parameter, so a=1 becomes a=1&jwt=h.p.s.
        assertEquals("https://pnsdk-demo.example.com/auth?a=1&jwt=h.p.s", browser.getDataString());
        // the jwt goes to config's authorize_host only
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://x?action=authorizeIntent&url=" + Uri.encode("https://h/auth?a=1"))));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void backAndClose() {
        PnMainActivity main = open(launch());
        // On the main page, back asks for confirmation instead of leaving.
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Confirming the prompt and running queued work must produce exactly one exit, with code
        // 0.
        assertEquals(List.of(0), exits(() -> {
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(0);
        }));
        // web history first, then the close button and the last page
        PnMainActivity web = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/1"));
        WebView view = top(web).getPnWebview();
        JsApi bridge = bridge(top(web));
        // Target 301 navigates inside the same web view, building the history h/1, h/2, h/3, so
        // back calls goBack once instead of leaving.
        load(bridge, "301", "https://h/2");
        load(bridge, "301", "https://h/3");
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // Target 302 opens the URL as a new page on top, giving two fragments, and the close
        // button pops it back to one.
        load(bridge, "302", "https://h/5");
        assertEquals(2, web.getSupportFragmentManager().getFragments().size());
        web.findViewById(R.id.closeBtn).performClick();
        assertEquals(1, web.getSupportFragmentManager().getFragments().size());
        assertFalse(web.isFinishing());
        // With one page left and nothing more to undo, back finishes the activity.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // back before the page has committed a url
        PnMainActivity fresh = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/6"));
        // Clearing the shadow's originalUrl makes the view look as if it had committed no URL, and
        // back must then finish instead of navigating.
        ReflectionHelpers.setField(shadowOf(top(fresh).getPnWebview()), "originalUrl", null);
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void closeButtonFollowsUrl() {
        PnMainActivity web = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/1"));
        // Runs the page-load callbacks so the activity sets up its buttons for the current URL
        // before the navigations below.
        shadowOf(top(web).getPnWebview()).performSuccessfulPageLoadClientCallbacks();
        JsApi bridge = bridge(top(web));
        View bar = web.findViewById(R.id.btnLayout);
        View close = web.findViewById(R.id.closeBtn);
        load(bridge, "301", "https://h/2");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        // The query flag disable_close_btn=1 makes the close button INVISIBLE, so it keeps its
        // space, and marks the page as hiding close. Back then shows the exit prompt instead of
        // finishing.
        load(bridge, "301", "https://h/3?disable_close_btn=1");
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertTrue(top(web).isHiddenClose());
        web.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(web.isFinishing());
        // An SDK page URL hides the whole bar with GONE.
        load(bridge, "301", PAGES + "usercenter.html");
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Sends a bridge open call with the given target, then idles so the posted navigation is
     * handled before any assertion.
     */
    private static void load(JsApi bridge, String target, String url) {
        bridge.Method("{\"method\":\"open\",\"target\":\"" + target + "\",\"url\":\"" + url + "\"}");
        idleFor(10);
    }

    @Test
    public void pageErrorOpensErrorPage() throws Exception {
        PnMainActivity pay = open(screen(PnMainActivity.TYPE_PAYMENT, "extra", "{\"k\":\"v\"}"));
        PnWebView view = top(pay).getPnWebview();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onReceivedError(view, request("https://h/a.png", false), error());
        client.onReceivedError(view, request("file:///x", true), error());
        idleFor(100);
        assertEquals(PAGES + "payment.html", url(pay));
        // Only a main-frame failure on an https URL switches the page to error.html.
        client.onReceivedError(view, request("https://h/p", true), error());
        idleFor(100);
        assertEquals(PAGES + "error.html", url(pay));
        // The error page's data adds the failed URL as refer to the original page data, so k=v
        // from the payment extra is kept.
        JSONObject data = new JSONObject(view.getPageData());
        assertEquals("https://h/p", data.getString("refer"));
        assertEquals("v", data.getString("k"));
    }

    @Test
    public void linksAndFilesLeaveThePage() {
        PnMainActivity web = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p"));
        PnWebView view = top(web).getPnWebview();
        WebViewClient client = shadowOf(view).getWebViewClient();
        ComponentName other = new ComponentName("com.x.app", "com.x.app.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("xapp");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, filter);
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://open#Intent;scheme=xapp;package=com.x.app;end", true)));
        assertEquals("xapp://open", shadowOf(app()).getNextStartedActivity().getDataString());
        // Other non-web schemes are also handed to an outside activity, with the new-task flag
        // set.
        assertTrue(client.shouldOverrideUrlLoading(view, request("market://details?id=x", true)));
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=x", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Ordinary https links return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://h/q", true)));
        // a picked file goes back to the page
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        // The file chooser is launched for a result, and the picked content URI reaches the page's
        // callback as a one-element array.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1")}, picked[0]);
    }

    /**
     * The tests vary only the URL and whether it is the main frame; every other field is fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Every error test uses the same host-lookup failure.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    @Test
    public void passportBroadcastReportsSignIn() {
        // With no jwt stored, the passport broadcast must leave TapDB.user unset.
        TapDB.user = null;
        open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p"));
        app().sendBroadcast(new Intent("PnSDKPassportNotification"));
        idleFor(10);
        assertNull(TapDB.user);
        String claims = "{\"identifier\":\"id7\",\"uid\":\"u7\"}";
        // The middle part of the jwt is URL-safe base64 of the claims without padding. The
        // expected result is identifier as the TapDB user and uid as its name.
        PnSP.put("jwt", "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s");
        app().sendBroadcast(new Intent("PnSDKPassportNotification"));
        idleFor(10);
        assertEquals("id7", TapDB.user);
        assertEquals("u7", TapDB.name);
    }

    @Test
    public void activityResultsReachSignIn() {
        PnMainActivity page = open(screen(PnMainActivity.TYPE_OPEN_URL, "openUrl", "https://h/p"));
        List<String> results = new ArrayList<>();
        ILoginListener login = (success, openid, token, alert) -> results.add(success + " " + openid + " " + token);
        // QQ must look installed for signIn to launch it for a result.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app().getPackageManager()).installPackage(qq);
        Api.getInstance().signIn(page, "qq", "", login);
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        // The qq flow starts with request code 11101 and the google flow with 9001. Results
        // returned to the page under those codes reach the login listener.
        assertEquals(11101, asked.requestCode);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"ret\":0,\"openid\":\"o1\",\"access_token\":\"t1\"}"));
        assertEquals("true o1 t1", results.get(0));
        Api.getInstance().signIn(page, "google", "", login);
        asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(9001, asked.requestCode);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        // An OK result with no account data fails with empty openid and token, which print as two
        // trailing spaces.
        assertEquals("false  ", results.get(1));
        Api.getInstance().signIn(page, "facebook", "", login);
        asked = shadowOf(page).getNextStartedActivityForResult();
        // A cancelled facebook result also reports failure with empty values.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false  ", results.get(2));
    }
}
