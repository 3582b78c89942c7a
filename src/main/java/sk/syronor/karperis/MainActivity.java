/*
 * Starts a Capacitor bridge activity that picks its web content before the WebView exists. It uses
 * a downloaded (OTA) bundle directory written to the "serverBasePath" preference, or the bundled
 * assets when that key is removed. A failure counter rolls back to the assets after two launches
 * that never confirmed a boot, and a 25-second timer does the same within one launch. The Shell
 * interface lets the page read versions, confirm its boot, trigger bundle reloads, and stream
 * Base64 chunks into backup and export files. Separately, a background check offers a newer APK,
 * downloads it with DownloadManager, and installs it only after size and signature checks.
 */
package sk.syronor.karperis;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Base prefix for the APK info URL, also handed to the page by Shell.apiBase().
     */
    private static final String API_BASE = "https://maps.example/kcp-mapa-dna/";

    public static volatile String pendingDeepLink;
    /**
     * Written by bootOk on the JavaScript interface thread and read by the fallback timer on the
     * main thread, so volatile makes the write visible there.
     */
    private volatile boolean booted = false;
    /**
     * True only when onCreate chose an OTA directory. It gates failure counting, the 25-second
     * fallback and which version webVersion reports.
     */
    private boolean usingOta = false;
    /**
     * Version of the web bundle chosen at this launch, fixed in onCreate. Passed to
     * web.pendingVersion by updateReady and reloadNow.
     */
    private String runningVersion = "0";
    private KcpWeb web;
    /**
     * JavascriptInterface methods run on a WebView background thread, so work that touches the
     * activity or bridge is posted through this main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the WebView's geolocation callback while the runtime permission dialog is open. It is
     * answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private static final int GEO_PERMISSION_CODE = 101;
    private KarperisSonarBridge sonarBridge;
    private KarperisBoatBridge boatBridge;
    private KarperisWifi boatWifi;
    private KarperisTtsBridge tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // KcpWeb vyberie zdroj obsahu (OTA/asset) a rollback PRED super.onCreate.
        web = new KcpWeb(this);
        SharedPreferences csp = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE);
        String dir = null;
        // Example: launch 1 uses OTA and dies before bootOk (counter 1), launch 2 does the same
        // (counter 2), and launch 3 sees 2, marks the bundle bad and leaves dir null, so the
        // assets load.
        if (web.fails() >= 2) {          // 2 po sebe zlyhané bootovania nového webu -> rollback
            web.markBad();
        } else {
            dir = web.activeDir();
        }
        // dir is also null when activeDir has no bundle to offer. In that case no failure is
        // counted and no fallback timer is armed.
        if (dir != null) {
            csp.edit().putString("serverBasePath", dir).apply();
            web.failInc();               // spočíta sa každé otvorenie; pri úspešnom boote vynuluje bootOk()
            usingOta = true;
        } else {
            // With the key removed, the bridge falls back to the assets. This also clears a path
            // left by an earlier launch.
            csp.edit().remove("serverBasePath").apply();
        }
        // Example: OTA in use with activeVersion "12" gives "12". When the assets are used, or
        // activeVersion is null, builtinVersion is taken instead.
        runningVersion = (usingOta && web.activeVersion() != null) ? web.activeVersion() : web.builtinVersion();
        // Cleanup errors are swallowed so that a storage problem cannot stop startup.
        try { web.cleanup(); } catch (Exception ignore) {}

        // Must come after the preference writes above, since the bridge is created here and starts
        // from whatever serverBasePath holds.
        super.onCreate(savedInstanceState);

        // Chrome DevTools: chrome://inspect -> WebView appky, only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Ak hlavný rámec zo serverBasePath nejde načítať (HTTP 4xx/5xx alebo sieťová chyba),
        // web sa prepne späť (najprv OTA adresár, potom assety).
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                super.onReceivedHttpError(view, request, error);
                // Only main-frame failures count, so a missing image or script does not swap the
                // whole web source. Codes below 400 are ignored.
                if (request != null && request.isForMainFrame() && error != null && error.getStatusCode() >= 400) recoverWeb();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request != null && request.isForMainFrame()) recoverWeb();
            }
        });

        // The names passed to addJavascriptInterface become global objects in the page, for
        // example window.AndroidShell.
        WebView wv = getBridge().getWebView();
        // JS rozhrania pre web.
        wv.addJavascriptInterface(new Shell(), "AndroidShell");
        sonarBridge = new KarperisSonarBridge(this);
        wv.addJavascriptInterface(sonarBridge, "AndroidLive");
        boatBridge = new KarperisBoatBridge(this);
        wv.addJavascriptInterface(boatBridge, "AndroidBoat");
        boatWifi = new KarperisWifi(this);
        // The Wi-Fi helper is started here but not exposed to JavaScript. onDestroy stops it.
        boatWifi.start();
        tts = new KarperisTtsBridge(this);
        wv.addJavascriptInterface(tts, "AndroidTts");

        // Ak sa po 25 s nezavolal bootOk() zo stránky, OTA web sa berie ako zlyhaný.
        if (usingOta) armFallback();

        // OTA aktualizácia webu: kontrola na pozadí.
        web.checkAsync();
        checkApkUpdate();
    }

    /**
     * Called from WebViewClient callbacks on the main thread, so lastRecover and recoverN need no
     * locking. elapsedRealtime counts from device boot, so with lastRecover at 0 the first error
     * normally passes the 8-second debounce.
     */
    private void recoverWeb() {
        final long now = SystemClock.elapsedRealtime();
        if (now - lastRecover < 8000) return;       // debounce opakovaných chýb
        // Example: errors at 0 s (OTA directory retried), 5 s (ignored) and 10 s (assets). After
        // more than 60 s without errors, the next one starts again with the OTA directory.
        if (now - lastRecover > 60000) recoverN = 0;
        lastRecover = now;
        final int n = recoverN++;
        ui.post(() -> {
            try {
                SharedPreferences sp = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE);
                // If activeDir returns null even on the first attempt, the assets are used at
                // once.
                String dir = (n == 0) ? web.activeDir() : null;  // 1. pokus -> OTA web; ďalšie -> assety
                // The preference write keeps the next launch consistent with what the bridge is
                // now showing.
                if (dir != null) { sp.edit().putString("serverBasePath", dir).apply(); getBridge().setServerBasePath(dir); }
                else { sp.edit().remove("serverBasePath").apply(); getBridge().setServerAssetPath("public"); }
            } catch (Exception ignore) {}
        });
    }

    private long lastRecover = 0L;
    private int recoverN = 0;

    // Po 25 s bez bootOk() sa OTA web označí ako zlý a načítajú sa assety.
    private void armFallback() {
        // One-shot timer, never cancelled. It only checks booted when it fires, so a bootOk at any
        // time within 25 s makes it a no-op.
        ui.postDelayed(() -> {
            if (!booted) {
                // markBad plus removing the key makes the next launch start from the assets as
                // well, not just this one.
                web.markBad();
                getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit().remove("serverBasePath").apply();
                getBridge().setServerAssetPath("public");
            }
        }, 25000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The chrome client is replaced on every onStart. Extending BridgeWebChromeClient keeps
        // Capacitor's other chrome handling.
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Ak je povolenie uz udelene v aplikacii, nic sa nepyta.
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // retain=false means the WebView does not remember the answer, so each later
                    // prompt comes back here and is answered from the app permission.
                    cb.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = cb; pendingGeoOrigin = origin;
                    // Both location permissions are requested. Only the first result, fine
                    // location, decides the answer given to the page.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            GEO_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sonarBridge != null) sonarBridge.stop();
        if (boatBridge != null) boatBridge.disconnect();
        if (boatWifi != null) boatWifi.stop();
        if (tts != null) tts.shutdown();
        // unregisterReceiver throws if the receiver is no longer registered; that exception is
        // ignored.
        if (downloadReceiver != null) { try { unregisterReceiver(downloadReceiver); } catch (Exception ignore) {} downloadReceiver = null; }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GEO_PERMISSION_CODE && pendingGeoCallback != null) {
            // An empty result array, as when the request is cancelled, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so a later result with the same code cannot invoke a stale callback.
            pendingGeoCallback = null; pendingGeoOrigin = null;
        }
    }

    // Spusti JS vo WebView (na UI vlákne).
    public void runJs(final String js) {
        // Callable from any thread. The script runs on the UI thread, its result is discarded and
        // any error is dropped.
        runOnUiThread(() -> { try { getBridge().getWebView().evaluateJavascript(js, null); } catch (Exception ignore) {} });
    }

    // ── Jednoduchá aktualizácia APK ───────────────────────────────────────
    // Porovnáme lokálnu versionCode s kcp-version.json na serveri; ak je novšia, ponúkneme
    // stiahnutie a inštaláciu.
    private static final String APK_INFO_URL = API_BASE + "kcp-version.json";
    /**
     * Request code of the unknown-sources settings screen, matched in onActivityResult to retry
     * the install.
     */
    private static final int REQ_INSTALL_PERMISSION = 102;
    /**
     * Set to the expected destination when the download is queued. It is replaced by
     * DownloadManager's local path when the download succeeds.
     */
    private String downloadedApkPath;

    private void checkApkUpdate() {
        // Runs on its own thread because the network cannot be used on the main thread. Any
        // failure, such as a timeout, bad JSON or a missing key, ends the check silently.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(APK_INFO_URL).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                StringBuilder sb = new StringBuilder();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally { conn.disconnect(); }

                JSONObject j = new JSONObject(sb.toString());
                // Example: server versionCode 42, local 41, and an apk link on the expected site
                // means the dialog is shown. Equal or lower means nothing happens.
                int serverVersion = j.getInt("versionCode");
                String apkUrl = j.getString("apk");

                // Stays 0 if the package lookup fails, so any positive server version is then
                // offered.
                int localVersion = 0;
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    localVersion = (int) pi.getLongVersionCode();
                } catch (Exception ignored) {}

                // An APK link outside the expected site prefix is ignored even when the version is
                // newer.
                if (serverVersion > localVersion && apkUrl.startsWith("https://maps.example/")) {
                    runOnUiThread(() -> showUpdateDialog(apkUrl));
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Runs on the UI thread. "Later" just closes the dialog, and since checkApkUpdate is only
     * called from onCreate, the offer comes back on the next onCreate.
     */
    private void showUpdateDialog(String apkUrl) {
        new AlertDialog.Builder(this)
            .setTitle("Nová verzia appky")
            .setMessage("Je dostupná nová verzia KCP Mapa dna. Chceš ju nainštalovať?")
            .setPositiveButton("Aktualizovať", (d, w) -> downloadAndInstall(apkUrl))
            .setNegativeButton("Neskôr", null)
            .show();
    }

    private void downloadAndInstall(String apkUrl) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable; the update is then
        // dropped without a message.
        if (dir == null) return;
        // Unikátny názov súboru; receiver spracuje len broadcast s id tohto sťahovania.
        String fileName = "kcp-update-" + System.currentTimeMillis() + ".apk";
        downloadedApkPath = dir.getAbsolutePath() + "/" + fileName;
        File f = new File(downloadedApkPath);
        if (f.exists()) f.delete();

        final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
        req.setTitle("KCP Mapa dna – aktualizácia");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes into the app-specific external directory, which needs no storage
        // permission.
        req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        final long downloadId = dm.enqueue(req);

        // Registered without a Handler, so onReceive runs on the main thread. That is why
        // installApk can show dialogs directly.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Spracuj LEN náš download.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                // One-shot: the receiver removes itself before doing any work.
                try { unregisterReceiver(this); } catch (Exception ignored) {}
                downloadReceiver = null;
                // Status SUCCESSFUL -> vezmi cestu k súboru; iný status -> informuj užívateľa.
                try {
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                String uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    if (uri != null && uri.startsWith("file://"))
                                        downloadedApkPath = Uri.parse(uri).getPath();
                                } else {
                                    runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Sťahovanie zlyhalo")
                                        .setMessage("Novú verziu appky sa nepodarilo stiahnuť. Skús to znova pri pripojení na internet.")
                                        .setPositiveButton("OK", null)
                                        .show());
                                    return;
                                }
                            }
                        } finally { c.close(); }
                    }
                } catch (Exception ignored) {}
                // Also reached when the cursor is null or empty or the query throws. installApk's
                // own checks then decide.
                installApk();
            }
        };
        // From Tiramisu on, registerReceiver takes an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    // Držíme referenciu na dynamický receiver, aby sa dal odregistrovať.
    private BroadcastReceiver downloadReceiver;

    private void installApk() {
        File f = new File(downloadedApkPath);
        // Po prerušenom sťahovaní môže byť súbor čiastočný -> vyžadujeme minimálnu veľkosť.
        boolean looksValid = f.exists() && f.length() >= 1_000_000L && hasOwnSignature(f);
        if (!looksValid) {
            new AlertDialog.Builder(this)
                .setTitle("Aktualizácia zlyhala")
                .setMessage("Stiahnutý súbor appky je neúplný. Skús to znova alebo stiahni appku zo stránky maps.example/kcp-mapa-dna/appka.")
                .setPositiveButton("OK", null)
                .show();
            return;
        }
        // From Android O, installing needs the per-app unknown-sources permission. The settings
        // screen returns to onActivityResult, which retries with doInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                .setTitle("Povolenie na inštaláciu")
                .setMessage("Aby sa appka mohla aktualizovať, povoľ jej v Nastaveniach inštaláciu z tohto zdroja (raz).")
                .setPositiveButton("Otvoriť Nastavenia", (d, w) -> {
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, REQ_INSTALL_PERMISSION);
                })
                .setNegativeButton("Zrušiť", null)
                .show();
            return;
        }
        doInstall(f);
    }

    // Stiahnutý balík musí mať rovnaký názov balíka a podpis ako bežiaca appka.
    private boolean hasOwnSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null for a file that does not parse as an APK, which
            // counts as a failure here.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order. Any
            // exception above also yields false.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private void doInstall(File f) {
        // Checked again because onActivityResult calls this directly, skipping installApk.
        if (!hasOwnSignature(f)) return;
        // The authority is the package name plus ".fileprovider". The read grant flag lets the
        // system installer open the content URI.
        Uri apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted. The installer is started whenever the file still exists and
        // passes doInstall's signature check.
        if (requestCode == REQ_INSTALL_PERMISSION && downloadedApkPath != null) {
            File f = new File(downloadedApkPath);
            if (f.exists()) doInstall(f);
        }
    }

    public static void saveLocationForWidget(Context context, double lat, double lon) {}

    public void stopSwipeRefresh() {}

    /**
     * Its methods run on the WebView's JavaScript thread. Those touching the session maps are
     * synchronized, so chunk writes for one id are serialized.
     */
    private class Shell {
        /**
         * Open backup sessions: id to [OutputStream, MediaStore Uri or File]. Ids start at 1,
         * because 0 is the failure value returned to JavaScript.
         */
        private final Map<Integer, Object[]> bk = new HashMap<>();
        private int bkSeq = 0;
        /**
         * Open export sessions: id to [OutputStream, Uri or File, mime type], numbered separately
         * from backups.
         */
        private final Map<Integer, Object[]> sh = new HashMap<>();
        private int shSeq = 0;

        @JavascriptInterface public String apiBase() { return API_BASE; }
        // Výrobca + model zariadenia.
        @JavascriptInterface public String device() { return Build.MANUFACTURER + " " + Build.MODEL; }
        /**
         * Reports the OTA bundle's version only when this launch uses it and activeVersion is
         * known; otherwise the built-in version.
         */
        @JavascriptInterface public String webVersion() { String v = usingOta ? web.activeVersion() : null; return v != null ? v : web.builtinVersion(); }
        /**
         * The page must call this once it has loaded. It neutralizes the 25-second fallback and
         * resets the failure counter, so two new failures are needed before the next rollback.
         */
        @JavascriptInterface public void bootOk() { booted = true; if (usingOta) web.failReset(); }
        @JavascriptInterface public String updateReady() {
            // An exception yields an empty string, the same value reloadNow treats as "nothing
            // pending".
            try { return web.pendingVersion(runningVersion); } catch (Exception e) { return ""; }
        }
        // "stav|číslo"; pri chybe "failed|-1".
        @JavascriptInterface public String updateStatus() {
            try { return web.status(); } catch (Exception e) { return "failed|-1"; }
        }

        @JavascriptInterface public void setToken(final String tok) {
            try {
                web.setToken(tok);
                // A new check runs right after the token changes.
                web.checkAsync();
            } catch (Exception e) {}
        }

        // Manuálna kontrola aktualizácie webu.
        @JavascriptInterface public void checkUpdate() {
            try { web.checkAsync(); } catch (Exception e) {}
        }

        // Prepne na stiahnutý OTA web a znovu vytvorí Activity; false, ak nie je čo načítať.
        @JavascriptInterface public boolean reloadNow() {
            String dir = web.activeDir();
            // Both an OTA directory and a non-empty pending version are required. Otherwise the
            // page gets false and nothing changes.
            if (dir == null || web.pendingVersion(runningVersion).isEmpty()) return false;
            // true is returned before the recreate runs. recreate repeats onCreate, including the
            // failure counting and fallback timer for the new bundle.
            ui.post(() -> { try {
                getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit()
                        .putString("serverBasePath", dir).apply();
                recreate();
            } catch (Throwable t) {   // chyba sa uloží do kcp_web/reloadErr
                getSharedPreferences("kcp_web", MODE_PRIVATE).edit().putString("reloadErr", String.valueOf(t)).apply();
            } });
            return true;
        }

        // versionName (versionCode).
        @JavascriptInterface public String appVersion() {
            try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                return pi.versionName + " (" + pi.getLongVersionCode() + ")"; }
            catch (Exception e) { return "?"; }
        }

        // ── Zálohy po častiach v Base64: Android 10+ cez MediaStore (Download/KCP-zaloha),
        //    staršie verzie do priečinka appky.

        @JavascriptInterface public synchronized int backupBegin(String meno) {
            try {
                // Every character outside letters, digits, dot, underscore and dash becomes "_",
                // e.g. "my backup/1.csv" becomes "my_backup_1.csv", so the name cannot leave the
                // folder.
                meno = meno.replaceAll("[^A-Za-z0-9._-]", "_");
                OutputStream out; Object id;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver cr = getContentResolver();
                    Uri coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    String adr = Environment.DIRECTORY_DOWNLOADS + "/KCP-zaloha";
                    // Deletes an earlier entry with the same name under Download/KCP-zaloha first,
                    // so the new file does not sit beside an older copy.
                    try { cr.delete(coll, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[]{ meno, adr + "%" }); }
                    catch (Exception ignoreCh){}
                    ContentValues vv = new ContentValues();
                    vv.put(MediaStore.MediaColumns.DISPLAY_NAME, meno);
                    vv.put(MediaStore.MediaColumns.MIME_TYPE, meno.endsWith(".zip") ? "application/zip" : "text/csv");
                    vv.put(MediaStore.MediaColumns.RELATIVE_PATH, adr);
                    // IS_PENDING=1 keeps the entry hidden from other apps until backupEnd clears
                    // it.
                    vv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = cr.insert(coll, vv);
                    if (uri == null) return 0;
                    out = cr.openOutputStream(uri);
                    id = uri;
                } else {
                    // Before Android Q the file goes to the app-specific external directory under
                    // "zaloha", with no MediaStore entry.
                    File fil = new File(getExternalFilesDir(null), "zaloha");
                    fil.mkdirs();
                    File f = new File(fil, meno);
                    out = new FileOutputStream(f);
                    id = f;
                }
                if (out == null) return 0;
                int i = ++bkSeq;
                bk.put(i, new Object[]{ out, id });
                return i;
            }
            catch(Exception e){ return 0; }
        }

        @JavascriptInterface public synchronized boolean backupChunk(int i, String base64) {
            // Each chunk is decoded on its own, so every chunk except the last should be a
            // multiple of 4 Base64 characters; e.g. 8 characters decode to 6 bytes.
            Object[] vst=bk.get(i); if(vst==null)return false; 
            // Invalid Base64 returns false but leaves the session open until backupEnd or
            // backupAbort.
            try{ ((OutputStream)vst[0]).write(Base64.decode(base64,Base64.DEFAULT)); 
            return true; } 
            catch(Exception e) { return false; } 
        } 

        @JavascriptInterface public synchronized boolean backupEnd(int i) {
            // The session is removed before closing, so the id is finished even if close or the
            // update fails.
            Object[] vst=bk.remove(i); if(vst==null)return false; 
            try{ ((OutputStream)vst[0]).close();
            // Clearing IS_PENDING publishes the MediaStore entry. A plain File needs no further
            // step.
            if(vst[1]instanceof Uri){ ContentValues vv = new ContentValues(); vv.put(MediaStore.MediaColumns.IS_PENDING,0); getContentResolver().update((Uri)vst[1],vv,null,null); }
            return true; } 
            catch(Exception e) { return false; } 
        }

        // Zruší zápis a zmaže čiastočný súbor.
        @JavascriptInterface public synchronized void backupAbort(int i){ Object[] vst=bk.remove(i);if(vst==null)return;
          try{ ((OutputStream)vst[0]).close(); }
          catch(Exception e){ }
          try{ if(vst[1]instanceof Uri)getContentResolver().delete((Uri)vst[1],null,null); else if(vst[1]instanceof File)((File)vst[1]).delete(); }
          catch(Exception e){ }
        }

        // ── Export a zdieľanie: rovnaký zápis po častiach (Download/KCP-export), po dokončení
        //    sa otvorí výber aplikácie na zdieľanie.
        @JavascriptInterface public synchronized int shareBegin(String meno,String mime){ try{
          meno=meno.replaceAll("[^A-Za-z0-9._-]","_");
          // A null or empty mime type falls back to application/octet-stream. The value is stored
          // in the session for the share intent.
          if(mime==null||mime.isEmpty())mime="application/octet-stream";
          OutputStream out; Object id; 
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr=getContentResolver(); 
            Uri coll=MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            String adr=Environment.DIRECTORY_DOWNLOADS+"/KCP-export";
            // Same replace-by-name step as for backups, here inside Download/KCP-export.
            try{cr.delete(coll,MediaStore.MediaColumns.DISPLAY_NAME+"=? AND "+MediaStore.MediaColumns.RELATIVE_PATH+" LIKE ?",new String[]{meno,adr+"%"});}catch(Exception ig){}
            ContentValues vv=new ContentValues(); 
            vv.put(MediaStore.MediaColumns.DISPLAY_NAME,meno);
            vv.put(MediaStore.MediaColumns.MIME_TYPE,mime); 
            vv.put(MediaStore.MediaColumns.RELATIVE_PATH,adr);  
            vv.put(MediaStore.MediaColumns.IS_PENDING,1); 
            Uri uri=cr.insert(coll,vv);
            if(uri==null)return 0; 
            out=cr.openOutputStream(uri); 
            id=uri; 
          } 
          else {  
            // Before Android Q exports go to "share" in the app-specific external directory and
            // are shared later through FileProvider.
            File fil=new File(getExternalFilesDir(null),"share");
            fil.mkdirs(); 
            File f=new File(fil,meno); 
            out=new FileOutputStream(f); 
            id=f;  
          } 
          if(out==null)return 0; 
          int i=++shSeq; 
          sh.put(i,new Object[]{ out, id, mime }); 
          return i; 
        } 
        catch(Exception e){ return 0; } 
      }  

      /**
       * Same chunk rule as backupChunk: each call's Base64 is decoded and appended on its own.
       */
      @JavascriptInterface public synchronized boolean shareChunk(int i, String base64){  Object[] vst=sh.get(i); if(vst==null)return false;
        try{ ((OutputStream)vst[0])
        .write(Base64.decode(base64,Base64.DEFAULT)); 
        return true; } 
        catch(Exception e) { return false; } 
      }

      @JavascriptInterface public synchronized boolean shareEnd(int i, String subjStr){
        // The session is removed first, so a failed close or publish still ends it, and the method
        // returns false.
        Object[] vst=sh.remove(i); if(vst==null)return false; 
        try {
        ((OutputStream)vst[0]).close(); 
        String mime=(String)vst[2]; 
        Uri uri;
        if(vst[1]instanceof Uri){
          ContentValues vv = new ContentValues(); 
          vv.put(MediaStore.MediaColumns.IS_PENDING,0); 
          getContentResolver().update((Uri)vst[1],vv,null,null);
          uri=(Uri)vst[1];
        }
        else {
          // A plain File has to be wrapped by FileProvider before another app can read it. The
          // MediaStore Uri above is used as is.
          uri = FileProvider.getUriForFile(MainActivity.this,getApplicationContext().getPackageName()+".fileprovider",(File)vst[1]);
        } 
        // A null subject becomes the default title, used both as the email subject and the chooser
        // title.
        String subj=subjStr==null?"KCP Mapa dna":subjStr; 
        runOnUiThread(()->{try{
          Intent s=new Intent(Intent.ACTION_SEND);
          s.setType(mime);
          s.putExtra(Intent.EXTRA_STREAM,uri);
          s.putExtra(Intent.EXTRA_SUBJECT,subj); 
          s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
          Intent ch=Intent.createChooser(s,subj); 
          // The read grant is set on both the inner intent and the chooser, so the chosen app
          // receives access to the URI.
          ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
          MainActivity.this.startActivity(ch);
        }
        catch(Exception e){} }); 
        // true means the file was finished and published. The chooser starts later on the UI
        // thread, and its errors are dropped.
        return true; 
        } 
        catch(Exception e) { return false; } 
      }

      @JavascriptInterface public synchronized void shareAbort(int i) {
        // Same cleanup as backupAbort: unknown ids are ignored and the partial export is deleted.
        Object[] vst = sh.remove(i); if (vst == null) return;
        try { ((OutputStream)vst[0]).close(); } catch (Exception e) {}
        try { if (vst[1] instanceof Uri) getContentResolver().delete((Uri)vst[1], null, null);
              else if (vst[1] instanceof File) ((File)vst[1]).delete(); } catch (Exception e) {}
      }

      @JavascriptInterface public void openUrl(String url) {
        // Only https links are opened. Null or any other scheme is silently ignored.
        if (url == null || !url.startsWith("https://")) return;
        try { Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              // NEW_TASK lets the external app open in its own task.
              in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              MainActivity.this.startActivity(in); }
        catch (Exception e) {}
      }
    }
}
