/*
 * Runs Android speech recognition for free-form Mandarin with partial results, and logs what the
 * recognizer reports. start() works only on API 31+ with on-device recognition available, and it
 * chooses the recognizer in checkInsetServiceValid. If the service named in the system setting is
 * installed, it uses the default recognizer; otherwise it uses a component picked while scanning
 * installed RecognitionServices. stop() and cancel() need a start() that actually created
 * mSpeechRecognizer. destroy() can be called at any time. The RecognitionListener callbacks only
 * write to the log.
 */
package com.drarenor.enterprise.athena.atn.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class NativeRecognizerTool implements RecognitionListener {

     final String TAG = "nativeRecognizerTool";

    SpeechRecognizer mSpeechRecognizer;
    /**
     * Fallback service chosen by checkInsetServiceValid; it keeps its value across start() calls
     * and stays null if no scan ever assigned it.
     */
    ComponentName currentRecognitionCmp = null;

    FlutterEngine flutterEngine;
    Context context;
    private MethodChannel.Result methodResult;

    /**
     * Only stores its arguments; nothing is bound until start().
     */
    public NativeRecognizerTool(Context context, FlutterEngine flutterEngine,MethodChannel.Result methodResult) {
        this.methodResult = methodResult;
        this.context = context;
        this.flutterEngine = flutterEngine;
    }


    public void start(){
        // On older devices, or without on-device recognition, start() creates nothing and no
        // listener callback will fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            // A true result means the setting's service is installed, so the default recognizer is
            // used; otherwise the explicitly scanned component currentRecognitionCmp is passed.
            if(checkInsetServiceValid())
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            else
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context, currentRecognitionCmp);
            // The listener must be set before startListening so every callback reaches this
            // object.
            mSpeechRecognizer.setRecognitionListener(this);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
            // Asks for up to 3 candidate transcriptions per result.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"zh_CN");
            mSpeechRecognizer.startListening(intent);
            //接下来就监听录音结果吧
        }
    }

    /**
     * Returns true when the package named in the Secure setting "voice_recognition_service"
     * matches an installed RecognitionService; with no such setting it returns false. With no
     * services it returns false and leaves currentRecognitionCmp untouched.
     */
    private boolean checkInsetServiceValid(){
        // Find available recognition services.
        PackageManager packageManager = context.getPackageManager();
        Intent findIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
        // MATCH_ALL lists every service that declares the RecognitionService interface, whatever
        // its enabled state.
        List<ResolveInfo> list = packageManager.queryIntentServices(findIntent, PackageManager.MATCH_ALL);
        // Find the current recognizer.
        String currentRecognizer = Settings.Secure.getString(context.getContentResolver(),
                "voice_recognition_service");
        // The setting is expected as "package/class"; a missing or unparsable value leaves cmpName
        // null, so no service can match.
        ComponentName cmpName = currentRecognizer == null ? null : ComponentName.unflattenFromString(currentRecognizer);

        if (list == null || list.size() == 0) {
            Log.w(TAG, "No recognition services installed");
            return false;
        } else {
            boolean bInset = false;
            for (ResolveInfo info : list) {
                Log.w(TAG, "\t" + info.loadLabel(packageManager) + ": "
                        + info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                // Only the package is compared, not the class. Example: installed [A, B, C] with
                // the setting naming B's package: A is stored, B matches and the loop breaks,
                // giving true; with the setting naming another package, the fallback ends as C and
                // the result is false.
                if (cmpName != null && info.serviceInfo.packageName.equals(cmpName.getPackageName())) {
                    bInset = true;
                    break;
                }
                currentRecognitionCmp = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            return bInset;
        }
    }

    public void stop(){
        // Ends audio capture; the final transcription still arrives through onResults.
        mSpeechRecognizer.stopListening();
    }


    public void cancel(){
        // Abandons the session, so no final result is expected afterwards.
        mSpeechRecognizer.cancel();
    }

    /** Releases the recognizer's service binding; the tool is not used after this. */
    public void destroy(){
        // The null check lets destroy() run even when start() returned without creating a
        // recognizer.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
    }


    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.w(TAG,"开始语音识别");

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Log.w(TAG,"识别结束");

    }

    @Override
    public void onError(int error) {
        // The value is one of SpeechRecognizer's ERROR_* codes.
        Log.w(TAG,"错误码=="+error);
    }

    @Override
    public void onResults(Bundle results) {
        // Candidates sit in the Bundle under SpeechRecognizer.RESULTS_RECOGNITION; the whole
        // Bundle is logged.
        Log.w(TAG,"识别的结果=="+results.toString());
    }

    @Override
    public void onPartialResults(Bundle results) {
        // Called because EXTRA_PARTIAL_RESULTS was set to true in start().
        Log.w(TAG,"识别的部分结果=="+results.toString());
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

}
