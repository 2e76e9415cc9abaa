/*
 * Hosts the SDK's web-based screens in one activity. onCreate reads the intent's "type" extra and
 * shows the matching fragment in frameLayout through a fresh SingleFragmentManager. It treats a
 * "pnsdk" scheme deep link by launching the app or by turning its query into a payment broadcast
 * or a browser URL, and otherwise falls back to the login screen. onNewIntent stores a new intent
 * so onResume can act on permission and SMS-login requests, then blank the extra it consumed. The
 * back and close buttons, the back key and fragment view destruction each look at the fragment now
 * in the container to walk web history, remove fragments, redraw the close bar or finish.
 * Permission, third-party login and sign-in broadcast results are handed on to Api, the login
 * helpers and DataHelper.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sdk Main activity
 */
public class PnMainActivity extends BaseActivity{


    private final String TAG = "PnSDK PnMainActivity";

    /**
     * Values compared with the intent's "type" extra in onCreate and onResume using
     * TextUtils.equals, so only an exact, case-sensitive match picks a screen. TYPE_MAIN and
     * TYPE_WAIT have no branch in onCreate, so like any unknown value they reach the deep-link
     * check and then the default login screen.
     */
    public static final String TYPE_MAIN = "main";
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_BUGREPORT = "bugReport";
    public static final String TYPE_USERCENTER = "userCenter";
    public static final String TYPE_OPEN_SERVICE = "openService";
    public static final String TYPE_STOREREVIEW = "storereview";
    public static final String TYPE_APP_REVIEW = "appreview";
    public static final String TYPE_PERMISSION = "permisssion";
    public static final String TYPE_WAIT = "wait";
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";
    public static final String TYPE_REQUEST_SMS_LOGIN = "requestSmsLogin";
    public static final String TYPE_OPEN_URL = "openUrl";

    /**
     * onRequestPermissionsResult only forwards results that carry this request code to Api;
     * results with any other code go to super and nothing more.
     */
    public static final int PERMISSION_REQUEST_CODE = 50001;

    /**
     * Permissions the user denied while the system still offered a rationale. A later denial
     * without a rationale for one of these counts as "don't ask again". The list lives only as
     * long as this activity instance, unlike the record Api keeps through saveDeniedPermission.
     */
    private List<String> tempDeniedPermissionsList = new ArrayList<>();

    /**
     * The container given to every SingleFragmentManager; its id R.id.frameLayout is also the id
     * used with findFragmentById to find the current fragment.
     */
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    Button backBtn;
    Button closeBtn;

