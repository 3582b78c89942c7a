// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here: written from
// MainActivity's calls, not from Capacitor's code. The bridge's WebViewClient.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Ignores the bridge; Capacitor's routes URL loading through it.
     */
    public BridgeWebViewClient(Bridge bridge) {}
}
