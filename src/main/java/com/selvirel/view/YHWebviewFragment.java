/*
 * Shows a server page given by URL in a WebView and forwards the page's navigation requests to the
 * host activity. newInstance stores the URL in the arguments, and onAttach requires the host to
 * implement YHWebviewFragmentListener. onCreateView inflates the layout, and initViews routes the
 * URL, sets the auth cookie, configures the settings, registers YHJsBridge as "Android" and loads
 * the page. A main-frame HTTP error replaces the page with an error view.
 */
package com.selvirel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.LessonInfoActivity;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.ServerSetting;
import com.selvirel.util.SessionStore;
import com.selvirel.util.itools.YHItools;

public class YHWebviewFragment extends BaseFragment {
    private View rootView;
    private WebView webView;
    private View errorView;
    private TextView errorText;

    /**
     * Assigned in onAttach, before any view exists; the bridge calls it on the UI thread.
     */
    private YHWebviewFragmentListener listener;

    /**
     * Needs rootView already inflated and arguments set by newInstance, since getArguments() is
     * read directly. The cookie is set and the bridge added before loadUrl, so the first request
     * and the page both see them.
     */
    private void initViews() {
        webView = rootView.findViewById(R.id.fragment_datasource_webs_webview);
        errorView = rootView.findViewById(R.id.fragment_datasource_webs_errorview);
        errorText = rootView.findViewById(R.id.fragment_datasource_webs_errorview_textview);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // The routed URL serves as both the cookie target and the loaded page.
        String url = ServerSetting.route(getArguments().getString("URLKEY"));
        // 针对该网页设置Cookie
        syncCookies(url);
        configureWebSettings(  );
        webView.addJavascriptInterface(new YHJsBridge(), "Android");// 添加js是和java的桥梁
        webView.loadUrl(url); // 加载中。。。

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // dismissLoading comes from BaseFragment and runs after every finished page.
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
                SelvirelLog.debug("YHWebviewFragment", "网络错误code:" + error.getErrorCode());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only a main-frame failure shows the error view and toast; subresource failures
                // are only logged.
                if (!request.isForMainFrame()) {
                    // 排除 favicon.ico 请求错误的情况
                    SelvirelLog.debug("YHWebviewFragment", "favicon.ico 请求错误" + errorResponse.getStatusCode() + errorResponse.getReasonPhrase());
                } else {
                    SelvirelLog.debug("YHWebviewFragment", "服务器请求错误" + errorResponse.getStatusCode());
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
    }

    /**
     * The URL is kept in the arguments under URLKEY, which the framework restores when it
     * re-creates the fragment; a constructor field would not be restored.
     */
    public static YHWebviewFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("URLKEY", url);
        YHWebviewFragment fragment = new YHWebviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 同步WebView中的Cookie 并且设置Cookie
     */
    private void syncCookies(String url) {
        // 登录状态为"0"时使用is_ipauth，否则使用is_auth
        String AUTH_COOKIE_NAME;
        // "0".equals tolerates a null state, so any state other than "0", including none, selects
        // is_auth. For example, state "0" with a stored value "abc" writes "is_ipauth=abc;path=/"
        // for url.
        if ("0".equals(YHItools.getSharedString(getActivity(), "LOGIN_STATE_VALUE"))) {
            AUTH_COOKIE_NAME = "is_ipauth";
        } else {
            AUTH_COOKIE_NAME = "is_auth";
        }
        String cooValue = SessionStore.getInstance().getCookie(AUTH_COOKIE_NAME);
        // cookie拼接
        String cookie = AUTH_COOKIE_NAME + "=" + cooValue + ";path=/";

        // 使用CookieManager API处理 WebView Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // removeSessionCookies and flush need API 21; older devices use removeSessionCookie and
        // CookieSyncManager.sync.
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

        SelvirelLog.debug("YHWebviewFragment", "set http cookie:" + AUTH_COOKIE_NAME);
    }

    // WebSettings 设置
    private void configureWebSettings(  ) {
        // JavaScript must be on for YHJsBridge; LOAD_NO_CACHE fetches every load from the network.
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
     * Host callbacks for the two bridge navigation calls; the bridge posts both to the UI thread.
     */
    public interface YHWebviewFragmentListener {
        public void onBackToHome();
        public void onPushToLessonList();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
           listener = (YHWebviewFragmentListener) context;
        }catch(final ClassCastException e ) {
            throw new ClassCastException(context.toString()
                    + " must implement YHWebviewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before initViews, which looks up every view in it.
        rootView = inflater.inflate(R.layout.fragment_yh_webview, container, false);
        initViews();
        SelvirelLog.debug("YHWebviewFragment", "context" + getContext().toString());
        return rootView;
    }

    /**
     * js交互桥梁
     * @see android.webkit.JavascriptInterface
     */
    public class YHJsBridge {

        /**
         * WebView calls these methods on a background thread, so listener callbacks are posted
         * with runOnUiThread.
         */
        @JavascriptInterface
        public void backToHomeView(final String message) {
            SelvirelLog.debug("YHWebviewFragment", "JS:backToHomeView message:" + message);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBackToHome();
                }
            });
        }

        @JavascriptInterface
        public void pushToLessonListView(final String message) {
            SelvirelLog.debug("YHWebviewFragment", "JS:pushToLessonListView message:" + message);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPushToLessonList();
                }
            });
        }

        @JavascriptInterface
        public void pushToLessonView(final String message) {
            SelvirelLog.debug("YHWebviewFragment", "JS:pushToLessonView message:" + message);
            Intent intent = new Intent(getActivity(), LessonInfoActivity.class);
            intent.putExtra("LESSONID", message);
            getActivity().startActivity(intent);
        }

        @JavascriptInterface
        public void pushToListenView(String content) {
            SelvirelLog.debug("YHWebviewFragment", "JS:pushToListenView message:" + content);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

     }


}