    /**
     * The one receiver currently registered. registerBroadcast swaps it for a new one and
     * onDestroy unregisters it, so resumes never stack registrations.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Asks the fragment now in the container to redraw its close-button area from its web view's
     * original URL. Nothing happens when the container is empty, the fragment is not a
     * BaseFragment, or it has no web view. It is called after the close button removes a fragment
     * and whenever a fragment's view is destroyed, so the bar follows whichever fragment is now on
     * top.
     */
    private void resetCloseBtnLayout() {
        PnLog.v(TAG, "resetCloseBtnLayout()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.frameLayout);
        if (currentFragment == null) {
            PnLog.d(TAG, "currentFragment is null , return");
            return;
        } else {
            PnLog.d(TAG, "当前fragment，currentFragment：" + currentFragment.toString());
            if (currentFragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) currentFragment;
                PnLog.d(TAG, "当前fragment，currentBaseFragment：" + baseFragment.toString());
                if (baseFragment.getPnWebview() != null) {
                    String originalUrl = baseFragment.getPnWebview().getOriginalUrl();
                    PnLog.d(TAG, "当前fragment，originalUrl：" + originalUrl);
                    baseFragment.showCloseBtnLayout(originalUrl);
                } else {
                    PnLog.d(TAG, "baseFragment.getPnWebview() is null");
                }

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply frameLayout, btnLayout, backBtn and closeBtn. findViewById
        // returns null for a missing button, which the checks below allow for.
        setContentView(R.layout.pn_activity_main);

        frameLayout = findViewById(R.id.frameLayout);
        btnLayout = findViewById(R.id.btnLayout);

        backBtn = findViewById(R.id.backBtn);
        closeBtn = findViewById(R.id.closeBtn);

        if (backBtn != null) {
            // The on-screen back button goes through onBackPressed, so it follows the same chain
            // as the system back key: the back handler helper first, then onBackEvent, then the
            // default.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG, "点击返回按钮");
                    onBackPressed();
                }
            });
        }

        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored unless the button is VISIBLE, so a hidden close bar
                    // cannot close anything.
                    if (v.getVisibility() != View.VISIBLE) {
                        PnLog.d(TAG, "closeBtn not visible");
                    } else {
                        if (v.getVisibility() != View.VISIBLE) {
                            PnLog.d(TAG, "closeBtn not visible");
                        } else {
                            // similar to destroy fragment
                            JsUtils.executeMain(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentManager fm = getSupportFragmentManager();
                                    Fragment curFragment = fm.findFragmentById(R.id.frameLayout);
                                    if (curFragment == null) {
                                        PnLog.e(TAG, "curFragment is null , return!");
                                        return;
                                    } else if (curFragment instanceof BaseFragment) {
                                        BaseFragment baseFragment = (BaseFragment) curFragment;
                                        PnLog.v(TAG, "closeBtn , close start...");
                                        // Each BaseFragment holds the SingleFragmentManager that
                                        // showed it, and removing through that manager keeps its
                                        // fragment count in step. If the manager is null, nothing
                                        // is removed and only the end log is written.
                                        SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                        if (singleFragmentManager != null) {
                                            PnLog.d(TAG, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                                            singleFragmentManager.removeFragment(baseFragment);
                                            PnLog.d(TAG, "closeBtn , after, fragments num:" + singleFragmentManager.getFragmentNum());
                                            // Once the last fragment is gone, the manager finishes
                                            // the activity; otherwise the close bar is redrawn for
                                            // the fragment now showing. For example, closing the
                                            // top one of two fragments leaves a count of 1 and
                                            // redraws the first one's bar.
                                            if (singleFragmentManager.getFragmentNum() == 0) {
                                                PnLog.v(TAG, "closeBtn , close 关闭页面");
                                                singleFragmentManager.finishActivity();
                                            } else {
                                                resetCloseBtnLayout();
                                            }
                                        }
                                        PnLog.d(TAG, "closeBtn , close end.");
                                    } else {
                                        PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                                        return;
                                    }
                                }
                            });
                        }

                    }
                }
            });
        }

        // Each recognised type shows one screen and returns early. The early return also skips
        // registering the fragment lifecycle callbacks at the end of onCreate, so only the default
        // login path gets them.
        Intent intent = getIntent();
        if (intent != null) {
            final String type = intent.getStringExtra("type");
            PnLog.v(TAG, "页面打开：" + type);

            if (TextUtils.equals(type, TYPE_PAYMENT)) {
                initPaymentFragment();//支付
                return;
            }

            // User center and bug report share one screen, built from the bundle getNavigateParams
            // derives from the intent.
            if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {
                initNavigateFragment();//意见反馈
                return;
            }

            if (TextUtils.equals(type, TYPE_OPEN_SERVICE)) {
                initServiceFragment();//客服
                return;
            }


            if (TextUtils.equals(type, TYPE_STOREREVIEW)) {
                initStorereviewFragment();//评论
                return;
            }

            if (TextUtils.equals(type, TYPE_APP_REVIEW)) {
                initAppReviewFragment();//评论
                return;
            }

            //主动请求 login
            if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)) {
                requestLoginFragment();
                return;
            }

            // Nothing is shown here for SMS login or permission. onResume runs after onCreate,
            // reads the same intent and shows those fragments; the permission one appears only
            // when extra is "sdk".
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                //此部分，在Activity.onResume进行
                return;
            }

            //权限授权
            if (TextUtils.equals(type, TYPE_PERMISSION)) {
                return;
            }

            //主动拉起外部h5地址
            if (TextUtils.equals(type, TYPE_OPEN_URL)) {
                openUrlFragment();
                return;
            }

            // The raw data string is only logged; routing uses the parsed Uri below.
            String dataString = intent.getDataString();
            PnLog.d(TAG, "--dataString--: " + dataString);
            //scheme方式
            Uri uri = intent.getData();
            if (null != uri) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                PnLog.d(TAG, "--scheme--: " + scheme);
                PnLog.d(TAG, "--host--: " + host);
                if (scheme != null && scheme.contains("pnsdk")) {
                    PnLog.d(TAG, "start launchIntent by deeplink!");
                    if (onlyOpenApp(uri.toString())) {
                        PackageManager pm = this.getPackageManager();
                        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                        startActivity(launchIntent);
                        finish();
                    } else {
                        parseAction(uri.toString());
                        finish();
                    }
                    return;
                }
            }

        }


        //run default
        initLoginFragment();//登录

        // Reached by a null intent, an unknown type, or data that is not a pnsdk link, after the
        // login screen is shown. The callbacks are registered recursively (true), so fragments
        // nested in child fragment managers report too. Every stage is only logged except view
        // destruction, which redraws the close bar.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull Context context) {
                super.onFragmentPreAttached(fm, f, context);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentPreAttached " + f.toString());
            }

            @Override
            public void onFragmentAttached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull Context context) {
                super.onFragmentAttached(fm, f, context);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentAttached " + f.toString());
            }

            @Override
            public void onFragmentCreated(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentCreated " + f.toString());
            }

            @Override
            public void onFragmentViewCreated(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f, @NonNull @NotNull View v, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentViewCreated " + f.toString());
            }

            @Override
            public void onFragmentStarted(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentStarted(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentStarted " + f.toString());
            }

            @Override
            public void onFragmentResumed(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentResumed(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentResumed " + f.toString());

            }

            @Override
            public void onFragmentPaused(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentPaused(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentPaused " + f.toString());

            }

            @Override
            public void onFragmentStopped(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentStopped(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentStopped " + f.toString());

            }

            @Override
            public void onFragmentViewDestroyed(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentViewDestroyed " + f.toString());

                // A destroyed view can leave a different fragment in the container, so the close
                // bar is recomputed from the fragment found now, not from f.
                resetCloseBtnLayout();

            }

            @Override
            public void onFragmentDestroyed(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentDestroyed(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentDestroyed " + f.toString());
            }

            @Override
            public void onFragmentDetached(@NonNull @NotNull FragmentManager fm, @NonNull @NotNull Fragment f) {
                super.onFragmentDetached(fm, f);
                PnLog.d(TAG, "FragmentLifecycleCallbacks,onFragmentDetached " + f.toString());
            }
        }, true);
    }

    private void scheme() {
    }

    /**
     * 若只有pnsdk://web，则直接开启应用
     *
     * @param uriStr
     */
    private boolean onlyOpenApp(String uriStr) {
        PnLog.v(TAG, "**--onlyOpenApp()--**");
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "onlyOpenApp,uriStr is empty,return true");
            return true;
        } else if (uriStr.contains("action") || uriStr.contains("productIdentifier") || uriStr.contains("authorizeIntent")) {
            PnLog.d(TAG, "onlyOpenApp,uriStr contains action or productIdentifier or authorizeIntent,return false");
            return false;
        } else {
            PnLog.d(TAG, "onlyOpenApp is true!");
        }

        return true;
    }

    /**
     * Applies the same keyword gate as onlyOpenApp, then acts on the "action" query parameter.
     * Only "purchaseIntent" and "authorizeIntent" do anything; any other value, or a keyword found
     * with no action parameter, ends without effect.
     */
    private void parseAction(String uriStr) {
        PnLog.v(TAG, "**--parseAction()--**");
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "parseAction,uriStr is empty,return");
            return;
        } else if (uriStr.contains("action") || uriStr.contains("productIdentifier") || uriStr.contains("authorizeIntent")) {
            //do nothing
        } else {
            PnLog.d(TAG, "parseAction,uriStr not contains action or productIdentifier or authorizeIntent,return");
            return;
        }
        //解析，调用原生方法
        Uri uri = Uri.parse(uriStr);
        String action = uri.getQueryParameter("action");
        PnLog.d(TAG, "parseAction: action= " + action);
        if (TextUtils.equals(action, "purchaseIntent")) {
            String productid = uri.getQueryParameter("productIdentifier");

            // The product id is taken straight from the query and is null when productIdentifier
            // is absent. It is sent in an app-wide broadcast through the application context, so
            // this activity can finish right after.
            PnLog.v(TAG, "sendBroadcast ACTION_REQUEST_PAYMENT. productid: " + productid);
            Intent intent = new Intent("PnSDKRequestPaymentNotification");
            intent.putExtra("productid", productid);
            PnApplication.mPnApplication.sendBroadcast(intent);
        } else if (TextUtils.equals(action, "authorizeIntent")) {
            String url = uri.getQueryParameter("url");
            PnLog.d(TAG, "authorizeIntent,url: " + url);
            // the jwt goes only to the host that config.json names as authorize_host
            if (url == null || !TextUtils.equals(Uri.parse(url).getHost(), PnConfigParameterUtil.getConfig("authorize_host"))) {
                PnLog.w(TAG, "authorizeIntent, url is not on authorize_host, return");
                return;
            }
            // The JWT is appended only for a signed-in user; otherwise a translated not-logged-in
            // message is shown and nothing opens.
            boolean signed = Api.isSigned();
            if (signed) {
                String jwt = (String) PnSP.get("jwt", "");
                StringBuffer stringBuffer = new StringBuffer(url);
                stringBuffer.append("&");
                stringBuffer.append("jwt=");
                stringBuffer.append(jwt);
                PnLog.d(TAG, "authorizeIntent append jwt, url: " + url);

                PnUtils.startUrlByBrowser(this, stringBuffer.toString(), false);
            } else {
                PnLog.w(TAG, "未登录，给出提示");
                PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            }
        }
    }

    /**
     * 接收从其他地方传递回来的数据，只接收不处理。
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Fragments are not changed here. Types other than permission and SMS login that arrive
        // this way are only logged, because onResume acts on just those two.
        super.onNewIntent(intent);
        if (intent != null) {
            String result = intent.getStringExtra("type");
            String extra = intent.getStringExtra("extra");
            PnLog.e(TAG, "onNewIntent result: " + result + " extra: " + extra);
            //重新设置intent数据，onResume在onNewIntent之后执行，会读取这里的数据。
            setIntent(intent);
        }

    }

    /**
     * 此方法在onNewIntent方法之后进行
     */
    @Override
    protected void onResume() {
        // A new receiver is registered on every resume, and registerBroadcast unregisters the
        // previous one first. On the passport notification it reports sign-in to DataHelper, but
        // only when PnSDK returns account info.
        super.onResume();

        registerBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "PnSDKPassportNotification")) {
                    Map<String, Object> accountInfoMap = PnSDK.getAccountInfo();
                    if (accountInfoMap != null) {
                        DataHelper.didSignIn(PnMainActivity.this);
                        return;
                    }
                }

                if (TextUtils.equals(intent.getAction(), Intent.ACTION_AUTO_REVOKE_PERMISSIONS)) {
                    PnLog.d(TAG, "权限被撤销了");
                }
            }
        });

        Intent intent = getIntent();

        if (intent != null) {
            final String type = intent.getStringExtra("type");

            if (TextUtils.equals(type, TYPE_PERMISSION)) {
                String extra = intent.getStringExtra("extra");
                if (TextUtils.equals("sdk", extra)) {
                    //重新设置
                    requestPermissionFragment();
                    // Clearing extra stops later resumes from showing the permission fragment
                    // again; leaving for the system permission dialog and coming back also
                    // triggers onResume. The type stays unchanged, but without "sdk" nothing
                    // happens.
                    intent.putExtra("extra", "");
                }
            }
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {
                requestSmsLoginFragment();
                // Blanking the type makes this a one-shot action, so the SMS-login screen is not
                // rebuilt on each later resume.
                intent.putExtra("type", "");
            }

        }
    }

    /**
     * The old receiver is unregistered before the new one is stored, and the first call has
     * nothing to unregister. The filter registers only the passport action.
     */
    private void registerBroadcast(BroadcastReceiver broadcastReceiver) {
        PnLog.d(TAG, "registerBroadcast.");
        // onResume 会多次调用，先注销上一次注册的广播
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = broadcastReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    // MARK：处理登录 Fragment 相关回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result is passed to the Google and Facebook helpers, and to Tencent only when
        // PnHelper.hasTencent() is true. The activity itself does not filter by requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        if (PnHelper.hasTencent()) {
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestPermission,接收授权结果，对结果进行操作处理。
     *
     * @param requestCode  请求执行此操作的requestCode
     * @param permissions  需要授权的权限
     * @param grantResults 0：授权；-1：拒绝
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission and its first result are examined; any further permissions in
        // the same request are not forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PnLog.v(TAG, "onRequestPermissionsResult");

        // 授权被中断时 permissions 与 grantResults 为空
        if (requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0 && grantResults.length > 0) {
            // Below API M, no rationale check is possible, so a denial is forwarded unchanged with
            // grantResults[0].
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean showRequestPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A true rationale means the user denied the permission but can still be asked
                    // again.
                    showRequestPermission = shouldShowRequestPermissionRationale(permissions[0]);
                    // 未被禁止授权且未被选择禁止再次弹窗
                    if (showRequestPermission) {
                        PnLog.d(TAG, "请求权限被拒绝");
                        tempDeniedPermissionsList.add(permissions[0]);
                    }
                    // A denial with no rationale counts as permanent when this activity has
                    // already seen a rationale denial for the permission or Api has it recorded.
                    // In that case code 100 is forwarded instead of the denial value. Example: a
                    // first denial with a rationale is listed, saved and forwarded as -1; the next
                    // denial with "don't ask again" finds it in the list and sends 100.
                    boolean containsPermission = Api.getInstance().isDeniedPermission(permissions[0]);
                    if (!showRequestPermission && (tempDeniedPermissionsList.contains(permissions[0]) || containsPermission)) {
                        PnLog.d(TAG, "已经禁止权限");
                        Api.getInstance().onRequestPermissionsResult(permissions[0], 100);
                        return;
                    } else {
                        Api.getInstance().saveDeniedPermission(permissions[0]);
                    }
                }

                PnLog.d(TAG, "是否禁止，是否允许显示系统授权UI " + showRequestPermission);
            }
            // Reached by grants, by denials on older APIs and by non-permanent denials, forwarding
            // the raw result value (0 for granted, -1 for denied).
            Api.getInstance().onRequestPermissionsResult(permissions[0], grantResults[0]);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver from the last resume so it does not outlive the activity.
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            PnLog.d(TAG, "unregisterReceiver mBroadcastReceiver");
            unregisterReceiver(mBroadcastReceiver);
        }
    }


    // MARK: 初始结合 Fragment 处理方案
    private void initPaymentFragment() {
        // Each init method builds a fresh SingleFragmentManager over the same container and
        // fragment manager. The payment bundle is derived from the launching intent's extras.
        Bundle bundle = PnFragmentParamsHelper.getPaymentParmas(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void initStorereviewFragment() {
        Bundle bundle = new Bundle();
        // The review page is a local HTML file under JsApi.HTML_BASE_PATH; nothing from the intent
        // is passed.
        bundle.putString("url", JsApi.HTML_BASE_PATH + "storereview.html");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void initAppReviewFragment() {
        PnLog.v(TAG, "initAppReviewFragment()");
        Bundle bundle = PnFragmentParamsHelper.getAppReviewParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void initNavigateFragment() {
        Bundle bundle = PnFragmentParamsHelper.getNavigateParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }

    private void initServiceFragment() {
        Bundle bundle = PnFragmentParamsHelper.getServiceParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }

    private void initLoginFragment() {
        // The default login bundle comes from getMainParams alone and does not read the intent, so
        // deep-link and unknown-type launches all get the same screen.
        Bundle bundle = PnFragmentParamsHelper.getMainParams();

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }

    private void requestLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestLoginParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }

    private void requestSmsLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestSmsLoginParams(getIntent());
        // Called from onResume before the type is blanked; the extra itself is left in place. With
        // extra "bind" the fragment goes through show; any other value, including null, uses
        // replaceFramment instead.
        String extra = getIntent().getStringExtra("extra");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        if (!TextUtils.equals(extra, "bind")) {
            // 非绑定状态替换 fragment
            singleFragmentManager.replaceFramment(BaseFragment.class, bundle);
        } else {
            singleFragmentManager.show(BaseFragment.class, bundle, false);
        }
    }

    private void requestPermissionFragment() {
        PnLog.v(TAG, "requestPermissionFragment()");
        Bundle bundle = PnFragmentParamsHelper.getRequestPermissionParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // The only screen built on PnPermissionFragment, and the only call that passes true as
        // show's third argument.
        singleFragmentManager.show(PnPermissionFragment.class, bundle, true);

    }

    private void openUrlFragment() {
        PnLog.v(TAG, "openUrlFragment");
        Bundle bundle = PnFragmentParamsHelper.getOpenUrlParams(getIntent());

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);

    }

    /**
     * Returns true when the back press was consumed, and only looks at the last fragment in
     * getFragments. A wait fragment, or one whose close is hidden, routes to PnUtils.isExitGame. A
     * web view that can move back two steps goes back one, so with history A, B, C at C it returns
     * to B. At B the check fails and it falls to the finish test.
     */
    private boolean onBackEvent() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            Fragment fragment = fragmentList.get(fragmentList.size() - 1);
            if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
                if (TextUtils.equals(fragment.getClass().getName(), PnWaitFragment.class.getName())) {
                    PnUtils.isExitGame(this);
                    return true;
                } else {
                    PnLog.d(TAG, "onKeyDown: currentFragmet: " + fragment.getClass().getName());
                    if (((BaseFragment) fragment).isHiddenClose()) {
                        PnUtils.isExitGame(this);
                        return true;
                    }

                    PnWebView pnWebView = ((BaseFragment) fragment).getPnWebview();
                    if (pnWebView != null && pnWebView.canGoBackOrForward(-2)) {
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                        pnWebView.goBack();
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                        return true;
                    } else {
                        PnLog.d(TAG, "pnWebView can not GoBack!");
                        // With one back-stack entry or one fragment the activity finishes. The
                        // method still returns false, so onBackPressed also runs the default back
                        // handling.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || fragmentList.size() == 1) {

                            PnLog.d(TAG, "pnWebView can not GoBack , last one fragment,finish!");
                            finish();

                        }
                    }
                }

            }
            // A fragment that is neither a BaseFragment nor visible finishes the activity through
            // its own getActivity().
            if (!(fragment instanceof BaseFragment) && !fragment.isVisible()) {
                fragment.getActivity().finish();
            }

        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // PnBackHandlerHelper gets the first chance and onBackEvent the second. The framework's
        // default back handling runs only when neither consumes the press.
        if (!PnBackHandlerHelper.handleBackPress(this)) {
            if (!onBackEvent()) {
                super.onBackPressed();
            }
        }
    }
}
