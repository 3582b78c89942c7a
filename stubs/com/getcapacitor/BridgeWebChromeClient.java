// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here: written from
// MainActivity's calls, not from Capacitor's code. The bridge's WebChromeClient.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    /**
     * Ignores the bridge; Capacitor's handles alerts and file choosers.
     */
    public BridgeWebChromeClient(Bridge bridge) {}
}
