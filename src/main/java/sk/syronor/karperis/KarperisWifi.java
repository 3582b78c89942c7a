/*
 * Keeps the phone attached to a Deeper device's Wi-Fi on Android 10+ by running a tick every 10
 * seconds on the main looper. Each tick adopts a Wi-Fi network the system already holds with a
 * 192.168.10.x address. Failing that, when a Deeper SSID appears in the scan results, it files a
 * NetworkRequest pinned to the SSID/BSSID saved in the "kcp_wifi" preferences, or to an SSID
 * prefix. The request's callback stores the network in the static boatNet, saves SSID/BSSID, plays
 * a tone and reports to the web page through activity.runJs. Loss or unavailability unregisters
 * the callback so a later tick can retry. start() must be called before any tick runs, and stop()
 * cancels the timer and releases the request.
 */
package sk.syronor.karperis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import androidx.core.content.ContextCompat;

/**
 * Natívne pripájanie na Wi-Fi zariadenia Deeper (Quest/Spark), Android 10+.
 * Pamätá si SSID a BSSID siete, ku ktorej sa pripojil, a nabudúce žiada
 * pripojenie práve k nej.
 *
 * Detekcia: Wi-Fi sieť s klientskou IP 192.168.10.x = sieť zariadenia.
 */
public class KarperisWifi {

    /**
     * These prefixes are the only test for a device network in scan results, in the current SSID
     * and in the first-time request pattern.
     */
    private static final String PREFIX = "Deeper Quest";
    private static final String PREFIX_SPARK = "Deeper Spark";

    /**
     * Written from the network callback and read by tick on the main thread, hence volatile;
     * static and package-visible, so it is shared across instances.
     */
    volatile static Network boatNet = null;

    private final MainActivity activity;
    /**
     * The tick and every follow-up posted from the network callbacks run on this main-thread
     * handler, so cb and the preferences are changed from one thread only.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private ConnectivityManager cm;
    /**
     * While non-null, a request is outstanding or its network is up, and tick will not file
     * another one.
     */
    private ConnectivityManager.NetworkCallback cb;
    private WifiManager wm;
    /**
     * Guards against a second start() and stops the self-rescheduling tick once cleared.
     */
    private boolean running = false;

    public KarperisWifi(MainActivity a) { this.activity = a; }

    public void start() {
        // WifiNetworkSpecifier exists only from API 29, so on older systems nothing starts and
        // running stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (running) return;
        running = true;
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The first tick runs at once, and each tick posts the next one.
        tick();
    }

    public void stop() {
        running = false;
        // Dropping every pending message removes the queued tick and any release or UI lambda
        // posted by the callbacks.
        h.removeCallbacksAndMessages(null);
        release();
    }

    /**
     * Holds the last "ssid" and "bssid", written by rememberCurrent/rememberFrom and read by
     * request().
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("kcp_wifi", Context.MODE_PRIVATE);
    }

    /** Periodický tepot: udrž spojenie a včas naskoč späť. */
    private void tick() {
        if (!running) return;
        try {
            if (boatNet != null) announceSsid();          // povedz appke SSID aktuálnej siete
            // Spojenie bez nášho callbacku, ktoré už systém nemá, zahoď.
            if (cb == null && boatNet != null && findBoatWifi() == null) {
                boatNet = null;                                // sieť už neexistuje
            }
            // A new connection is attempted only when none is known, no request is pending and
            // Wi-Fi is switched on.
            if (boatNet == null && cb == null && wm != null && wm.isWifiEnabled()) {
                String cur = currentSsid();
                Network net = findBoatWifi();
                // If the current SSID matches but no 192.168.10.x network exists yet, only the
                // identifiers are saved and boatNet stays null, so the next tick checks again.
                if (net != null || (cur != null && (cur.startsWith(PREFIX) || cur.startsWith(PREFIX_SPARK)))) {
                    // už pripojené (systémom alebo appkou) - iba to zapamätaj
                    rememberCurrent();
                    if (net != null) {               // systém sieť zariadenia už má
                        boatNet = net;
                        String bs = bestBoatSsid();
                        String js = bs != null ? jsString(bs) : "null";
                        // The guarded call does nothing when the page has not defined KCPWifi.on.
                        activity.runJs("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(true," + js + ")");
                    }
                } else if (boatVisible()) {
                    // request() sets cb, which makes the following ticks skip this block until
                    // release() clears it.
                    request(); // zariadenie je v dosahu - požiadaj o pripojenie
                }
            }
        } catch (Exception ignored) {}
        // Rescheduling sits outside the try, so an exception in one tick never ends the loop.
        h.postDelayed(this::tick, 10000);
    }

