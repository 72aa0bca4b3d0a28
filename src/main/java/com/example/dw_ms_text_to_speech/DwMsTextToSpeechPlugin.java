/*
 * Bridges a Flutter method channel and event channel to the speech SDK's SpeechSynthesizer on
 * Android: initSpeech builds the config and synthesizer, speakingText queues text, and
 * stopSpeaking drops the queue and halts output. Queued items are spoken one after another on
 * background threads, and each call's result is held with its text and answered only when that
 * text finishes, fails or is stopped. speakingTextList, guarded by its own lock, is the state
 * shared by the platform thread and those threads, and its head stays queued while it is being
 * spoken. Status changes go to the event sink as maps with type speakingsStatus and a boolean
 * value, posted on the main thread.
 */
package com.example.dw_ms_text_to_speech;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DwMsTextToSpeechPlugin
 */
public class DwMsTextToSpeechPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    private MethodChannel channel;
    /**
     * Built by initSpeechSdk and null until then; an item spoken before that throws inside
     * speaking and is answered with a speakFailed error.
     */
    private SpeechSynthesizer synthesizer;
    private SpeechConfig speechConfig;

    /**
     * Static, so the key is shared by every plugin instance and kept across initSpeech calls that
     * leave it out.
     */
    private static String speechSubscriptionKey = "";

    private static String serviceRegion = "";

    private Activity activity;

    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel; status events are dropped while it is null.
     */
    private EventChannel.EventSink speakingEventSink;

    /**
     * Pending utterances in arrival order. The head is the one being spoken, and it is removed
     * only after its synthesis ends. Threads use it under its own lock.
     */
    private List<SpeakingTextBean> speakingTextList = new ArrayList<>();

    /**
     * Last status value sent on the event channel: true once text is queued, false when the queue
     * empties or is stopped.
     */
    boolean isSpeaking = false;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {

        // Registers this object as the method handler here and as the stream handler below, so
        // calls and listen or cancel requests all arrive on it.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "dw_ms_text_to_speech");
        channel.setMethodCallHandler(this);

        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "dw_text_to_speech_event_channel");
        eventChannel.setStreamHandler(this);



    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initSpeech")) {
            // initSpeechSdk replies "true", or an error when SDK setup throws.
            initSpeechSdk((HashMap<String, Object>) call.arguments, result);

        } else if (call.method.equals("speakingText")) {
            // No reply is sent here. The result is stored with the text and answered once that
            // text has been spoken, has failed or has been stopped.
            addSpeakingText((HashMap<String, Object>) call.arguments, result);

        } else if (call.method.equals("stopSpeaking")) {
            stopSpeech();
            result.success("true");
        } else {
            result.notImplemented();
        }
    }

    /**
     * A missing key or region keeps the earlier static value, while the voice name is not kept
     * between calls. The reply is "true" once the synthesizer is built, otherwise an initFailed
     * error carrying the exception message.
     */
    private void initSpeechSdk(HashMap<String, Object> argument, MethodChannel.Result methodCallResult) {
        if (argument != null && argument.containsKey("speechKey")) {
            speechSubscriptionKey = (String) argument.get("speechKey");
        }

        if (argument != null && argument.containsKey("speechRegion")) {
            serviceRegion = (String) argument.get("speechRegion");
        }

        String speechVoiceName = "";
        if (argument != null && argument.containsKey("speechSynthesisVoiceName")) {
            speechVoiceName = (String) argument.get("speechSynthesisVoiceName");
        }


        try {
            // Each call replaces the config and synthesizer, and speaking reads the field when an
            // item starts, so later items use the newest voice.
            speechConfig = SpeechConfig.fromSubscription(speechSubscriptionKey, serviceRegion);
            speechConfig.setSpeechSynthesisVoiceName(speechVoiceName);
            synthesizer = new SpeechSynthesizer(speechConfig);
            methodCallResult.success("true");

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            methodCallResult.error("initFailed", ex.getMessage(), null);
        }
    }

    private void addSpeakingText(HashMap<String, Object> argument, MethodChannel.Result methodCallResult) {

        // Posted to the main thread, where the event sink is used.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSpeaking = true;
                Map<String, Object> map = new HashMap<>();
                map.put("type", "speakingsStatus");
                map.put("value", isSpeaking);
                if(speakingEventSink != null) {
                    speakingEventSink.success(map);
                }
            }
        });

        String speakTxt = null;
        if (argument != null && argument.containsKey("text")) {
            speakTxt = (String) argument.get("text");
        }

        // With no "text" argument nothing is queued, and this call's result gets an error.
        if (speakTxt != null) {
            SpeakingTextBean speakingTextBean = new SpeakingTextBean();
            speakingTextBean.speakingTxt = speakTxt;
            speakingTextBean.methodCallResult = methodCallResult;

            Log.e("SpeechSDKDemo","添加一條新數據！");

            synchronized (speakingTextList) {
                speakingTextList.add(speakingTextBean);

                // A size of 1 means the list was empty before this add, so nothing is being
                // spoken. Example: adding A gives size 1 and starts A; adding B gives size 2 and
                // waits; when A ends and is removed, B is started from speaking.
                if(speakingTextList.size() == 1) {
                    startSpeaking();
                }
            }
        } else {
            methodCallResult.error("noText", "No text to speak", null);
        }

    }

    /**
     * Every caller holds the speakingTextList lock. The head is not removed here: it stays in the
     * list while spoken, so later adds see a size above 1 and do not start another thread.
     */
    private void startSpeaking() {
        if (speakingTextList.size() > 0) {
            SpeakingTextBean next = speakingTextList.get(0);
            // SpeakText blocks until synthesis ends, so the item runs on a new thread instead of
            // the caller's.
            new Thread(() -> {
                speaking(next);
            }).start();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSpeaking = false;
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "speakingsStatus");
                    map.put("value", isSpeaking);
                    if(speakingEventSink != null) {
                        speakingEventSink.success(map);
                    }
                }
            });

        }
    }

    /**
     * Speaks one queued item. When it ends, this answers the item's result ("true" if it completed,
     * else an error), dequeues it, and then either starts the next item or reports that speaking
     * has stopped. An item that stopSpeech has already answered and dropped is left alone.
     */
    private void speaking(SpeakingTextBean speakingTextBean) {
        String failure = null;
        try {
            // Blocks until the text has been spoken, has failed or has been stopped.
            SpeechSynthesisResult speak = synthesizer.SpeakText(speakingTextBean.speakingTxt);

            speak.close();

            // Any reason other than completion is turned into the error message through the
            // reason's name.
            if (speak.getReason() != ResultReason.SynthesizingAudioCompleted) {
                failure = String.valueOf(speak.getReason());
            }
        } catch (Exception ex) {
            Log.e("SpeechSDKDemo", "unexpected " + ex.getMessage());
            failure = "unexpected " + ex.getMessage();
        }

        synchronized (speakingTextList) {
            // False when stopSpeech has already answered and cleared this item; going on would
            // reply a second time to the same call and could start another item after a stop.
            if (!speakingTextList.remove(speakingTextBean)) {
                return;
            }
            //執行回調
            if (activity != null) {
                String message = failure;
                // Replies are posted to the main thread, where Flutter expects method results.
                activity.runOnUiThread(() -> {
                    if (message == null) {
                        speakingTextBean.methodCallResult.success("true");
                    } else {
                        speakingTextBean.methodCallResult.error("speakFailed", message, null);
                    }
                });
            }

            if (failure == null) {
                Log.e("SpeechSDKDemo","播報完成");
            }

            // The next item, or the report that speaking has stopped.
            startSpeaking();
        }
    }

    /**
     * Each pending result is answered before the list is cleared, so the speaking thread later
     * finds its item gone and returns without replying or starting another.
     */
    private void stopSpeech() {
        // The pending texts, the one being spoken included, are answered with an error and dropped.
        synchronized (speakingTextList) {
            for (SpeakingTextBean speakingTextBean : speakingTextList) {
                speakingTextBean.methodCallResult.error("stopped", "Speaking was stopped", null);
            }
            speakingTextList.clear();
        }
        if (synthesizer != null) {
            // The stop is requested without waiting for it to finish.
            synthesizer.StopSpeakingAsync();
        }

        isSpeaking = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSpeaking = false;
                Map<String, Object> map = new HashMap<>();
                map.put("type", "speakingsStatus");
                map.put("value", isSpeaking);
                if(speakingEventSink != null) {
                    speakingEventSink.success(map);
                }
            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handlers are unregistered; the synthesizer and any queued items are left as
        // they are.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Picks up the recreated Activity so later main-thread posts go through it.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        speakingEventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {

        speakingEventSink = null;
    }
}
