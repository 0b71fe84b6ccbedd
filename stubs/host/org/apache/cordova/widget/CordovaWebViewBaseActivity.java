/*
 * Stand-in for the host's Cordova web activity org.apache.cordova.widget.CordovaWebViewBaseActivity: an Activity
 * whose WebView (the view W3mPluginInterface.getWebViewId() names in the subclass's layout, else one of its own)
 * loads the URL it is given. Page start and finish reach onCordovaMessage("onPageStarted" / "onPageFinished", url);
 * each link goes through shouldOverrideUrlLoading; jsClose() closes the page.
 */
package org.apache.cordova.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.w3m.W3mPluginInterface;

public class CordovaWebViewBaseActivity extends Activity {

    private WebView webView;

    public void loadUrl(String url) {
        webView().loadUrl(url);
    }

    /** True when the page must not open the URL itself (the activity handled it). */
    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    public void jsClose() {
        finish();
    }

    protected void onCordovaMessage(String id, Object data) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView webView() {
        if (webView == null) {
            View view = this instanceof W3mPluginInterface ? findViewById(((W3mPluginInterface) this).getWebViewId()) : null;
            if (view instanceof WebView) {
                webView = (WebView) view;
            } else {
                webView = new WebView(this);
                setContentView(webView);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return CordovaWebViewBaseActivity.this.shouldOverrideUrlLoading(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    onCordovaMessage("onPageStarted", url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    onCordovaMessage("onPageFinished", url);
                }
            });
        }
        return webView;
    }
}
