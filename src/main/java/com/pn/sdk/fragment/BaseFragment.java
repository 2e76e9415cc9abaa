/*
 * Hosts one web page inside a Fragment. onCreateView inflates the layout, reads the "openBilling"
 * and "type" arguments and registers the JS bridge; onViewCreated reads "url" and "result", passes
 * the data to the WebView, installs both clients and loads the page. Navigations go through
 * shouldOverrideUrlLoadingInner, which sends intent: links to apps and other non-http/https/file
 * schemes to an external browser. A main-frame network failure is replaced by a bundled error page
 * whose data carries a "refer" field. Close-button visibility lives in the host activity's decor
 * view and sets canBack, which onBackPressed checks along with isReceivedError and the current
 * URL.
 */
package com.pn.sdk.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.backHandler.IFragmentBackHandler;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can override the protected shouldOverrideUrlLoadingInner to change link routing. The
 * back-handler interface lets the host ask this page whether it consumes Back.
 */
public class BaseFragment extends Fragment implements IFragmentBackHandler {
    // 操作webview的管理者，重要！
    protected SingleFragmentManager singleFragmentManager;
    // 专用loadurl
    protected PnWebView pnWebview;
    /**
     * Root of the inflated layout, which onCreateView returns as the fragment's view.
     */
    protected View webviewLayoutView;
    protected final String LOG_HEAD = "setPageData: ";
    /**
     * Updated by setHiddenClose, which also changes the view. openErrorHtml resets it to false
     * without touching any view.
     */
    private boolean hiddenClose = false;
    /**
     * Only stored and read through setClose and isClose in this class.
     */
    private boolean isClose = false;
    /**
     * Request code used by openImageChooserActivity and matched in onActivityResult, so unrelated
     * results are ignored.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Pending file-chooser callback from the page. It is answered once in onActivityResultAboveL
     * and then cleared.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Set when the loaded URL passes the anti-addiction check. onDestroy then triggers the restart
     * check.
     */
    public boolean openedAddiction;
    private static final String TAG = "PnSDK BaseFragment";
    /**
     * True from openErrorHtml until a page whose URL lacks "error.html" starts. While true, Back
     * exits through isExitGame.
     */
    boolean isReceivedError = false;
    /**
     * Only stored and returned here, through the getter and setter.
     */
    private String tempAction = "";
    /**
     * Mirrors the last value passed to setShowCloseLayout. When true, onBackPressed returns false
     * and lets the caller handle Back.
     */
    private boolean canBack = false;
    //默认带有http的url,通过内置浏览器打开
    private List<String> HTTP_SCHEMES = Arrays.asList("http","https","file");
    //是否支持购买
    boolean openBilling = true;
    //fragment加载的类型
    private String type = "";

