/*
 * Shared helpers for Robolectric tests of the SDK's main screen. A WebView shadow records each
 * loadUrl with its view in a static list and pushes it into the shadow's history, so loaded() can
 * find views later and back/forward checks see real entries. The other helpers reset PnApplication
 * statics, build launch or typed Intents, start PnMainActivity and idle the main looper, reach the
 * top fragment and its JsApi bridge, trap System.exit, and parse the argument of a resolvePromise
 * script.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's statics reset, the screen started by Intent, an exit trap, a page's promise answer. */
public class ScreenKit {
    /**
     * Every page URL that loaded() matches is this base followed by the page name, e.g. PAGES +
     * "main.html".
     */
    static final String PAGES = JsApi.HTML_BASE_PATH;

    /** WebView as Robolectric's, plus: every loadUrl is kept and becomes a history entry, canGoBackOrForward answers from it. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Shared by every shadowed WebView in the process; each entry is {view, url} so loaded()
         * can filter on both. Nothing here removes entries, so lookups also see loads from earlier
         * screens.
         */
        static final List<Object[]> LOADS = new ArrayList<>();
        @RealObject WebView real;

        /**
         * Recording comes before the Robolectric base call and the history push after it, so the
         * shadow's last-loaded URL and its back/forward list both reflect this call.
         */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            LOADS.add(new Object[]{real, url});
            super.loadUrl(url, headers);
            pushEntryToHistory(url);
        }

        /**
         * Answers from the history built by loadUrl: with current index 1 in a two-entry list,
         * steps -1 gives 0 (true), and steps +1 gives 2, which is not below the size (false).
         */
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList list = copyBackForwardList();
            int i = list.getCurrentIndex() + steps;
            return i >= 0 && i < list.getSize();
        }
    }

    /** Web views of the running app (not of a page) that loaded this page. */
    static List<WebView> loaded(String page) {
        // Keeps only views whose context is the Application itself, so a view built with an
        // activity context never matches; the URL must equal PAGES + page exactly, query string
        // included.
        List<WebView> views = new ArrayList<>();
        for (Object[] load : Web.LOADS) {
            WebView view = (WebView) load[0];
            if (view.getContext() == RuntimeEnvironment.getApplication() && (PAGES + page).equals(load[1])) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Puts the PnApplication statics back to launch values so one test's screen count, flags and
     * list don't leak into the next; activityCount is reached by reflection, and addictionList is
     * cleared in place rather than replaced.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(PnApplication.class, "activityCount", 0);
        PnApplication.isForground = false;
        PnApplication.repay = false;
        PnApplication.disableFcmDialogNum = 0;
        ReflectionHelpers.<List<?>>getStaticField(PnApplication.class, "addictionList").clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent launch() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Extras come as key/value pairs: screen("x", "a", "1", "b", "2") puts a=1 and b=2; an odd
     * count makes the last key read past the array end and throw.
     */
    static Intent screen(String type, String... extras) {
        Intent intent = new Intent(app(), PnMainActivity.class).putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    public static PnMainActivity open(Intent intent) {
        // setup() drives the activity through create, start and resume; idling afterwards runs
        // what those steps posted to the main looper before the caller inspects the screen.
        PnMainActivity activity = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static BaseFragment top(Activity activity) {
        // A fragment of another type in R.id.frameLayout throws ClassCastException, and an empty
        // container gives null.
        return (BaseFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    static String url(Activity activity) {
        return shadowOf(top(activity).getPnWebview()).getLastLoadedUrl();
    }

    public static JsApi bridge(BaseFragment page) {
        // Returns the object the page's WebView registered under the JsApi.PNSDK_NATIVE name, the
        // one page scripts call.
        return (JsApi) shadowOf(page.getPnWebview()).getJavascriptInterface(JsApi.PNSDK_NATIVE);
    }

    /** The next started PnMainActivity of this type (others are skipped), null when none. */
    static Intent started(String type) {
        Intent intent;
        // Each polled Intent is removed from the queue, so starts of other types skipped here are
        // gone for later calls.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (type.equals(intent.getStringExtra("type"))) {
                return intent;
            }
        }
        return null;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock and runs every task due within it, e.g. idleFor(2000)
        // runs a task delayed 2000 ms but not one due at 2001 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the action with System.exit trapped; returns the status of each call. */
    @SuppressWarnings("removal")
    public static List<Integer> exits(Runnable action) {
        // The SecurityManager's checkExit records the status and throws, so the JVM keeps running;
        // checkPermission allows every other check, including the reset to null in finally.
        final List<Integer> statuses = new ArrayList<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                statuses.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A System.exit inside the action surfaces here as the SecurityException; it is
            // swallowed only when an exit was recorded, so unrelated runtime failures still fail
            // the test.
            action.run();
        } catch (RuntimeException e) {
            if (statuses.isEmpty()) {
                throw e;
            }
        } finally {
            // Removed in finally so a failing action doesn't leave exits trapped for later tests.
            System.setSecurityManager(null);
        }
        return statuses;
    }

    /** The answer in a page script PnSDK.resolvePromise({...}). */
    public static JSONObject resolved(String script) throws JSONException {
        // The prefix "PnSDK.resolvePromise(" is 21 characters, so substring(21, length - 1) leaves
        // the object text between the parentheses; on failure the assertion message shows the
        // whole script.
        assertTrue(script, script.startsWith("PnSDK.resolvePromise(") && script.endsWith(")"));
        return new JSONObject(script.substring(21, script.length() - 1));
    }
}
