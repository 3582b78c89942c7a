/*
 * Checks the app-update and sonar Wi-Fi paths by staging Robolectric's system services before each
 * launch: the version file on the update server, the DownloadManager request and the file it
 * writes, package archive info and signatures, and Wi-Fi connection info, networks and scan
 * results. Update tests follow the dialog chain from the offer through the completion broadcast to
 * the installer or the settings screen. Wi-Fi tests read the scripts sent to the page, the saved
 * BSSID and the registered network callbacks.
 */
package sk.syronor.karperis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 10 and 12: the app's own update and the sonar's Wi-Fi. */
public class SystemTest extends AppTest {
    private static final String PACKAGE = "sk.syronor.karperis";
    /**
     * Two distinct signatures; acceptOffer gives the installed app OWN, so an archive signed with
     * OTHER does not match.
     */
    private static final Signature OWN = new Signature("0102"), OTHER = new Signature("0304");

    @Test
    public void apkOfferNeedsAHigherVersionCodeAndTheAppsOwnHost() throws Exception {
        // versionCode 1 is not higher than the app's own (appVersion is "1.0 (1)"), so no offer is
        // made.
        serve("kcp-mapa-dna/kcp-version.json", "{\"versionCode\": 1, \"apk\": \"https://maps.example/a.apk\"}".getBytes());
        launch();
        // Real sleeps let the background version check finish.
        Thread.sleep(500);
        // A higher code on a host other than maps.example is also refused.
        serve("kcp-mapa-dna/kcp-version.json", "{\"versionCode\": 2, \"apk\": \"https://maps.example.org/a.apk\"}".getBytes());
        launch();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedSmallOrForeignDownloadsShowTheirDialogs() throws Exception {
        // Installs are allowed from the start, so every dialog here comes from the download or its
        // checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Three offers in turn: a failed status, a 999,999-byte file, and a file signed with
        // OTHER; a 2,000,000-byte file signed with OWN passes in the other test.
        complete(acceptOffer(2_000_000, OWN), DownloadManager.STATUS_FAILED);
        assertEquals("Sťahovanie zlyhalo", shownTitle());
        complete(acceptOffer(999_999, OWN), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Aktualizácia zlyhala", shownTitle());
        complete(acceptOffer(2_000_000, OTHER), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Aktualizácia zlyhala", shownTitle());
        // None of the three may start the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newerApkIsOfferedDownloadedCheckedAndInstalledOnceInstallsAreAllowed() throws Exception {
        // Installs are not yet allowed, so a good download first asks for that permission.
        complete(acceptOffer(2_000_000, OWN), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Povolenie na inštaláciu", shownTitle());
        // The positive button opens the unknown-sources settings for this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // Coming back from settings starts the installer for the waiting file.
        shadowOf(app.get()).receiveResult(settings, 0, null);
        assertInstallerStarted();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        long id = acceptOffer(2_000_000, OWN);
        // A completion broadcast for another id starts nothing; only the enqueued id starts the
        // installer.
        complete(id + 1, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertInstallerStarted();
    }

    /**
     * The installer is a VIEW intent with the APK MIME type, served through the app's file
     * provider with a read grant.
     */
    private static void assertInstallerStarted() {
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().startsWith("content://sk.syronor.karperis.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void joinedSonarWifiIsRememberedToldToThePageAndAnnounced() throws Exception {
        WifiInfo info = connectedTo("Deeper Quest 7", "12:34:56:78:9a:bc");
        Network net = network("192.168.10.2");
        launch();
        // At launch the page is told at once that the Wi-Fi is up, together with the SSID.
        assertEquals("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(true,'Deeper Quest 7')", lastJs());
        // The BSSID of a joined sonar network is saved.
        assertEquals("12:34:56:78:9a:bc", prefs("kcp_wifi").getString("bssid", null));
        // After 10 seconds the SSID is sent again through KCPWifi.ssid, and the network is kept in
        // KarperisWifi.boatNet.
        idleFor(10);
        assertEquals("window.KCPWifi&&KCPWifi.ssid&&KCPWifi.ssid('Deeper Quest 7')", lastJs());
        assertEquals(net, KarperisWifi.boatNet);
    }

    @Test
    public void visibleSonarWifiIsRequestedAndItsStateToldToThePage() throws Exception {
        // Connected to a non-sonar network, with location permission and three scanned sonar SSIDs
        // at signal levels -40, -60 and -70.
        connectedTo("Doma", "02:00:00:00:00:00");
        network("192.168.1.5");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(wifi()).setScanResults(List.of(scan("Deeper Pro 1", -40), scan("Deeper Spark 3", -60), scan("Deeper Quest 2", -70)));
        launch();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // The request's SSID prefix is Deeper Spark, not that of the strongest scan, Deeper Pro 1.
        assertEquals("Deeper Spark", requestedSsidPattern(cb));
        Network net = ShadowNetwork.newInstance(9);
        // onAvailable reports the full scanned SSID to the page, and no BSSID is saved for a
        // requested network.
        cb.onAvailable(net);
        idleFor(0);
        assertEquals("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(true,'Deeper Spark 3')", lastJs());
        assertNull(prefs("kcp_wifi").getString("bssid", null));
        // onLost reports false and removes the callback; after 10 seconds a new request is
        // registered.
        cb.onLost(net);
        idleFor(0);
        assertEquals("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(false)", lastJs());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        idleFor(10);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    /** Launches with a newer APK on offer, accepts it and lets the download write a file of that size. */
    private long acceptOffer(int size, Signature signature) throws Exception {
        // A higher versionCode on the app's own host, as an offer requires.
        serve("kcp-mapa-dna/kcp-version.json", "{\"versionCode\": 2, \"apk\": \"https://maps.example/kcp.apk\"}".getBytes());
        // Resetting first means that waitFor sees only the dialog from this launch.
        ShadowAlertDialog.reset();
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Nová verzia appky", shownTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        ShadowDownloadManager dm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        long id = 0;
        // The newest request is the highest id below 100 that the shadow knows.
        for (long i = 1; i < 100; i++) if (dm.getRequest(i) != null) id = i;
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        assertEquals("https://maps.example/kcp.apk", request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The download's result is simulated as size zero bytes at the request's destination.
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signatures = new Signature[] {signature};
        // The archive info gives the checks the package name and the chosen signature, and the
        // installed package gets OWN to compare against.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {OWN};
        return id;
    }

    private void complete(long id, int status) {
        ShadowDownloadManager dm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        // Sets the status only when the request exists, so an unknown id still gets its broadcast.
        if (dm.getRequest(id) != null) shadowOf(dm.getRequest(id)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver's work before the caller checks dialogs or intents.
        idleFor(0);
    }

    private static String shownTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog is showing.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : null;
    }

    /** The SSID prefix of the Wi-Fi request behind that callback (the shadow keeps it private). */
    private static String requestedSsidPattern(ConnectivityManager.NetworkCallback cb) throws Exception {
        // networkCallbacks is a static field, hence get(null); these lookups break if Robolectric
        // renames networkCallbacks or request.
        Field callbacks = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        callbacks.setAccessible(true);
        Object registration = ((Map<?, ?>) callbacks.get(null)).get(cb);
        Field request = registration.getClass().getDeclaredField("request");
        request.setAccessible(true);
        return ((WifiNetworkSpecifier) ((NetworkRequest) request.get(registration)).getNetworkSpecifier()).ssidPatternMatcher.getPath();
    }

    private String lastJs() { return shadowOf(webView()).getLastEvaluatedJavascript(); }

    private static WifiManager wifi() { return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class); }

    private static WifiInfo connectedTo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi()).setConnectionInfo(info);
        wifi().setWifiEnabled(true);
        return info;
    }

    /** A Wi-Fi network with that address. */
    private static Network network(String address) {
        // Network id 5 with Wi-Fi transport, a connected TYPE_WIFI info and the address in a /24
        // link.
        Network net = ShadowNetwork.newInstance(5);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address + "/24"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(net, caps);
        shadowOf(cm).setLinkProperties(net, link);
        return net;
    }

    private static ScanResult scan(String ssid, int level) {
        // Only the SSID and the signal level are set; other fields keep their defaults.
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        return r;
    }
}
