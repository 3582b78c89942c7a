/*
 * Fetches newer builds of the app's web content and decides which build to serve. On a background
 * thread, checkAsync reads a JSON manifest (version, url, sha256) and downloads the zip to cache
 * while hashing it. It unpacks into "<ver>.tmp" under files/kcpweb, checks for index.html and
 * app.html, renames the folder to "<ver>" and records it as "active" in the "kcp_web" preferences.
 * activeDir serves that folder only if its numeric version beats the built-in public/version.txt,
 * it is not in the "bad" list and both HTML files exist. markBad blocks and deletes the active
 * build, and lastCheck plus lastOk feed status().
 */
package sk.syronor.karperis;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Aktualizácie webu appky - bundle stiahnutý zo servera do appky.
 *
 * activeDir() vracia adresár stiahnutej verzie, ak je novšia než vstavané
 * assety, inak null. Zlyhaná verzia sa cez markBad() zablokuje a appka sa
 * vráti na vstavané assety.
 */
public class KcpWeb {
    /**
     * The zip URL from the manifest must also start with this host, as checked in checkAsync.
     */
    public static final String BUNDLE_URL = "https://updates.example/kcp-mapa-dna/bundle/bundle.json";
    private static final String PREFS = "kcp_web";

    private final Context ctx;
    private final SharedPreferences sp;
    /**
     * Holds one of none, checking, downloading, current, ready, offline or failed; volatile
     * because the worker thread writes it while status() may read it elsewhere.
     */
    private volatile String lastCheck = "none";
    /**
     * Keeps two checks from running at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public KcpWeb(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        sp = this.ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- token používateľa ----
    public void setToken(String t) {
        if (t == null) t = "";
        // Accepts 48 lowercase hex characters, or empty to clear; any other value is ignored and
        // the previous token stays.
        if (!t.matches("[a-f0-9]{48}") && !t.isEmpty()) return; // nesedi format -> zahod
        sp.edit().putString("tok", t).apply();
    }

    private String appVer() {
        // The versionName is sent as X-KCP-App and is empty if it cannot be read.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private String token() { return sp.getString("tok", ""); }

    // ---- cesty/verzie ----
    public String builtinVersion() {
        try (InputStream in = ctx.getAssets().open("public/version.txt")) {
            // A single read of up to 64 bytes, trimmed; an empty or missing file gives "0", which
            // num() also turns into 0.
            byte[] b = new byte[64]; int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "0";
        } catch (Exception e) { return "0"; }
    }

    private File root() {
        File d = new File(ctx.getFilesDir(), "kcpweb");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Absolútna cesta k aktívnemu stiahnutému bundlu, alebo null = vstavané assety. */
    public String activeDir() {
        String v = sp.getString("active", null);
        if (v == null) return null;
        // With active "12" and built-in "12", the built-in assets win; with built-in "11", the
        // download is used. Non-numeric versions count as 0.
        if (num(v) <= num(builtinVersion())) return null; // vstavané je rovnaké alebo novšie -> vstavané
        // The bad list looks like "|11||12|"; searching for "|v|" matches whole versions only, so
        // "1" does not match "|12|".
        if (sp.getString("bad", "").contains("|" + v + "|")) return null;
        File d = new File(root(), v);
        if (!new File(d, "index.html").exists() || !new File(d, "app.html").exists()) return null;
        return d.getAbsolutePath();
    }

    /** Stiahnutá verzia novšia než zadaná (alebo ""). */
    public String pendingVersion(String jsReportedVersion) {
        String v = sp.getString("active", null);
        // Empty unless activeDir accepts the build, so blocked or outdated downloads are never
        // reported.
        if (v == null || activeDir() == null) return "";
        // With JS reporting "11" and active "12", "12" is returned; with equal versions, "" is
        // returned.
        if (num(v) <= num(jsReportedVersion)) return "";
        return v;
    }

    public String status() {
        long ok = sp.getLong("lastOk", 0);
        // Whole hours since the last parsed manifest, or -1 if none; for example "current|3".
        long hours = ok == 0 ? -1 : (System.currentTimeMillis() - ok) / 3600000L;
        return lastCheck + "|" + hours;
    }

    /** Zmaž staré verzie okrem aktívnej (.tmp adresáre nechaj). */
    public void cleanup() {
        File[] kids = root().listFiles();
        String keep = sp.getString("active", null);
        if (kids == null) return;
        for (File k : kids) {
            String n = k.getName();
            // .tmp folders are skipped, since a running check may be extracting into one.
            if (n.endsWith(".tmp")) continue;
            if (!n.equals(keep)) deleteDir(k);
        }
    }

    public String activeVersion() { return sp.getString("active", null); }
    public int fails() { return sp.getInt("fails", 0); }
    public void failInc() { sp.edit().putInt("fails", fails() + 1).apply(); }
    public void failReset() { sp.edit().putInt("fails", 0).apply(); }

    /** Nahlás verziu ako zlyhanú -> blokuj + vráť sa na vstavané assety. */
    public void markBad() {
        String v = sp.getString("active", null);
        if (v == null) return;
        String bad = sp.getString("bad", "") + "|" + v + "|";
        // Removing "active" makes activeDir return null at once, so the built-in assets are served
        // again.
        sp.edit().putString("bad", bad).remove("active").putInt("fails", 0).apply();
        deleteDir(new File(root(), v));
    }