    public void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.singleFragmentManager = singleFragmentManager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    public PnWebView getPnWebview() {
        return pnWebview;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // fragment 添加布局
        webviewLayoutView = inflater.inflate(R.layout.pn_webview_layout, null);
        // The layout must contain R.id.pnWebview, because the next line dereferences the result
        // without a check.
        pnWebview = webviewLayoutView.findViewById(R.id.pnWebview);
        pnWebview.setBackgroundColor(Color.TRANSPARENT);
        // openBilling keeps its default of true unless the argument is present.
        if (getArguments() != null && getArguments().containsKey("openBilling")){
            openBilling = getArguments().getBoolean("openBilling");
        }
        // openBilling has to be read before this line, because JsApi receives its value when it is
        // built. Changing the field afterwards would not reach the bridge.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this,openBilling), JsApi.PNSDK_NATIVE);
        // With no "type" argument, type stays "", so neither the "requestLogin" nor the "main"
        // branches run.
        if (getArguments() != null && getArguments().containsKey("type")){
            type = getArguments().getString("type");
            if (TextUtils.equals(type, "requestLogin")){
                // The login helper is prepared only when PnUtils reports the "atauth" provider.
                if (PnUtils.containProvider("atauth")){
                    AliMobileLoginHelper.getInstance(getContext(),null,Api.getAliAuthSdkinfo());
                }
            }
        }
        return webviewLayoutView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PnLog.d(TAG, "onCreateView()");
            // 主界面不显示关闭按钮
            if (TextUtils.equals(type, "main")){
                // The main page hides the close layout. setHiddenClose posts the view change to
                // the UI thread.
                setHiddenClose(true);
            }
        // Without arguments, no clients are installed and nothing is loaded.
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面参数失败，return");
        } else {
            String url = getArguments().getString("url");
            String resultParams = getArguments().getString("result"); // 传递数据
            PnLog.d(TAG, "loadurl: " + url + "\n resultParams:" + resultParams);
            // A URL matching the anti-addiction check marks this fragment so that onDestroy can
            // run the restart check.
            if (PnApplication.checkAntiAddiction(url)) {
                PnLog.d(TAG, "AntiAddiction, mBaseFragment.openedAddiction = true!");
                openedAddiction = true;
            }
            PnUtils.checkCloseBtnStatus(this, url);
            // 传递数据
            pnWebview.setPageData(resultParams);
            // android 10强制深色模式解决办法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // From Android 10 on, this stops the WebView from darkening page content on its
                // own when the system uses a dark theme.
                pnWebview.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
            // 加载页面
            pnWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.v(TAG, "onPageStarted:  " + url);
                    // The flag is reset for every page except the error page itself. Loading
                    // error.html after a failure therefore keeps isReceivedError true.
                    if (!url.contains("error.html")){
                        isReceivedError = false;
                    }
                    // Close-button visibility is recomputed from the URL at every page start,
                    // including redirects.
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }

                //webview的错误回调
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    PnLog.v(TAG, "onReceivedError:getUrl: " + request.getUrl());
                    PnLog.v(TAG, "onReceivedError:isForMainFrame: " + request.isForMainFrame());

