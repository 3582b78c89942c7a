/*
 * Runs the whole session as one JUnit test so that Robolectric can provide Android. run launches
 * the activity, reads standard input and hands each line to step, which waits, taps a dialog
 * button or calls a page interface by reflection. After each line settle runs due main-looper work
 * and prints new dialogs and started activities. The WebView shadow prints loads and scripts, so
 * the output is a transcript of the session.
 */
package sk.syronor.karperis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import updateserver.UpdateServer;

/**
 * The start command: launches MainActivity with Robolectric as Android, then plays the web page's part.
 * Each line of standard input is a page call ("AndroidShell.setToken abc"), "tap <button text>" for the
 * dialog on screen, or "wait N" (seconds). The argument, if any, is the folder that the stand-in update
 * server serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start {

    /**
     * The test reads the folder back with System.getProperty; the exit code is 0 only when the
     * test passed, and any failure traces are printed before exiting.
     */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("kcp.updates", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints each page load and each script that the app sends to the page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Applied to every WebView through the class's Config; each override prints, then defers
         * to ShadowWebView so that its records stay intact.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            System.out.println("load: " + url);
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("runJs: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> app;
    /**
     * The dialog that settle last printed, so a dialog still on screen is reported only once.
     */
    private AlertDialog shownDialog;

    @Test
    public void run() throws Exception {
        UpdateServer.route();
        String folder = System.getProperty("kcp.updates");
        UpdateServer server = folder == null ? null : new UpdateServer(new File(folder));
        // setup() takes the activity through create, start and resume, and settle reports what the
        // launch produced before any input is read.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A failing line prints its exception instead of ending the session, and settle after each
        // line prints that line's effects before the next one is read.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                step(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        // At end of input the activity is paused, stopped and destroyed before the server stops.
        app.pause().stop().destroy();
        if (server != null) server.stop();
    }

    private void step(String line) throws Exception {
        // Splits at the first space only, so "tap Open all" keeps the whole button text.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("wait")) {
            // For "wait 3": three real one-second sleeps, idling the looper after each so that
            // background results are handled, then the simulated clock moves 3 seconds; a
            // non-number throws and is printed as an error.
            int seconds = Integer.parseInt(rest.trim());
            for (int i = 0; i < seconds; i++) {
                Thread.sleep(1000);
                shadowOf(getMainLooper()).idle();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        } else if (words[0].equals("tap")) {
            tap(rest);
        } else {
            call(words[0], rest);
        }
    }

    /** Calls a @JavascriptInterface method of the object that MainActivity registered under that name. */
    private void call(String target, String rest) throws Exception {
        // For "AndroidShell.setToken abc", the part before the dot names the interface and the
        // rest names the method; a target with no dot or no match prints "no such call".
        int dot = target.indexOf('.');
        Object bridge = dot < 0 ? null
                : shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface(target.substring(0, dot));
        if (bridge != null) for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1)) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            // At most one piece per parameter, so the last piece takes the rest with its spaces:
            // for (int, String), "1 a b" gives 1 and "a b"; missing arguments stay null.
            String[] parts = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = i < parts.length ? convert(parts[i], types[i]) : null;
            m.setAccessible(true);
            Object result = m.invoke(bridge, values);
            if (m.getReturnType() != void.class) System.out.println("= " + result);
            return;
        }
        System.out.println("no such call: " + target);
    }

    /**
     * Only int, long, boolean and double are parsed; other types get the text unchanged, and a
     * boolean is true only for "true" in any letter case.
     */
    private static Object convert(String s, Class<?> type) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        if (type == double.class) return Double.parseDouble(s);
        return s;
    }

    /**
     * Looks only at the newest dialog, and only if it is showing; the text must equal a button
     * label exactly, tried in positive, negative, neutral order.
     */
    private void tap(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = d.getButton(which);
                if (b != null && text.contentEquals(b.getText())) {
                    b.performClick();
                    return;
                }
            }
        }
        System.out.println("no button: " + text);
    }

    /** Runs what waits on the main looper, then prints new dialogs and started activities. */
    private void settle() {
        shadowOf(getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != shownDialog && d.isShowing()) {
            shownDialog = d;
            System.out.println("dialog: " + shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage());
        }
        // Drains every started intent; for a chooser the wrapped EXTRA_INTENT is printed too, with
        // its action, type and EXTRA_STREAM uri.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("activity: " + i.getAction() + " " + i.getType() + " " + i.getData()
                    + (inner == null ? "" : " (" + inner.getAction() + " " + inner.getType() + " "
                            + inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) + ")"));
        }
    }
}
