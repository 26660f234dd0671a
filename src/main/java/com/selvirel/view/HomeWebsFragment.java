/*
 * Shows the home web page in a WebView inside MainActivity, under a native header with the user's
 * name and avatar. onCreateView binds the views, fills the header and checks the network with
 * loadHeaderIfOnline. It then calls initWebView, which sets the auth cookie, configures the
 * settings, registers HomeJsBridge as "Android" and loads the page. The page calls the bridge to
 * hide or restore the host's tab bar and navView, or to open lesson details. onActivityResult
 * turns a scan result (request code 0) into a course id and name and opens LessonListActivity.
 */
package com.selvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.activity.LessonListActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.ServerSetting;
import com.selvirel.util.SessionStore;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.widget.CircleImageView;

public class HomeWebsFragment extends BaseFragment {
    private View rootView;
    private TextView nameText;
    private CircleImageView headerImage;
    private WebView webView;
    private View errorView;
    private TextView errorText;
    /**
     * Cast from getActivity() in onCreateView, so the host must be a MainActivity; the bridge, the
     * alert dialog and the offline branch all use it.
     */
    private MainActivity activity;
    /**
     * navView is hidden and shown together with the host's mainTabbarView by the bridge methods.
     */
    public View navView;
    public View homeBgView;
    /**
     * Starts true and is rewritten only when loadHeaderIfOnline is called with true.
     */
    private boolean networkAvailable = true;

