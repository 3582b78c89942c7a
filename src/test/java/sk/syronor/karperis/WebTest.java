/*
 * Checks which page a launch loads and how that page changes: the built-in assets or a downloaded
 * version under kcpweb, the fails and bad records that push an unconfirmed version back to the
 * assets, the fallback after main-frame load errors, and the bundle download and checks reported
 * through updateStatus. Downloaded versions are seeded with downloaded and bundles are served with
 * bundle, and background work is awaited with waitFor.
 */
package sk.syronor.karperis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

/** Jobs 1 to 4: the launch, the web's source, the boot check and web updates. */
public class WebTest extends AppTest {

    @Test
    public void launchLoadsBuiltInPageHandsOverInterfacesAndChecksForUpdates() throws Exception {
        launch();
        assertEquals(ASSETS, loaded());
        for (String name : new String[] {"AndroidShell", "AndroidLive", "AndroidBoat", "AndroidTts"}) {
            assertNotNull(name, shadowOf(webView()).getJavascriptInterface(name));
        }
        // With nothing served, the first check ends as offline|-1.
        waitFor(() -> status().equals("offline|-1"));
    }

    @Test
    public void newerDownloadedVersionLoadsUntilTwoLaunchesFailToBoot() throws Exception {
        // A stray version folder, removed when version 5 is loaded.
        File other = new File(webRoot(), "3");
        other.mkdirs();
        File dir = downloaded("5");
        launch();
        assertEquals("file://" + dir.getAbsolutePath() + "/index.html", loaded());
        // Each launch of an unconfirmed version adds one to fails.
        assertEquals(1, prefs("kcp_web").getInt("fails", 0));
        assertFalse(other.exists());
        assertEquals("5", call("AndroidShell.webVersion"));
        launch();
        assertEquals(2, prefs("kcp_web").getInt("fails", 0));
        // The third launch sees two fails: it loads the assets, adds 5 between bars to bad and
        // deletes the version's folder.
        launch();
        assertEquals(ASSETS, loaded());
        assertEquals("|5|", prefs("kcp_web").getString("bad", ""));
        assertFalse(dir.exists());
    }

    @Test
    public void activeVersionMustBeNewerThanBuiltInBlockedByExactNumberAndComplete() throws Exception {
        // Version 1 is not newer than the built-in 1, so the assets load.
        downloaded("1");
        launch();
        assertEquals(ASSETS, loaded());
        // Blocking is by exact number between bars, so |12| does not block version 2.
        prefs("kcp_web").edit().putString("bad", "|12|").apply();
        // Without app.html, version 2 is incomplete and skipped.
        new File(downloaded("2"), "app.html").delete();
        launch();
        assertEquals(ASSETS, loaded());
        downloaded("2");
        launch();
        assertTrue(loaded().endsWith("/kcpweb/2/index.html"));
    }

    @Test
    public void bootOkKeepsTheDownloadedVersion() throws Exception {
        downloaded("5");
        launch();
        // bootOk resets fails to 0 and keeps the version past the 25-second limit.
        call("AndroidShell.bootOk");
        idleFor(30);
        assertTrue(loaded().endsWith("/kcpweb/5/index.html"));
        assertEquals(0, prefs("kcp_web").getInt("fails", 0));
    }

    @Test
    public void withoutBootOkTheDownloadedVersionIsBlockedAfter25Seconds() throws Exception {
        downloaded("5");
        launch();
        // At 24 seconds the version still stands; by 26 it has been replaced by the assets and
        // marked bad.
        idleFor(24);
        assertTrue(loaded().endsWith("/kcpweb/5/index.html"));
        idleFor(2);
        assertEquals(ASSETS, loaded());
        assertEquals("|5|", prefs("kcp_web").getString("bad", ""));
    }

