// Stand-in for the Microsoft Speech SDK's synthesizer (its synthesis runs on Microsoft's cloud,
// which the key and region pick and which can't be had here; no sound is made). SpeakText blocks
// for as long as the text takes to speak, MS_PER_CHAR a character, and completes; it is cancelled
// when the key, the region or the text is empty, or when StopSpeakingAsync cuts it short.
package com.microsoft.cognitiveservices.speech;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SpeechSynthesizer {
    static final long MS_PER_CHAR = 10;

    private final SpeechConfig config;
    private boolean stopped;

    public SpeechSynthesizer(SpeechConfig config) {
        this.config = config;
    }

    public synchronized SpeechSynthesisResult SpeakText(String text) {
        stopped = false;
        if (isEmpty(config.subscriptionKey) || isEmpty(config.region) || isEmpty(text)) {
            return new SpeechSynthesisResult(ResultReason.Canceled);
        }
        long end = System.currentTimeMillis() + text.length() * MS_PER_CHAR;
        try {
            for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0; ) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopped = true;
        }
        return new SpeechSynthesisResult(stopped ? ResultReason.Canceled : ResultReason.SynthesizingAudioCompleted);
    }

    /** Cuts short the text being spoken, if any. */
    public synchronized Future<Void> StopSpeakingAsync() {
        stopped = true;
        notifyAll();
        return CompletableFuture.completedFuture(null);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
