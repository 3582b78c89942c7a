/*
 * Base class for the tests: each test launches a real MainActivity under Robolectric, reaches its
 * page interfaces by reflection, seeds preferences and downloaded web folders, and, when a test
 * serves files, runs an update server over a temporary folder. route runs before every test, and
 * end destroys the activity and stops the server afterwards.
 */
package sk.syronor.karperis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

/** Launches MainActivity as Android would and calls its page interfaces as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * URL of the built-in page, which a launch loads when no downloaded version is accepted.
     */
    static final String ASSETS = "file:///android_asset/public/index.html";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<MainActivity> app;
    /**
     * Created by the first serve call and shared by later calls in the same test.
     */
    private UpdateServer server;
    private File served;

    @Before
    public void route() { UpdateServer.route(); }

    @After
    public void end() {
        if (app != null) app.pause().stop().destroy();
        if (server != null) server.stop();
    }

    MainActivity launch() {
        // Destroys the previous activity first, so a second launch in one test behaves like a
        // restart with only one activity alive.
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks that setup left on the main looper before the test inspects the app.
        shadowOf(getMainLooper()).idle();
        return app.get();
    }

    WebView webView() { return app.get().getBridge().getWebView(); }

    String loaded() { return shadowOf(webView()).getLastLoadedUrl(); }

    /** "AndroidShell.setToken", then the arguments. */
    Object call(String target, Object... args) throws Exception {
        // Matches by name and argument count only; arguments go to Method.invoke, which unboxes
        // Integer and Boolean for primitive parameters, and an unknown interface name throws
        // NullPointerException.
        String[] p = target.split("\\.");
        Object bridge = shadowOf(webView()).getJavascriptInterface(p[0]);
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(p[1]) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(target);
    }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    static File webRoot() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "kcpweb"); }

    /** A downloaded web version, complete and active. */
    static File downloaded(String version) throws Exception {
        File d = new File(webRoot(), version);
        // Writes both index.html and app.html, since a folder without app.html is not loaded, then
        // marks the version active.
        d.mkdirs();
        Files.writeString(new File(d, "index.html").toPath(), "<p>index</p>");
        Files.writeString(new File(d, "app.html").toPath(), "<p>app</p>");
        prefs("kcp_web").edit().putString("active", version).apply();
        return d;
    }

    /** Serves data at the path on both update hosts. */
    void serve(String path, byte[] data) throws Exception {
        if (server == null) server = new UpdateServer(served = tmp.newFolder("served"));
        File f = new File(served, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static byte[] zip(String... namesThenContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesThenContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesThenContents[i]));
                z.write(namesThenContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Advances the simulated clock and runs the delayed main-looper tasks that fall due, with no
     * real waiting.
     */
    static void idleFor(int seconds) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Lets the app's background threads work until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds of real time, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
