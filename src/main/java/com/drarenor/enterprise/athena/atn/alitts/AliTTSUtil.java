/*
 * Puts a NativeNui synthesis session behind Flutter method calls. aliSpeechInit must run first to
 * create the AudioTrack; until then the callbacks drop audio. sendText runs a whole session for
 * each call, while sendStreamText keeps one session open across calls until stopStreamInputTts or
 * stop. start opens every session with a callback that plays the track on start, writes each PCM
 * chunk and stops at the end, and forwards start and end events through send.
 */
package com.drarenor.enterprise.athena.atn.alitts;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.alibaba.idst.nui.NativeNui;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * 阿里语音合成: plays what the synthesizer makes with an AudioTrack and tells Dart on the event
 * sink when speaking starts ("start") and ends ("end"), or fails (error "tts_error").
 */
public class AliTTSUtil {

    private final Activity activity;
    private final NativeNui nui = new NativeNui();
    /**
     * Null until aliSpeechInit runs; every callback checks it, so audio that arrives earlier is
     * dropped.
     */
    private AudioTrack audioTrack;
    /**
     * Holds the sink given to the most recent start. send reads it when an event fires, so a later
     * session's sink also receives events from an earlier one.
     */
    private EventChannel.EventSink eventSink;
    /**
     * True from the first successful sendStreamText until stopStreamInputTts or stop. While it is
     * true, each new piece joins the open session.
     */
    private boolean streaming;

    public AliTTSUtil(Activity activity) {
        this.activity = activity;
    }

    public void aliSpeechInit(MethodChannel.Result result) {
        // Uses at least the platform minimum for 16-bit mono at the engine's rate, raised to 4096
        // bytes when smaller. For example, a minimum of 3528 gives 4096, while 7680 stays 7680.
        int bufferSize = AudioTrack.getMinBufferSize(NativeNui.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, NativeNui.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
        result.success(true);
    }

    /** 一次合成一段文本 */
    public void sendText(String text, String token, MethodChannel.Result result, EventChannel.EventSink sink) {
        // On failure, start has already answered result, so this returns without answering a
        // second time.
        if (!start(token, result, sink)) return;
        nui.sendText(text);
        // Ends input right after the single text, so each sendText call is a complete session.
        nui.stopSession();
        result.success(true);
    }

    /** 流式合成: the first piece opens the session, AliTTSSendStreamTextEnd closes it */
    public void sendStreamText(String text, String token, MethodChannel.Result result, EventChannel.EventSink sink) {
        if (!streaming) {
            if (!start(token, result, sink)) return;
            // Set only after start succeeds, so a failed first piece leaves the next call to try
            // opening a session again.
            streaming = true;
        }
        nui.sendText(text);
        result.success(true);
    }

    public void stopStreamInputTts() {
        // Clearing the flag makes the next sendStreamText open a new session.
        streaming = false;
        nui.stopSession();
    }

    public void stop() {
        streaming = false;
        nui.cancel();
        if (audioTrack != null) {
            // Pausing and then flushing drops audio that was written but not yet played, so speech
            // stops at once.
            audioTrack.pause();
            audioTrack.flush();
        }
    }

    private boolean start(String token, MethodChannel.Result result, EventChannel.EventSink sink) {
        eventSink = sink;
        int code = nui.startSession(token, new NativeNui.TtsCallback() {
            @Override
            public void onTtsStart() {
                if (audioTrack != null) audioTrack.play();
                send("start");
            }

            @Override
            public void onTtsAudio(short[] pcm) {
                if (audioTrack != null) audioTrack.write(pcm, 0, pcm.length);
            }

            @Override
            public void onTtsEnd() {
                if (audioTrack != null) audioTrack.stop();
                send("end");
            }
        });
        if (code != NativeNui.SUCCESS) {
            // The failure is reported twice: to the caller's result, with the numeric code as the
            // error code, and on the event stream.
            result.error(String.valueOf(code), "tts start failed", null);
            if (eventSink != null) eventSink.error("tts_error", "tts start failed: " + code, null);
            return false;
        }
        return true;
    }

    private void send(String event) {
        // Reads the field now, so the posted lambda uses this sink even if a later start replaces
        // it before the lambda runs.
        EventChannel.EventSink sink = eventSink;
        if (sink != null) activity.runOnUiThread(() -> sink.success(event));
    }
}
