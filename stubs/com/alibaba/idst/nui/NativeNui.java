// Stand-in for Alibaba's speech synthesis SDK (not served by any registry; its synthesis runs on
// Alibaba's cloud, which can't be had here). A session is opened with a token (an empty one is
// refused), takes text piece by piece and is closed or cancelled. Each piece becomes 16-bit mono
// PCM computed from the text, one short tone per character (pitch from the character's code),
// handed to the callback on one worker thread in order, then the end event.
package com.alibaba.idst.nui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeNui {
    public static final int SUCCESS = 0;
    public static final int ERROR_TOKEN = 144003;
    public static final int ERROR_NO_SESSION = 240011;
    public static final int SAMPLE_RATE = 16000;
    private static final int TONE_SAMPLES = SAMPLE_RATE / 20;

    public interface TtsCallback {
        void onTtsStart();

        void onTtsAudio(short[] pcm);

        void onTtsEnd();
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TtsCallback session;
    private volatile boolean cancelled;

    public synchronized int startSession(String token, TtsCallback callback) {
        if (token == null || token.isEmpty()) return ERROR_TOKEN;
        session = callback;
        cancelled = false;
        worker.execute(callback::onTtsStart);
        return SUCCESS;
    }

    public synchronized int sendText(String text) {
        if (session == null) return ERROR_NO_SESSION;
        TtsCallback callback = session;
        worker.execute(() -> {
            if (!cancelled && text != null) callback.onTtsAudio(synthesize(text));
        });
        return SUCCESS;
    }

    /** Closes the session: what was sent is still spoken, then the end event. */
    public synchronized int stopSession() {
        if (session == null) return ERROR_NO_SESSION;
        TtsCallback callback = session;
        session = null;
        worker.execute(callback::onTtsEnd);
        return SUCCESS;
    }

    /** Stops at once: text not yet synthesized is dropped. */
    public synchronized int cancel() {
        cancelled = true;
        return stopSession();
    }

    static short[] synthesize(String text) {
        short[] pcm = new short[text.length() * TONE_SAMPLES];
        for (int c = 0; c < text.length(); c++) {
            double frequency = 200 + (text.charAt(c) % 64) * 10;
            for (int i = 0; i < TONE_SAMPLES; i++) {
                double fade = Math.min(1, Math.min(i, TONE_SAMPLES - i) / 160.0);
                pcm[c * TONE_SAMPLES + i] =
                        (short) (8000 * fade * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
            }
        }
        return pcm;
    }
}