    // ---- kontrola aktualizácie ----
    public void checkAsync() {
        // Only the caller that flips the flag starts a worker; the others return until the finally
        // block clears it.
        if (!running.compareAndSet(false, true)) return;
        lastCheck = "checking";
        new Thread(() -> {
            try {
                // 1) manifest
                HttpURLConnection c = (HttpURLConnection) new URL(BUNDLE_URL).openConnection();
                // The token goes with both the manifest and the zip request, and is empty if none
                // was stored.
                c.setRequestProperty("X-KCP-Token", token());
                c.setRequestProperty("X-KCP-App", appVer());
                c.setConnectTimeout(6000); c.setReadTimeout(6000);
                StringBuilder sb = new StringBuilder();
                try (InputStream in = new BufferedInputStream(c.getInputStream())) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, "UTF-8"));
                } finally { c.disconnect(); }
                JSONObject man = new JSONObject(sb.toString());
                String ver = man.getString("version");
                String url = man.getString("url");
                String sha = man.getString("sha256");

                // For example, built-in 10 and active 12 give current 12, so a manifest version of
                // 12 ends as "current".
                long current = Math.max(num(builtinVersion()), num(sp.getString("active", "0")));
                // lastOk is recorded once the manifest parses, even when no download follows.
                sp.edit().putLong("lastOk", System.currentTimeMillis()).apply();
                if (num(ver) <= current) { lastCheck = "current"; return; }
                // This return and the following ones leave lastCheck at checking/downloading,
                // which the finally block turns into failed.
                if (sp.getString("bad", "").contains("|" + ver + "|")) return;
                if (!url.startsWith("https://updates.example/")) return;

                lastCheck = "downloading";
                // 2) stiahni zip so sha256
                File zip = new File(ctx.getCacheDir(), "kcp-web.zip");
                HttpURLConnection dc = (HttpURLConnection) new URL(url).openConnection();
                dc.setRequestProperty("X-KCP-Token", token());
                dc.setConnectTimeout(8000); dc.setReadTimeout(20000);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new BufferedInputStream(dc.getInputStream());
                     OutputStream out = new FileOutputStream(zip)) {
                    byte[] buf = new byte[16 << 10]; int n;
                    // The hash is updated while writing, so the file is never read a second time.
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); md.update(buf, 0, n); }
                } finally { dc.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // Lowercase hex of the digest, compared to the manifest value ignoring case.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(sha)) { zip.delete(); return; }

                // 3) rozbaľ do .tmp, over že sedí index+app, premenuj
                File tmp = new File(root(), ver + ".tmp");
                // Clears leftovers of an earlier attempt at the same version.
                deleteDir(tmp); tmp.mkdirs();
                unzip(zip, tmp);
                zip.delete();
                if (!new File(tmp, "index.html").exists() || !new File(tmp, "app.html").exists()) {
                    deleteDir(tmp); return;
                }
                File dst = new File(root(), ver);
                // Removes an existing folder for this version so the rename has nothing to collide
                // with.
                deleteDir(dst);
                if (!tmp.renameTo(dst)) { deleteDir(tmp); return; }
                // "active" is set only after the rename succeeds, so activeDir never sees a
                // half-written folder.
                sp.edit().putString("active", ver).putInt("fails", 0).apply();
                lastCheck = "ready";
            } catch (UnknownHostException | ConnectException
                     | SocketTimeoutException e) {
                // Unreachable host, refused connection and timeouts count as offline; other
                // errors, such as a missing manifest key or a bad zip path, count as failed.
                lastCheck = "offline";
            } catch (Exception e) {
                lastCheck = "failed";
            } finally {
                // An early return (blocked version, foreign URL, hash mismatch, missing files or a
                // failed rename) ends as failed. Clears the flag on every path.
                if (lastCheck.equals("checking") || lastCheck.equals("downloading")) lastCheck = "failed";
                running.set(false);
            }
        }).start();
    }

    // ---- helpery ----
    private static long num(String v) {
        // Null or non-numeric text gives 0, and versions compare as numbers, so "9" is lower than
        // "10".
        try { return Long.parseLong(v.trim()); } catch (Exception e) { return 0; }
    }

    private static void unzip(File zip, File dir) throws Exception {
        // The trailing separator keeps a sibling such as "12.tmpx" from passing the prefix test.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e; byte[] buf = new byte[16 << 10];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dir, e.getName());
                // An entry like "../x" that resolves outside the target throws, and checkAsync
                // records failed.
                if (!out.getCanonicalPath().startsWith(root)) throw new SecurityException("zlá cesta v zip");
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Creates parent folders for files whose directory entries are not listed in the
                // zip.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n; while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Children are deleted before their directory; for a plain file, listFiles returns null and
     * the file is deleted directly.
     */
    private static void deleteDir(File d) {
        if (d == null || !d.exists()) return;
        File[] k = d.listFiles();
        if (k != null) for (File f : k) deleteDir(f);
        d.delete();
    }
}
