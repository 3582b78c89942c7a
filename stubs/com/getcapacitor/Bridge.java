// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here: written from
// MainActivity's calls, not from Capacitor's code. Loads the start page index.html from a folder or from
// the assets.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class Bridge {
    private final WebView webView;

    public Bridge(Context context, WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        // The folder that the app chose before the bridge started, else the built-in assets.
        String base = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null);
        if (base != null) setServerBasePath(base);
        else setServerAssetPath("public");
    }

    public WebView getWebView() { return webView; }

    public void setWebViewClient(WebViewClient client) { webView.setWebViewClient(client); }

    public void setServerBasePath(String path) {
        webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
    }

    public void setServerAssetPath(String path) {
        webView.loadUrl("file:///android_asset/" + path + "/index.html");
    }
}