    @Test
    public void mainFrameErrorsSwitchToDownloadedThenAssetsWithDebounce() throws Exception {
        downloaded("5");
        launch();
        call("AndroidShell.bootOk");
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        idleFor(10);
        webView().loadUrl("about:blank");
        // A subresource error and a main-frame 204 leave the page as it is.
        client.onReceivedError(webView(), request(false), null);
        client.onReceivedHttpError(webView(), request(true), response(204));
        assertEquals("about:blank", loaded());
        // A main-frame connection error reloads the downloaded version.
        client.onReceivedError(webView(), request(true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        idleFor(0);
        assertTrue(loaded().endsWith("/kcpweb/5/index.html"));
        idleFor(3);
        webView().loadUrl("about:blank");
        // Three seconds after that switch, a 404 is ignored.
        client.onReceivedHttpError(webView(), request(true), response(404));
        idleFor(0);
        assertEquals("about:blank", loaded());
        idleFor(6);
        // Nine seconds after the switch, a 500 falls back to the assets.
        client.onReceivedHttpError(webView(), request(true), response(500));
        idleFor(0);
        assertEquals(ASSETS, loaded());
        idleFor(70);
        // After 70 more seconds, a 404 tries the downloaded version again.
        client.onReceivedHttpError(webView(), request(true), response(404));
        idleFor(0);
        assertTrue(loaded().endsWith("/kcpweb/5/index.html"));
    }

    @Test
    public void updateIsDownloadedCheckedUnzippedAndReloaded() throws Exception {
        bundle("7", zip("index.html", "<p>7</p>", "app.html", "<p>7</p>"), null);
        launch();
        // The status begins with ready|0 once the zip has been checked and unpacked.
        waitFor(() -> status().startsWith("ready|0"));
        assertEquals("7", call("AndroidShell.updateReady"));
        // reloadNow returns true and loads version 7, after which updateReady is empty.
        assertTrue((Boolean) call("AndroidShell.reloadNow"));
        idleFor(0);
        assertTrue(loaded().endsWith("/kcpweb/7/index.html"));
        assertEquals("", call("AndroidShell.updateReady"));
        call("AndroidShell.checkUpdate");
        // A second check finds 7 current, so there is nothing left to reload.
        waitFor(() -> status().startsWith("current|0"));
        assertFalse((Boolean) call("AndroidShell.reloadNow"));
    }

    @Test
    public void badManifestFailsAndRejectedBundlesLeaveNothingActive() throws Exception {
        // A version given as a number, with no url or sha256, fails as failed|-1.
        serve("kcp-mapa-dna/bundle/bundle.json", "{\"version\": 7}".getBytes());
        launch();
        waitFor(() -> status().equals("failed|-1"));
        // An entry that escapes with ../ fails and writes nothing outside its folder.
        bundle("7", zip("index.html", "x", "../app.html", "x"), null);
        call("AndroidShell.checkUpdate");
        waitFor(() -> status().equals("failed|0"));
        assertFalse(new File(webRoot(), "app.html").exists());
        // A zip without app.html fails and leaves no 7.tmp folder behind.
        bundle("7", zip("index.html", "x"), null);
        call("AndroidShell.checkUpdate");
        waitFor(() -> status().equals("failed|0"));
        assertFalse(new File(webRoot(), "7.tmp").exists());
        // A wrong sha256 fails, and nothing becomes active.
        bundle("7", zip("index.html", "x", "app.html", "x"), "00");
        call("AndroidShell.checkUpdate");
        waitFor(() -> status().equals("failed|0"));
        assertEquals("", call("AndroidShell.updateReady"));
        assertFalse(new File(webRoot(), "7").exists());
    }

    private void bundle(String version, byte[] zip, String sha) throws Exception {
        // With sha null, the real SHA-256 of the zip is given in lowercase hex.
        String hash = sha != null ? sha : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
        serve("kcp-mapa-dna/bundle/web.zip", zip);
        serve("kcp-mapa-dna/bundle/bundle.json", ("{\"version\": \"" + version + "\", \"url\": "
                + "\"https://updates.example/kcp-mapa-dna/bundle/web.zip\", \"sha256\": \"" + hash + "\"}").getBytes());
    }

    private String status() {
        // Wraps the checked exception so the call can be used inside waitFor lambdas.
        try { return (String) call("AndroidShell.updateStatus"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers getUrl with a fixed file URI and every other method with mainFrame, so
        // only boolean methods such as isForMainFrame may be called.
        return (WebResourceRequest) Proxy.newProxyInstance(WebTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? android.net.Uri.parse("file:///x") : mainFrame);
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "status", null, null);
    }
}