                    // getErrorCode and getDescription on WebResourceError exist only from API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PnLog.v(TAG, "onReceivedError:getErrorCode: " + error.getErrorCode());
                        PnLog.v(TAG, "onReceivedError:getDescription: " + error.getDescription());
                    }
                    // Only main-frame failures switch to the error page. Failed images or scripts
                    // are just logged.
                    if (request.isForMainFrame()) {
                        PnLog.e(TAG, "加载url发生错误，打开提示页面");
                        openErrorHtml(request, error);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // A null request leaves url as "", which shouldOverrideUrlLoadingInner treats
                    // as not handled.
                    String url = "";
                    if (request != null && request.getUrl() != null){
                         url = request.getUrl().toString();
                    }
                    PnLog.d(TAG, "shouldOverrideUrlLoading url=" + (request != null ? request.getUrl().toString() : ""));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        String requestMsg = "getMethod:" + request.getMethod() +  " getRequestHeaders:" + request.getRequestHeaders() + " isForMainFrame:" + request.isForMainFrame() + " hasGesture:" + request.hasGesture();
                        PnLog.d(TAG, "requestMsg info: " + requestMsg);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
                        }
                    }
                    // True means the link was sent outside the WebView. Otherwise the default
                    // behaviour lets the WebView load it itself.
                    return shouldOverrideUrlLoadingInner(view,url) ? true : super.shouldOverrideUrlLoading(view, request);
                }
            });
            pnWebview.setWebChromeClient(new WebChromeClient()  {
                //js加载失败
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    PnLog.d(TAG, "onConsoleMessage 页面加载发生JS错误");
                    if (consoleMessage != null) {
                        String errorMsg = consoleMessage.messageLevel() + ":\"" + consoleMessage.message() +
                                "\", source:" + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")";
                        PnLog.e(TAG, "js errorMsg: " + errorMsg);
                    }
                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Returning true promises the WebView that the callback will be answered,
                    // which onActivityResultAboveL does even on cancel.
                    uploadMessageAboveL = filePathCallback;
                    openImageChooserActivity();
                    return true;
                }

            });
            // Loading starts only after the page data and both clients are set, so the first page
            // already goes through them.
            pnWebview.loadUrl(url);
            // 主界面且没有facebookAppId时，检查并请求必要权限
            if (TextUtils.equals(type, "main") && !FacebookHelper.hasFacebookAppId()){
                PnLog.d(TAG,"facebookAppId is empty,判断是否缺少必要权限");
                try {
                    // Runtime permission checks apply from API 23. Older versions grant
                    // permissions at install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int phonePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // If either permission is missing, both are requested together.
                        if (phonePermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
                            PnLog.d(TAG,"缺少必要权限，去请求权限");
                            PnSDK.requestPermissions(getActivity(), new IRequestPermissionsListener() {
                                @Override
                                public void onSuccess() {
                                    PnLog.d(TAG,"授权成功～");

                                }

                                @Override
                                public void onFailed() {
                                    PnLog.d(TAG,"授权失败～");
                                }
                            }, true,  Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }catch (Exception e){
                    // Any exception in the permission check is only printed, so the page that has
                    // already started loading is unaffected.
                    e.printStackTrace();
                }
            }
        }
    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        // Started through the fragment, so the result returns to this fragment's onActivityResult
        // under FILE_CHOOSER_RESULT_CODE.
        startActivityForResult(Intent.createChooser(i, "Image Video Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PnLog.i(TAG, "onActivityResult");
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Without a pending page callback there is nothing to deliver to.
            if (null == uploadMessageAboveL)
                return;
            onActivityResultAboveL(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        // Stays null on cancel or with no intent. Passing null to onReceiveValue tells the WebView
        // the choice was cancelled, so its file input can be used again.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multi-select result arrives as ClipData, with one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent also has a data string, a single-element array built from it
                // replaces the ClipData list. For example, with 3 clip items plus a data string,
                // only 1 URI is returned.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Cleared after delivery, so a later result cannot reach a callback that was already
        // answered.
        uploadMessageAboveL = null;
    }

    //shouldOverrideUrlLoading 的处理内容
    //if return true, webview do nothing
    protected boolean shouldOverrideUrlLoadingInner(WebView view, String url){
        // Empty or unparseable URLs are left to the WebView's default handling.
        if (TextUtils.isEmpty(url)){
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null){
            return false;
        }
        if ("intent".equals(uri.getScheme())){
            try {
                Intent parseIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                if (parseIntent != null) {
                    // Adding BROWSABLE and clearing the component and selector means the link
                    // resolves only through browsable intent filters, not to a component named in
                    // the URL.
                    parseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    parseIntent.setComponent(null);
                    parseIntent.setSelector(null);
                    PackageManager packageManager = getActivity().getPackageManager();
                    // If no activity matches, the URI host is tried as a package name and its
                    // launch activity is started instead.
                    ResolveInfo info = packageManager.resolveActivity(parseIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        PnLog.d(TAG, "ResolveInfo not null!");
                        getActivity().startActivity(parseIntent);
                        return true;
                    }else {
                        String packName = uri.getHost();
                        if (!TextUtils.isEmpty(packName)){
                            PnLog.d(TAG, "packName: " + packName);
                            // Returns null when the package is not installed or is not visible to
                            // this app, as the log notes.
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(packName);
                            if (launchIntent != null) {
                                getActivity().startActivity(launchIntent);
                                return true;
                            }else{
                                PnLog.d(TAG, packName + "not install or not config queries!");
                            }
                        }
                    }
                }
            }catch (Exception e){
                PnLog.e(TAG, "parse intent has exception!");
                e.printStackTrace();
            }
        }
        //非默认带有http的url，通过系统外置浏览器打开
        if (!HTTP_SCHEMES.contains(uri.getScheme())) {
            PnUtils.startUrlByBrowser(getActivity(), url, true);
            return true;
        }
        // Plain web and file URLs return false so that the WebView loads them itself.
        return false;
    }

    /**
     * Returns true only when an activity matching the intent with the default category belongs to
     * exactly packageName. An empty match list gives false.
     */
    public static boolean hasActivity(Context context, Intent intent,String packageName){
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo:resolveInfos){
            if (resolveInfo.activityInfo.packageName.equals(packageName)){
                return true;
            }
        }
        return false;
    }

    // 判断关闭按钮状态
    public boolean isHiddenClose() {
        return hiddenClose;
    }

    // 设置显示关闭按钮
    public void setHiddenClose(final boolean hiddenClose) {
        // The field changes at once, while the view change is posted to the UI thread. With no
        // activity, only the field changes.
        this.hiddenClose = hiddenClose;
        if (getActivity()!= null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also sets canBack to !hiddenClose through setShowCloseLayout.
                    setShowCloseLayout(!hiddenClose);
                }
            });
        }else{
            PnLog.e(TAG,"setHiddenClose(), getActivity is null!");
        }
    }

    public void setClose(boolean close) {
        this.isClose = close;
    }

    public boolean isClose() {
        return isClose;
    }

    @Override
    public void onDestroy() {
        PnLog.v(TAG, "onDestroy onClearWebview , clear webview!");
        super.onDestroy();
        //如果有指定页面新打开了防沉迷页面，restart
        if (openedAddiction) {
            PnLog.d(TAG, "AntiAddiction , openedAddiction is true!");
            PnApplication.checkRestartAntiAddiction();
        }
        // The client is removed before about:blank loads, so that blank page does not trigger
        // onPageStarted or showCloseBtnLayout. Nulling pnWebview afterwards makes the delayed
        // error-page task skip its load.
        if (pnWebview != null) {
            pnWebview.stopLoading();
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview = null;
        }
    }

    /**
     * 显示关闭按钮
     *
     * @param loadUrl 页面的url，
     */
    public void showCloseBtnLayout(final String loadUrl) {
        // An empty URL leaves both the button layout and canBack unchanged.
        if (TextUtils.isEmpty(loadUrl)) {
            return;
        }else{
            PnLog.d(TAG, "showCloseBtnLayout , url: " + loadUrl);
        }
        Window window = getActivity().getWindow();
        if (window == null) {
            PnLog.e(TAG, "showCloseBtnLayout() , window is null , return!");
            return;
        }
        View parentView = window.getDecorView();
        if (parentView == null) {
            PnLog.e(TAG, "showCloseBtnLayout() , parentView is null , return!");
            return;
        }
        //本地页面，默认左上角显示无关闭按钮
        if (URLUtil.isAssetUrl(loadUrl)){
            PnLog.d(TAG, "加载本地页面，不显示关闭按钮: " + loadUrl);
            setShowCloseLayout(false);
        }else{
            // 加载url  默认显示软按钮
            PnLog.d(TAG, "加载url  默认显示软按钮");
            // Here the layout is shown, so canBack is true even for "disable_close_btn" URLs.
            // onBackPressed checks that marker before it checks canBack.
            setShowCloseLayout(true);
            View closeView = parentView.findViewById(R.id.closeBtn);
            if (closeView == null) {
                PnLog.e(TAG, "showCloseBtnLayout() , closeView is null , return!");
                return;
            }else{
                if (loadUrl.contains("disable_close_btn")){
                    // INVISIBLE hides only the inner close button and keeps its space, while the
                    // surrounding layout stays visible.
                    closeView.setVisibility(View.INVISIBLE);
                }else{
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * 页面若有替换则重新加载刷新页面
     * @param url
     */
    public void setReplaceUrl(String url) {
        PnLog.d(TAG, "**--setReplaceUrl()--** " + url);
        // This load goes through the installed clients like any navigation, so the error handling
        // and close-button logic apply.
        pnWebview.loadUrl(url);
    }

    /**
     * 控制页面左上角关闭按钮的显示和隐藏
     *
     * @param isShow true 显示，false 隐藏
     */
    private void setShowCloseLayout(boolean isShow) {
        // canBack is updated before the null checks, so it reflects isShow even when no button
        // view can be found.
        canBack = isShow;
        PnLog.v(TAG, "setShowCloseLayout(" + isShow + ") ");
        if (getActivity() == null) {
            PnLog.e(TAG, "setShowCloseLayout() , getActivity() is null,return!");
            return;
        }
        Window window = getActivity().getWindow();
        if (window == null) {
            PnLog.e(TAG, "setShowCloseLayout() , window is null,return!");
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            PnLog.e(TAG, "setShowCloseLayout() , decorView is null,return!");
            return;
        }
        // Targets the whole btnLayout container, while showCloseBtnLayout toggles only closeBtn
        // inside it.
        View closeView = decorView.findViewById(R.id.btnLayout);
        if (closeView == null) {
            PnLog.e(TAG, "setShowCloseLayout() , closeView is null,return!");
            return;
        }
        if (!isShow) {
            // GONE also frees the layout space, unlike the INVISIBLE used for closeBtn.
            closeView.setVisibility(View.GONE);
            PnLog.v(TAG, "setShowCloseLayout()  closeView GONE");
        } else {
            closeView.setVisibility(View.VISIBLE);
            PnLog.d(TAG, "setShowCloseLayout()  closeView VISIBLE");
        }
    }

    @Override
    public boolean onBackPressed() {
        PnLog.v(TAG, "onBackPressed()" + toString());
        // The error state takes priority: Back runs the exit flow and is consumed.
        if (isReceivedError) {
            PnLog.d(TAG, "onBackPressed() isReceivedError.");
            PnUtils.isExitGame(getActivity());
            return true;
        }
        String currentUrl = pnWebview.getUrl();
        PnLog.d(TAG, "currentUrl:" + currentUrl);
        //如果是本地页面，或者控制关闭按钮消失.
        if (currentUrl != null && (currentUrl.startsWith("file:///") || currentUrl.contains("disable_close_btn"))) {
            PnLog.d(TAG, "onBackPressed() currentUrl.startsWith(file:///) || currentUrl.contains(disable_close_btn) ");
            PnUtils.isExitGame(getActivity());
            return true;
        }
        //按钮显示则直接关闭
        if (canBack){
            PnLog.d(TAG, "onBackPressed() canBack.");
            return false;
        }
        // In every other case, PnBackHandlerHelper decides.
        return PnBackHandlerHelper.handleBackPress(this);
    }

    public String getTempAction() {
        return tempAction;
    }

    public void setTempAction(String tempAction) {
        this.tempAction = tempAction;
    }

    private void openErrorHtml(WebResourceRequest request, WebResourceError error){
        PnLog.e(TAG, "页面加载发生错误");
        // Both flags are set before the network check, so a failure on a non-network URL still
        // makes Back exit, even though no error page is shown.
        hiddenClose = false;
        isReceivedError = true;
        String pageData = pnWebview.getPageData();
        String resultParams = "";
        String referUrl = request.getUrl().toString();
        PnLog.d(TAG, "referUrl: " + referUrl);

        // Only http and https failures get the error page. file and asset failures return here.
        if (!URLUtil.isNetworkUrl(referUrl)) {
            PnLog.d(TAG, "不是网络请求，不显示error.html");
            return;
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                String errorMsg = "getMethod:" + request.getMethod() + "getRequestHeaders:" + request.getRequestHeaders() + " isForMainFrame:" + request.isForMainFrame() + " hasGesture:" + request.hasGesture();
                PnLog.d(TAG, "error info: " + errorMsg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
                }
                PnLog.d(TAG, "加载"  +request.getUrl() + "发生错误1 getErrorCode：" + error.getErrorCode() + " getDescription:" + error.getDescription());
            }
        }
        //给json格式的pageData添加refer
        if (PnUtils.isJSONObject(pageData)){
            PnLog.d(TAG, "pageData is jsonStr");
            try {
                JSONObject jsonobject = new JSONObject(pageData);
                jsonobject.put("refer",referUrl);
                resultParams = jsonobject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Any other page data is dropped, and the error page gets only {"refer":<failed URL>}.
            PnLog.d(TAG, "pageData not jsonStr");
            //直接封装成json字符串
            JSONObject jsonobject = new JSONObject();
            try {
                jsonobject.put("refer", referUrl);
                resultParams = jsonobject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PnLog.d(TAG, "页面加载发生错误，打开error页面 pageData: " +  resultParams);
        // 传递数据
        pnWebview.setPageData(resultParams);
        // 延时加载error页面
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // the page may be destroyed within the delay
                if (pnWebview != null) {
                    // The error page loads after a 50 ms delay on this thread's looper. Because
                    // its URL contains "error.html", onPageStarted keeps isReceivedError set.
                    pnWebview.loadUrl(JsApi.HTML_BASE_PATH + "error.html");
                }
            }
        }, 50);

    }


}
