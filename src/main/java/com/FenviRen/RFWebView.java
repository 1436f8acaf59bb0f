/*
 * Shows a login page in a WebView inside RFCommon.mActivity and captures the URL the page
 * redirects to. RunLogin resets the results, swaps the activity content to the webview layout and
 * loads the start URL. webViewClient watches navigations, and when a URL begins with the redirect
 * prefix it stores that URL and closes. CloseClient hides and clears the WebView and puts
 * RFClient.mViews back as the content. Callers read the result through getReturnURL or the UTF-8
 * byte accessors, which give null when nothing was captured.
 */
package com.FenviRen;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.FenviRen.Batch.v523.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RFWebView extends Activity {

    public boolean mbShow;
    public WebView webView;
    private String msURL = "";
    private String msRedirectURL = "";
    private String msReturnURL = "";
    public String msError = "";

    /**
     * Gives 17 digits, from the year down to milliseconds, in the device's default time zone.
     */
    public static String GenerateTimeKey() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT);
        Date date = new Date();
        return sdf.format(date);
    }
    public final String getReturnURL() {
        return msReturnURL;
    }

    /**
     * Returns null rather than an empty array when no redirect was captured.
     */
    public final byte[] getTokenByteArray() {
        if (msReturnURL.isEmpty()) return null;
        try {
            return getReturnURL().getBytes(StandardCharsets.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final String getError() {
        return msError;
    }

    public final byte[] getErrorByteArray() {
        if (msError.isEmpty()) return null;
        try {
            return msError.getBytes(StandardCharsets.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void CloseClient() {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            webView.removeAllViews();
            webView.clearCache(true);
        }
        // Restores the main view tree even if no WebView was ever created, and clears mbShow.
        RFCommon.mActivity.setContentView(RFClient.mViews);
        mbShow = false;
    }

    public void RunLogin(String url, String redirect) {
        msURL = url;
        msRedirectURL = redirect;
        mbShow = true;
        // Earlier results are cleared first, so a run that ends early leaves an empty return URL.
        // An empty start URL closes at once, leaving mbShow false.
        msReturnURL = "";
        msError = "";
        if (msURL.isEmpty()) {
            CloseClient();
            return;
        }

        // prepare WebView
        RFCommon.mActivity.setContentView(R.layout.webview);
        webView = RFCommon.mActivity.findViewById(R.id.webview_preview);
        // The close button ends the login with the return URL still empty.
        RFCommon.mActivity.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { CloseClient(); }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // No cache, saved form data, history or cached pages carry over from an earlier run.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSaveFormData(false);
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(msURL);
    }

    public WebViewClient webViewClient = new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by prefix, so anything after the redirect address, such as a query
            // string, is kept in msReturnURL. Returning true stops the WebView from loading that
            // URL.
            if (url.startsWith(msRedirectURL)) {
                msReturnURL = url;
                CloseClient();
                return true;
            }
            return false;
        }
    };

    @Override public void onDestroy() {
        super.onDestroy();
        CloseClient();
    }

}
