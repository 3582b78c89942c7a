/*
 * Creates one TextToSpeech engine per bridge, ignoring its init status, and lets the page speak
 * through it until shutdown releases the engine.
 */
package sk.syronor.karperis;

import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

/**
 * Hlasový výstup pre web (AndroidTts): text sa prečíta cez Android TextToSpeech.
 */
public class KarperisTtsBridge {

    private final TextToSpeech tts;

    public KarperisTtsBridge(MainActivity a) {
        tts = new TextToSpeech(a, status -> {});
    }

    /** Prečíta text; čo ešte čakalo vo fronte, sa zahodí. */
    @JavascriptInterface
    public void speak(String text) {
        // Every utterance uses the same id, kcp.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kcp");
    }

    public void shutdown() {
        tts.shutdown();
    }
}