    /** Najlepšie známe SSID zariadenia: aktuálne pripojené, inak najsilnejšie
     *  dostupné Deeper, inak aktuálne (null ak nie je pripojené). */
    private String bestBoatSsid() {
        String cur = currentSsid();
        if (cur != null && (cur.startsWith(PREFIX) || cur.startsWith(PREFIX_SPARK)))
            return cur;
        try {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || wm == null) return cur;
            java.util.List<ScanResult> rs = wm.getScanResults();
            // The start value is below any real dBm level, so the first match always wins; with
            // levels -70 and -55, the -55 network is chosen.
            String best = null; int bestLvl = -1000;
            if (rs != null) for (ScanResult s : rs) {
                if (s.SSID != null && (s.SSID.startsWith(PREFIX) || s.SSID.startsWith(PREFIX_SPARK))
                        && s.level > bestLvl) { bestLvl = s.level; best = s.SSID; }
            }
            return best != null ? best : cur;
        } catch (Exception e) { return cur; }
    }

    /** Povedz appke SSID zariadenia. */
    private void announceSsid() {
        String s = bestBoatSsid();
        // bestBoatSsid can fall back to a non-Deeper current SSID, so the name is checked again
        // before announcing it.
        if (s == null || !(s.startsWith(PREFIX) || s.startsWith(PREFIX_SPARK))) return;
        activity.runJs("window.KCPWifi&&KCPWifi.ssid&&KCPWifi.ssid(" + jsString(s) + ")");
    }

    /** Textový reťazec ako JS literál v apostrofoch. */
    private static String jsString(String s) {
        StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') b.append("\\\\");
            else if (ch == '\'') b.append("\\'");
            else if (ch < 0x20 || ch == '"' || ch == '<' || ch == '>' || ch == 0x2028 || ch == 0x2029)
                b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('\'').toString();
    }

    private String currentSsid() {
        try {
            android.net.wifi.WifiInfo info = wm.getConnectionInfo();
            if (info == null) return null;
            String ssid = info.getSSID();
            // WifiInfo reports SSIDs wrapped in double quotes, so the quotes are stripped before
            // prefix checks.
            return ssid == null ? null : ssid.replace("\"", "");
        } catch (Exception e) { return null; }
    }

    /** Walk all Wi-Fi networks looking for a 192.168.10.x address. */
    private Network findBoatWifi() {
        if (cm == null) return null;
        try {
            // The first Wi-Fi network with an address in 192.168.10. is returned; IPv6 addresses
            // never match the prefix.
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp == null) continue;
                for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                    String a = la.getAddress().getHostAddress();
                    if (a.startsWith("192.168.10.")) return net;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void rememberCurrent() {
        try {
            android.net.wifi.WifiInfo info = wm.getConnectionInfo();
            // A null WifiInfo or SSID throws here; the catch swallows it and nothing is saved.
            String ssid = info.getSSID().replace("\"", "");
            String bssid = info.getBSSID();
            if (bssid == null || bssid.startsWith("02:00:00")) return; // skutočné BSSID nedostupné
            prefs().edit().putString("ssid", ssid).putString("bssid", bssid).apply();
        } catch (Exception ignored) {}
    }

    /** Vidím okolo našu Wi-Fi (potrebuje polohu). Inak nemá zmysel pýtať sa. */
    private boolean boatVisible() {
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false; // bez povolenia polohy sken nepoužívame
        }
        try {
            // Reads the system's latest cached scan; this class never starts a scan itself.
            java.util.List<ScanResult> results = wm.getScanResults();
            if (results == null) return false;
            for (ScanResult s : results) {
                if (s.SSID != null && (s.SSID.startsWith(PREFIX) || s.SSID.startsWith(PREFIX_SPARK))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void request() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        WifiNetworkSpecifier.Builder sb = new WifiNetworkSpecifier.Builder();
        // Saved identifiers come from a previous successful connection.
        String ssid = prefs().getString("ssid", null);
        String bssid = prefs().getString("bssid", null);
        // Both values are needed to pin the request to one device. Otherwise any SSID starting
        // with the prefix of the strongest visible device (PREFIX or PREFIX_SPARK) matches.
        if (ssid != null && bssid != null) {
            sb.setSsid(ssid).setBssid(MacAddress.fromString(bssid));
        } else {
            // First time (nothing saved yet): match the Wi-Fi by SSID prefix.
            String best = bestBoatSsid();
            // The Spark prefix is used only when the strongest visible Deeper network is a Spark;
            // every other case falls back to the Quest prefix.
            String prefix = best != null && best.startsWith(PREFIX_SPARK) ? PREFIX_SPARK : PREFIX;
            sb.setSsidPattern(new PatternMatcher(prefix, PatternMatcher.PATTERN_PREFIX));
        }
        // Removing the internet capability lets the request match a device access point that has
        // no internet. The system asks the user to approve specifier-based requests.
        NetworkRequest req = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(sb.build())
            .build();

        cb = new ConnectivityManager.NetworkCallback() {
            // boatNet is set immediately on the callback thread, while saving, the tone and the
            // page notice are posted to the main handler.
            @Override public void onAvailable(Network n) {
                boatNet = n;
                h.post(() -> {
                    rememberFrom(n);      // zapamätaj si konkrétnu sieť
                    tone();
                    String bs = bestBoatSsid();
                    String js = bs != null ? jsString(bs) : "null";
                    activity.runJs("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(true," + js + ")");
                });
            }
            @Override public void onLost(Network n) {
                // boatNet is cleared only when the lost network is the stored one, but the page is
                // always told it is off.
                if (n.equals(boatNet)) boatNet = null;
                activity.runJs("window.KCPWifi&&KCPWifi.on&&KCPWifi.on(false)");
                // Release on the main thread unregisters the callback and clears cb, so the next
                // tick may request again.
                h.post(() -> release());
            }
            // Fires when the user declines or nothing matches; releasing lets a later tick retry
            // while the device is visible.
            @Override public void onUnavailable() { h.post(() -> release()); }
        };
        // Clearing cb on failure keeps a failed request from blocking later ticks.
        try { cm.requestNetwork(req, cb); }
        catch (Exception e) { cb = null; /* zvyšok dotiahne ďalší tepot */ }
    }

    /**
     * Zapamätá si SSID a BSSID siete, ku ktorej je práve pripojený - z info
     * spojenia (Android 12+), inak z aktuálneho pripojenia WifiManagera.
     */
    private void rememberFrom(Network n) {
        try {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            // From Android 12 (S), the network's own WifiInfo names the exact network; otherwise
            // the code falls back to the WifiManager's connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && nc != null
                    && (nc.getTransportInfo() instanceof android.net.wifi.WifiInfo)) {
                android.net.wifi.WifiInfo info = (android.net.wifi.WifiInfo) nc.getTransportInfo();
                String ssid = info.getSSID();
                String bssid = info.getBSSID();
                if (ssid != null && bssid != null && !bssid.startsWith("02:00:00")) {
                    prefs().edit().putString("ssid", ssid.replace("\"", ""))
                        .putString("bssid", bssid).apply();
                    return;
                }
            }
        } catch (Exception ignored) {}
        // Reached when the transport info is missing, has the placeholder BSSID, or threw.
        rememberCurrent(); // inak z WifiManagera
    }

    private void release() {
        // cb and boatNet are cleared even if unregistering throws.
        if (cb != null && cm != null) {
            try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
        }
        cb = null;
        boatNet = null;
    }

    static void tone() {
        try {
            // Notification stream at volume 90 of 100; the generator is freed after 800 ms, which
            // is after the 400 ms tone has ended.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            tg.startTone(ToneGenerator.TONE_PROP_ACK, 400);
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, 800);
        } catch (Exception ignored) {}
    }
}
