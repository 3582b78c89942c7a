/*
 * Checks the page-facing calls one at a time on a freshly launched activity. Each test drives
 * AndroidShell or AndroidTts through call, then inspects what Android recorded: saved preferences,
 * MediaStore Downloads entries, started intents, permission requests or the TextToSpeech shadow.
 */
package sk.syronor.karperis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.WebChromeClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 5 to 9, 11 and 13: what the page asks of the shell, its location prompt and speech. */
public class PageTest extends AppTest {

    @Test
    public void setTokenKeepsOnly48LowercaseHexCharactersOrEmpty() throws Exception {
        launch();
        // 48 characters: three copies of the 16 hex digits.
        String token = "0123456789abcdef".repeat(3);
        call("AndroidShell.setToken", token);
        assertEquals(token, prefs("kcp_web").getString("tok", null));
        // Uppercase, 47 and 49 characters are each rejected and leave the saved token unchanged.
        for (String wrong : new String[] {token.toUpperCase(), token.substring(1), token + "0"}) {
            call("AndroidShell.setToken", wrong);
        }
        assertEquals(token, prefs("kcp_web").getString("tok", null));
        // An empty token clears the saved one to the empty string rather than to null.
        call("AndroidShell.setToken", "");
        assertEquals("", prefs("kcp_web").getString("tok", null));
    }

    @Test
    public void infoCalls() throws Exception {
        launch();
        assertEquals("https://maps.example/kcp-mapa-dna/", call("AndroidShell.apiBase"));
        // The device text is the manufacturer and the model joined by one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, call("AndroidShell.device"));
        assertEquals("1", call("AndroidShell.webVersion"));
        assertEquals("1.0 (1)", call("AndroidShell.appVersion"));
    }

    @Test
    public void backupIsWrittenInChunksPublishedOrDeleted() throws Exception {
        launch();
        // The name is stored as z_loha_1.csv, with the accented letter and the slash each replaced
        // by an underscore.
        int id = (Integer) call("AndroidShell.backupBegin", "záloha/1.csv");
        assertTrue((Boolean) call("AndroidShell.backupChunk", id, base64("a;b\n")));
        assertTrue((Boolean) call("AndroidShell.backupChunk", id, base64("1;2\n")));
        assertTrue((Boolean) call("AndroidShell.backupEnd", id));
        // Chunks are decoded and appended in order, and the entry is published under
        // Download/KCP-zaloha as text/csv.
        assertEquals("a;b\n1;2\n", download("z_loha_1.csv", "Download/KCP-zaloha", "text/csv"));
        // After backupEnd the id is closed, so further chunks and a second end return false.
        assertFalse((Boolean) call("AndroidShell.backupChunk", id, base64("x")));
        assertFalse((Boolean) call("AndroidShell.backupEnd", id));
        int aborted = (Integer) call("AndroidShell.backupBegin", "b.zip");
        // Ids come from one counter, so the next begin returns the previous id plus one.
        assertEquals(id + 1, aborted);
        call("AndroidShell.backupAbort", aborted);
        // An aborted backup publishes nothing.
        assertNull(download("b.zip", "Download/KCP-zaloha", "application/zip"));
    }

    @Test
    public void shareWritesTheFileAndOpensAChooserWithAReadGrant() throws Exception {
        launch();
        int id = (Integer) call("AndroidShell.shareBegin", "úlovky.csv", "text/csv");
        assertTrue((Boolean) call("AndroidShell.shareChunk", id, base64("a;b")));
        assertTrue((Boolean) call("AndroidShell.shareEnd", id, "Trasa"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertEquals("Trasa", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read grant must be set on both the chooser and the wrapped send intent.
        assertTrue((chooser.getFlags() & send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared stream holds exactly the decoded chunk.
        assertEquals("a;b", read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        assertFalse((Boolean) call("AndroidShell.shareEnd", id, "Trasa"));
        // An empty MIME type is accepted; aborting then leaves no export entry and starts no
        // activity.
        int aborted = (Integer) call("AndroidShell.shareBegin", "b.bin", "");
        call("AndroidShell.shareAbort", aborted);
        assertNull(download("b.bin", "Download/KCP-export", "application/octet-stream"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void openUrlOpensOnlyHttps() throws Exception {
        launch();
        // Plain http and null are ignored; only the https address starts a VIEW intent, and only
        // one.
        call("AndroidShell.openUrl", "http://maps.example/");
        call("AndroidShell.openUrl", (Object) null);
        call("AndroidShell.openUrl", "https://maps.example/mapa");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/mapa", view.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void geolocationPromptIsGrantedWithPermissionElseAsksAndAnswersOnce() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://a", (origin, allow, retain) -> answers.add(origin + allow));
        // Without location permission, the prompt asks for it with request code 101.
        assertEquals(101, shadowOf(app.get()).getLastRequestedPermission().requestCode);
        // An empty result answers the pending prompt with false; the later grant for the same code
        // adds no answer, since that prompt was already answered.
        app.get().onRequestPermissionsResult(101, new String[0], new int[0]);
        app.get().onRequestPermissionsResult(101, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        // With the permission already held, the next prompt is answered true at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://b", (origin, allow, retain) -> answers.add(origin + allow));
        assertEquals(List.of("https://afalse", "https://btrue"), answers);
    }

    @Test
    public void speechSpeaksThroughTextToSpeechAndShutsDownOnDestroy() throws Exception {
        launch();
        call("AndroidTts.speak", "Ahoj");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Ahoj", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        // Destroying the activity shuts the engine down; app is cleared so that end does not
        // destroy it a second time.
        app.pause().stop().destroy();
        app = null;
        assertTrue(tts.isShutdown());
    }

    /**
     * Flag 0 is Base64.DEFAULT.
     */
    private static String base64(String s) { return Base64.encodeToString(s.getBytes(), 0); }

    /** The published Downloads entry's content, or null when there is none. */
    private static String download(String name, String folder, String mime) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // GLOB with a trailing star matches any display name that starts with the given name.
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + " GLOB ?", new String[] {name + "*"}, null)) {
            if (!c.moveToFirst()) return null;
            // The first match must be in the given folder, have the given MIME type and no longer
            // be pending.
            assertArrayEquals(new Object[] {folder, mime, 0},
                    new Object[] {c.getString(1), c.getString(2), c.getInt(3)});
            return read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0)));
        }
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Decodes with the platform default charset.
            return new String(in.readAllBytes());
        }
    }
}
