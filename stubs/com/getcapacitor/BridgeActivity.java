// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here: written from
// MainActivity's calls, not from Capacitor's code. An Activity that shows a WebView driven by a Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Capacitor's BridgeActivity extends AppCompatActivity and registers plugins; this plain Activity
 * registers none.
 */
public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
    }

    public Bridge getBridge() { return bridge; }
}
