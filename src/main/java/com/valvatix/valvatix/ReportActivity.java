/*
 * Shows a bundled HTML report in a WebView, picking report_cn.html when the default locale's
 * language starts with "zh" and report.html otherwise. onCreate asks for storage permission, turns
 * on JavaScript and DOM storage, exposes ReportJsBridge to the page as "hello", and keeps every
 * navigation inside the WebView. The activity and its WebView are handed to ImageBridge through
 * static setters, and the static sContext points at the most recently created instance. The Back
 * key walks back through the WebView history before it finishes the activity.
 */
package com.valvatix.valvatix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class ReportActivity extends AppCompatActivity {

    /**
     * Static reference set in onCreate to the latest created ReportActivity and passed to
     * ImageBridge.
     */
    public static Context sContext;

    private WebView webView;

    private ImageButton backButton;
    public String TAG = "ReportActivity";


    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only the write permission but requests both read and write, with request code 1; an
     * exception is printed and otherwise ignored.
     */
    public static void requestStoragePermission(Activity activity) {
        try {
            int writePermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, storagePermissions,
                        1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        requestStoragePermission(ReportActivity.this);
        sContext = this;

        webView = findViewById(R.id.webview);
        String language = Locale.getDefault().getLanguage();
        if (language.startsWith("zh")) {
            webView.loadUrl("file:///android_asset/report_cn.html");
        } else {
            webView.loadUrl("file:///android_asset/report.html");
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setDrawingCacheEnabled(true);
        // Page scripts reach the bridge as the global object "hello", for example
        // hello.loadJSForMTWithJson(json).
        webView.addJavascriptInterface(new ReportJsBridge(), "hello");

        // 设置WebView的Client，这样就不会跳系统浏览器了
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                Log.d(TAG, " url:" + s);
                //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                webView.loadUrl(s);
                return true;
            }
        });

        // Passes the activity and WebView to ImageBridge so other code can reach this report page.
        ImageBridge.setReportActivity(sContext);
        ImageBridge.setWebView(webView);


        backButton = findViewById(R.id.report_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }


    public class ReportJsBridge {

        @JavascriptInterface
        public void loadJSForMTWithJson(String param) {
            NativeCall.loadJson(param);

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the WebView has history, Back steps back in it; without, it finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
