/*
 * Hosts one com.tencent.smtt WebView. It loads the URL passed in the launching Intent, shows a
 * spinner while a page loads and an error panel when the load fails. After each page finishes it
 * injects JavaScript that hides chosen page elements. Links with an http prefix load in place,
 * other schemes go to external apps, and popup windows are passed to a system ACTION_VIEW
 * activity. onPageStarted resets the shared load state, onReceivedError sets it, and
 * onPageFinished reads it to choose between the spinner and the error panel.
 */
package com.zallelor.xxzlm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    /**
     * Read from the "gotoqq" Intent extra; when true, every onResume zeroes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    private WebView webView;
    /**
     * Address of the most recently started page, written only by onPageStarted; onKeyDown compares
     * it with a fixed set of addresses.
     */
    private String url = "";
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Set by onReceivedError and cleared at every onPageStarted, so onPageFinished knows whether
     * the load that just ended failed.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Local variable, separate from the url field; it is null when the extra is absent, and
        // then initWebView configures the view but loads nothing.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast assumes the WebView's layout params are RelativeLayout params; any
            // exception, such as a ClassCastException, is caught and printed.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.0, so 28.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    @SuppressLint("JavascriptInterface")
    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss", title);
                // The title is compared exactly; this branch shows the error panel without setting
                // net_err.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Reached when a page opens a new window, which multiple-window support and
                // automatic window opening below allow. The new WebView is never attached to a
                // layout; its client sends each URL it is asked to load to an external ACTION_VIEW
                // activity and returns true, so the WebView itself loads nothing.
                Log.e("ssssssss", "onCreateWindow");
                //首先新建一个WebView
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, String url) {
                        //打开浏览器
                        Intent intent = new Intent();
                        //设置意图动作为VIEW动作
                        intent.setAction(Intent.ACTION_VIEW);
                        //设置intent的data属性
                        intent.setData(Uri.parse(url));
                        //跳转
                        try {
                            // If no installed app handles the URI, startActivity throws, and the
                            // exception is caught and printed.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
                //将新WebView设置为传输对象
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                // The engine expects the new WebView through the transport in resultMsg; sending
                // the message hands it over, and returning true reports that the window was
                // created.
                transport.setWebView(newWebView);
                ///将消息发送给目标对象
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings below are applied more than once; the last call is the one in effect,
        // so overview mode ends up true.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //触控缩放，双指动作动效
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.requestFocus();
        //设置可触屏
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);   //设定支持viewport
        webSettings.setSupportZoom(true);               //设定支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);         //设置适应Html5
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this lets page scripts open
        // windows, which then reach onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);    //多窗口
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        //隐藏"QQ浏览器"字样的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout change of the decor view; only the first view whose text
                // matches is hidden, and a later match is handled on a later layout pass.
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().
                        findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });


        //此方法可以处理webView跳转到第三方
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Any URL beginning with "http", which includes https, loads in place; anything
                // else, such as an app scheme, is handed to the system.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        //重新加载初始网页
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    webView.loadUrl(url);
                }
                // Returning true stops the WebView's default load; http URLs were already loaded
                // explicitly above.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, final String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                Log.e("ssssssss", s);
                url = s;
                // Each new load resets the UI to the loading state and clears any earlier error.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, i, s, s1);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Only records the failure; onPageFinished shows the panel again and attaches the
                // retry click.
                net_err = true;
            }

            //拦截logo图片，返回空响应
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Matching is by substring on the full URL, so query strings don't prevent a
                // match. "/login_logo.png" needs its own branch because it does not contain
                // "/logo.png": an underscore, not a slash, precedes "logo".
                String url = webResourceRequest.getUrl().toString();
                if (url.contains("/logo.png")) {
                    // A WebResourceResponse built with no arguments is returned in place of
                    // fetching the image.
                    return new WebResourceResponse();
                } else if (url.contains("/login_logo.png")) {
                    return new WebResourceResponse();
                } else if (url.contains("/sj_logo.gif")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(final WebView webView, final String s) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, s);
                // These six scripts run on every finished page, whatever its address; each one is
                // a separate javascript: load evaluated in the current page.
                webView.loadUrl(hideDownloadAppJs());//隐藏头部下载按钮
                webView.loadUrl(hideLoginHelpJs());//隐藏登录帮助框
                webView.loadUrl(hideLoginLogoJs());//隐藏登录页面logo
                webView.loadUrl(hideRegisterButtonJs());//隐藏登录页面注册按钮
                webView.loadUrl(hideDetailDownloadBarJs());//隐藏详情页下载栏
                webView.loadUrl(hidePointsMethodsJs());//隐藏详情页积分获取方法
                //注册文字
                if (s.contains("http://passport.zhulong.com/m/regOne?redirecturl=")) {
                    webView.loadUrl(setRegisterTitleJs());//修改注册页标题
                }
                //http://passport.zhulong.com/mobile/mobilelogin
                if (s.contains("http://passport.zhulong.com/mobile/mobilelogin")) {
                    webView.loadUrl(hidePhoneLoginEllipsisJs());//隐藏手机号登录省略号
                }
                //http://m.s.zhulong.com/Index/index.jhtml?topic=
                if (s.contains("http://m.s.zhulong.com/Index/index.jhtml?topic=")) {
                    webView.loadUrl(hideDetailLogoJs());//隐藏详情logo和下载按钮

                }
                // A failed load keeps the error panel showing; tapping it reloads the failed
                // address s, and each failed finish replaces the previous listener.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(s);
                            Log.e("ssssssss", "重新记载网页:" + s);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }


            }
        });


        // A null start URL, or one without an http or https scheme, leaves the WebView configured
        // but empty.
        if (isWebUrl(url_top)) {
            webView.loadUrl(url_top);
        }
    }

    private static boolean isWebUrl(String u) {
        // Null returns false here because Uri.parse is not given null.
        if (u == null) {
            return false;
        }
        String scheme = Uri.parse(u).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    //隐藏头部下载手机app
    public String hideDownloadAppJs() {
        // Each builder returns a javascript: URL wrapping an immediately invoked function, so its
        // variables stay local to that call.
        String js = "javascript:(function() { " +

                "var lis = document.querySelector('.to_app');" +
                "lis.style.display=\"none\";" +


                "})()";

        return js;
    }

    //修改注册为学习者联盟
    public String setRegisterTitleJs() {
        String js = "javascript:(function() { " +
                "var lis = document.querySelector('.biaoti');" +
                "lis.innerText=\"学习者联盟\";" +
                "})()";

        return js;
    }

    //隐藏登录帮助框
    public String hideLoginHelpJs() {
        // Hides every iframe in whatever page has just finished, not only on login pages.
        String js = "javascript:(function() { " +
                "var list = document.getElementsByTagName('iframe');" +
                "for ( var i=0;i<list.length;i++ ) {\n" +
                "    list[i].style.display=\"none\";      \n" +
                "}" +
                "})()";
        return js;
    }

    //隐藏头部logo
    public String hideLoginLogoJs() {
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.dl_logo');" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    //注册按钮
    public String hideRegisterButtonJs() {
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.login-Bot').getElementsByTagName('li')[2];" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    //隐藏详情页下载栏
    public String hideDetailDownloadBarJs() {
        // Redeclaring temp with var is allowed in JavaScript; the second lookup simply reuses the
        // variable.
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.open_box');" +
                "temp.style.display=\"none\";" +
                "var temp = document.querySelector('.go_app');" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    //隐藏详情页积分获取方式
    public String hidePointsMethodsJs() {
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.zf-list.clearfix.weixin2');" +
                "temp.style.display=\"none\";" +
                "var temp = document.querySelector('.zf-list.clearfix.jingdong2');" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    //隐藏省略号
    public String hidePhoneLoginEllipsisJs() {
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.zhul-yz-top').getElementsByTagName('a')[0];" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    //隐藏详情页logo和下载栏
    public String hideDetailLogoJs() {
        String js = "javascript:(function() { " +
                "var temp = document.querySelector('.zhul_sy_logo');" +
                "temp.style.display=\"none\";" +
                "var temp = document.querySelector('.zhul_sy_fl');" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any of these fixed entry pages closes the activity at once instead of walking
        // history. The match is exact string equality against the url field, so each variant of an
        // address, with or without a suffix, has to be listed separately.
        if (keyCode == KeyEvent.KEYCODE_BACK && ("http://m.zhulong.com/".equals(url) || "http://m.edu.zhulong.com/jz".equals(url) || "http://vip.zhulong.com/lesson_oth".equals(url)
                || "http://m.bbs.zhulong.com/101010_group/".equals(url) || "http://passport.zhulong.com/m_userindex.html".equals(url)
                || "http://passport.zhulong.com/m_userindex".equals(url))) {
            finish();
            return true;
        }

        // On any other page, Back steps back through WebView history and finishes once none
        // remains. Back is always consumed, while other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