    public class HomeJsBridge {
        @JavascriptInterface
        public void backToHomeView(final String message) {
            SelvirelLog.debug("HomeWebsFragment", "JS:backToHomeView message:" + message);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.mainTabbarView.setVisibility(View.VISIBLE);
                    navView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void pushToLessonListView(final String message) {
            SelvirelLog.debug("HomeWebsFragment", "JS:pushToLessonListView message:" + message);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.mainTabbarView.setVisibility(View.GONE);
                    navView.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void pushToLessonView(final String message) {
            SelvirelLog.debug("HomeWebsFragment", "JS:pushToLessonView message:" + message);
            Intent intent = new Intent(activity, LessonInfoActivity.class);
            intent.putExtra("LESSONID", message);
            activity.startActivity(intent);
        }

        @JavascriptInterface
        public void pushToListenView(String content) {
            SelvirelLog.debug("HomeWebsFragment", "JS:pushToListenView message:" + content);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.mainTabbarView.setVisibility(View.GONE);
                    navView.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public boolean is(){
            return true;
        }

    }

    // 初始化WebView
    private void initWebView() {
        // Starts with the web view showing and the error view hidden; a main-frame HTTP error in
        // onReceivedHttpError swaps them.
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // The routed URL is both the cookie target and the loaded page, so both use the same host.
        String url = ServerSetting.route("https://lessons.service.example/?z=app&m=home");
        // 针对该网页设置Cookie
        syncCookies(url);
        configureWebSettings(  );
        webView.addJavascriptInterface(new HomeJsBridge(), "Android");// 添加js是和java的桥梁
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                SelvirelLog.debug("HomeWebsFragment", "网络错误code:" + error.getErrorCode());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (!request.isForMainFrame()) {
                    // 排除 favicon.ico 请求错误的情况
                    SelvirelLog.debug("HomeWebsFragment", "favicon.ico 请求错误" + errorResponse.getStatusCode() + errorResponse.getReasonPhrase());
                } else {
                    SelvirelLog.debug("HomeWebsFragment", "服务器请求错误" + errorResponse.getStatusCode());
                    AppUtils.showShortToast(view.getContext(), "连接错误" + errorResponse.getStatusCode());
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    errorText.setText("服务器错误!");
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // 用对话框显示JS的alert
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity)
                        .setMessage(message).show();
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK==resultCode ){
            switch (requestCode){
                case 0:
                    // Assumes data is non-null whenever the result is RESULT_OK.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String result = bundle.getString("result");
                        Log.d("scanResult:", result);
                        // indexOf starts its search at the marker, so a "coursename=" that appears
                        // only before "&selvirel=" does not count.
                        if (result.contains("&selvirel=") && result.indexOf("coursename=", result.indexOf("&selvirel=")) > 0) {
                            // 处理扫描后结果
                            handleScanResult(result);
                        } else // 扫描的为无效的地址
                        {
                            Log.d("HomeWebsFragment", "扫描的为无效的地址");
                            AppUtils.showShortToast(getActivity(), "请扫描官网地址");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理扫描后结果
     * @param result 扫描得到的地址
     */
    private void handleScanResult(String result) {
        // 解析扫描后
        String courseQuery = result.split("&selvirel=")[1];
        // The regex "&?coursename=" matches with or without a leading "&". "42&coursename=Math"
        // gives courseid "42" and coursename "Math". Anything after the name, such as "&x=1",
        // stays in coursename.
        String[] idAndName = courseQuery.split("&?coursename=");
        String courseid = idAndName[0];
        String coursename = idAndName[1];
        Log.d("courseid", courseid);
        Log.d("coursename", coursename);

        // 根据课程id显示课程信息
        Intent intent = new Intent(getActivity(), LessonListActivity.class);
        intent.putExtra("COURSE_ID", courseid);
        intent.putExtra("COURSE_NAME", coursename);
        startActivity(intent);
    }


    /** 同步WebView中的Cookie 并且设置Cookie*/
    private void syncCookies(String url) {
        // 登录状态为"0"时使用is_ipauth，否则使用is_auth
        String AUTH_COOKIE_NAME="";
        // 获取用户状态信息
        String loginState = YHItools.getSharedString(getActivity(), "LOGIN_STATE_VALUE");
        if (loginState != null) {
            if (loginState.equals("0")) {
                AUTH_COOKIE_NAME = "is_ipauth";
            } else {
                AUTH_COOKIE_NAME = "is_auth";
            }
        }

        // For example, state "1" with a stored value "abc" gives "is_auth=abc;path=/".
        String cooValue = SessionStore.getInstance().getCookie(AUTH_COOKIE_NAME);
        // cookie拼接
        String cookie = AUTH_COOKIE_NAME + "=" + cooValue + ";path=/";

        // 使用CookieManager API处理 WebView Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // removeSessionCookies and flush need API 21; older devices use the deprecated
        // removeSessionCookie and CookieSyncManager.sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        }
        // 如果要使WebView中可接收，要使CookieManager的acceptCookie设为true
        cookieManager.setAcceptCookie(true); //accept cookie information
        cookieManager.setCookie(url, cookie);

        SelvirelLog.debug("HomeWebsFragment", "set http cookie:" + AUTH_COOKIE_NAME);
    }

    /** WebSettings 设置 */
    private void configureWebSettings(  ) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true); // 允许使用js
        webSettings.setUseWideViewPort(true); // 设置此属性，可任意比例缩放。
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);// 设置可以支持缩放
        webSettings.setBuiltInZoomControls(false); // 是否支持缩放
        webSettings.setDisplayZoomControls(false); // 是否支持直接用控制显示缩放按钮
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS ); // 设置可自适应屏幕，自动调整布局
    }

    /**
     * Does nothing when online is false. Otherwise it rechecks connectivity. With a network it
     * loads the avatar into headerImage. Without one it shows a toast and finishes every activity
     * in ActivityStack plus the host, so the home screen cannot be used offline.
     */
    public void loadHeaderIfOnline(boolean online) {
        if (online) {
            networkAvailable = AppUtils.isNetworkAvailable(getActivity());
            if (networkAvailable) {
                YHItools itools = new YHItools();
                itools.loadAvatar(getActivity(), headerImage); // 加载头像
            } else {
                SelvirelLog.debug("HomeWebsFragment", "the client no network");
                AppUtils.showToast(activity, "请联网后使用", false);
                ActivityStack.getInstance().finishAll();
                activity.finish(); // not yet in the stack while its first view is made
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_webs, container, false);
        navView = rootView.findViewById(R.id.nav_home_view);
        homeBgView = rootView.findViewById(R.id.home_bg_view);
        activity = (MainActivity) getActivity();

        AppUtils.showShortToastRes(getActivity(), R.string.tip_loading);
        headerImage = rootView.findViewById(R.id.nav_home_headerIv);
        nameText = rootView.findViewById(R.id.nav_home_nameBel);
        String userName = SessionStore.getInstance().getUserName();
        // Falls back to the third-party nickname when the session has no user name.
        if (TextUtils.isEmpty(userName)) {
            userName = ThirdPartyAuth.getNickName();
        } else {
            userName = SessionStore.getInstance().getUserName();
        }
        nameText.setText(userName);

        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("HomeWebsFragment", "点击了用户图像");
            }
        });

        webView = rootView.findViewById(R.id.fragment_home_webs_webview);
        errorView = rootView.findViewById(R.id.fragment_home_webs_errorview);
        errorText = rootView.findViewById(R.id.fragment_home_webs_errorview_textview);

        // Passing true forces the network check. initWebView still runs afterwards, even when the
        // offline branch is finishing the host.
        loadHeaderIfOnline(true);
        initWebView();
        return rootView;
    }

}
