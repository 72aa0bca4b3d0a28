/*
 * Connects Dart to two native screens. ocrStart opens CameraActivity and scanStart opens
 * QrcodeScanActivity, both through startActivityForResult. The Dart Result goes into the static
 * pendingResult, and onActivityResult completes it when the screen returns. scanContinue and
 * scanFinish pass data to QrcodeScanActivity's static callbacks, and scanned codes come back
 * through the static receiver methods to the event sink from onListen. createPluginSetup builds
 * the channels and listeners for either the V1 registrar or the V2 binding, and clearPluginSetup
 * takes the V2 setup down on detach.
 */
package com.example.zenvivo_scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZenvivoScannerPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, EventChannel.StreamHandler, FlutterPlugin, ActivityAware {
    /**
     * Static so the static receiver methods can reach the UI thread; createPluginSetup sets it and
     * clearPluginSetup clears it.
     */
    private static Activity activity;
    private Application applicationContext;
    private MethodChannel methodChannel_scanner;
    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel; the receivers skip sending while it is null.
     */
    static EventChannel.EventSink qrcodeStream;
    private LifeCycleObserver observer;
    private Lifecycle lifecycle;
    /**
     * Holds the Result of the latest ocrStart or scanStart; a new call replaces it, so only the
     * most recent launch gets an answer.
     */
    private static MethodChannel.Result pendingResult;
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityBinding;

    public ZenvivoScannerPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Only stores the binding; the channels are created in onAttachedToActivity, so until an
        // activity attaches, Dart calls find no handler.
        pluginBinding = flutterPluginBinding;
    }

    /**
     * Used only by registerWith; it sets the static activity.
     */
    private ZenvivoScannerPlugin(Activity flutterActivity, PluginRegistry.Registrar registrar) {
        activity = flutterActivity;
    }

    /**
     * The request codes of scanStart and ocrStart, which onActivityResult switches on.
     */
    final int QRCODE = 1;
    final int OCRCODE = 2;

    /**
     * V1 embedding entry. It registers nothing when no activity is in the foreground.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        if (registrar.activity() == null)
            return;
        Activity activity = registrar.activity();
        Application application = null;
        if (registrar.context() != null)
            application = (Application) (registrar.context().getApplicationContext());
        ZenvivoScannerPlugin instance = new ZenvivoScannerPlugin(registrar.activity(), registrar);
        instance.createPluginSetup(registrar.messenger(), application, activity, registrar, null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("ocrStart")) {
            // Saved before launching so onActivityResult can reply when CameraActivity returns;
            // the Dart call stays pending until then.
            pendingResult = result;
            // Every key is optional: continuous and check default to false, count to "0", locale
            // and localPath to "", and defaultIndex to 0.
            HashMap params = (HashMap) (call.arguments);
            boolean continuous = false;
            if (params.containsKey("continuous")) {
                continuous = (boolean) params.get("continuous");
            }
            boolean check = false;
            if (params.containsKey("check")) {
                check = (boolean) params.get("check");
            }
            String count = "0";
            if (params.containsKey("count")) {
                count = (String) params.get("count");
            }
            String locale = "";
            if (params.containsKey("locale")) {
                locale = (String) params.get("locale");
            }
            String localPath = "";
            if (params.containsKey("localPath")) {
                localPath = (String) params.get("localPath");
            }
            int defaultIndex = 0;
            if (params.containsKey("defaultIndex")) {
                defaultIndex = (int) params.get("defaultIndex");
            }
            // Every extra is always put, so CameraActivity's hasExtra checks all pass for launches
            // from here.
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra("locale", locale);
            intent.putExtra("localPath", localPath);
            intent.putExtra("continuous", continuous);
            intent.putExtra("check", check);//开启盘点
            intent.putExtra("count", count);
            intent.putExtra("defaultIndex", defaultIndex);
            // OCRCODE sends the outcome to the OCR branch of onActivityResult.
            activity.startActivityForResult(intent, OCRCODE);
        }

        else if (call.method.equals("scanStart")) {
            pendingResult = result;
            HashMap params = (HashMap) (call.arguments);
            // Unlike ocrStart, these keys have no defaults; a missing continuous or check gives
            // null, and unboxing it throws NullPointerException.
            boolean continuous = (boolean) params.get("continuous");
            boolean check = (boolean) params.get("check");//开启盘点
            String count = (String) params.get("count");
            String locale = (String) params.get("locale");
            Intent intent = new Intent(activity, QrcodeScanActivity.class);
            intent.putExtra("continuous", continuous);
            intent.putExtra("check", check);//开启盘点
            intent.putExtra("count", count);
            intent.putExtra("locale", locale);
            activity.startActivityForResult(intent, QRCODE);
        } else if (call.method.equals("scanContinue")) {
            // Replies at once with no activity result; the data goes to the running scan screen
            // through its static method.
            HashMap params = (HashMap) (call.arguments);
            int promptType = (int) params.get("promptType");
            String count = (String) params.get("count");
            String msg = (String) params.get("msg");
            ArrayList resultList = (ArrayList) params.get("resultList");
            QrcodeScanActivity.continuousCallBack(promptType, msg, count, resultList);
            result.success(null);
        } else if (call.method.equals("scanFinish")) {
            HashMap params = (HashMap<String, Object>) (call.arguments);
            ArrayList resultList = (ArrayList) params.get("resultList");
            QrcodeScanActivity.finishCallBack(resultList);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        // Channels and listeners are rebuilt on every attach, including after a configuration
        // change, because each detach takes them down.
        this.createPluginSetup(pluginBinding.getBinaryMessenger(),
                (Application) pluginBinding.getApplicationContext(), activityBinding.getActivity(), null, activityBinding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Also runs on a configuration-change detach, so the channels have no handler until the
        // reattach.
        this.clearPluginSetup();
    }

    /**
     * Nothing is released here; teardown happens in clearPluginSetup on activity detach.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

    }

    /**
     * Expects the V2 setup, because only that path sets activityBinding and lifecycle.
     */
    private void clearPluginSetup() {
        activity = null;
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
        lifecycle.removeObserver(observer);
        lifecycle = null;
        methodChannel_scanner.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        methodChannel_scanner = null;
        applicationContext.unregisterActivityLifecycleCallbacks(observer);
        applicationContext = null;
    }


    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        try {
            qrcodeStream = eventSink;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancel(Object o) {
        try {
            qrcodeStream = null;
        } catch (Exception e) {
        }
    }

    public static void onBarcodeScanReceiver(final String result) {

        // EventSink must be called on the platform thread, so the call is posted to the UI thread.
        // qrcodeStream is null before onListen and after onCancel, and then the code is dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (qrcodeStream != null) {
                    qrcodeStream.success(result);
                }
            }
        });

    }

    /**
     * Closes the Dart stream rather than sending a value; result is not sent. It is posted to the
     * UI thread for the same reason as above.
     */
    public static void onBarcodeScanReceiverEnd(final String result) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (qrcodeStream != null) {
                    qrcodeStream.endOfStream();
                }
            }
        });

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        ArrayList qrResult;
        // Request codes from other sources match no case and get no reply; returning false leaves
        // the result to other listeners.
        switch (requestCode) {
            // OK sends the "result" list extra; cancel sends an empty list, so Dart sees an empty
            // list rather than an error. Any other code leaves pendingResult unanswered.
            case QRCODE:
                if (resultCode == Activity.RESULT_OK) {
                    qrResult = (ArrayList) intent.getExtras().getSerializable("result");
                    pendingResult.success(qrResult);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    qrResult = new ArrayList();
                    pendingResult.success(qrResult);
                }
                break;
            case OCRCODE:
                // OK returns a map with the "type" and "result" strings; every other code,
                // including a permission denial, reports the "cancelled" error.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle ocrResult = intent.getExtras();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("type", ocrResult.getString("type"));
                    map.put("result", ocrResult.getString("result"));
                    pendingResult.success(map);
                } else {
                    pendingResult.error("cancelled", "OCR was cancelled", null);
                }
                break;
        }
        return false;

    }

    /**
     * A non-null registrar selects the V1 path; otherwise activityBinding must be non-null.
     */
    private void createPluginSetup(

            final BinaryMessenger messenger,
            final Application application,
            final Activity activity,
            final PluginRegistry.Registrar registrar,
            ActivityPluginBinding activityBinding) {
        // Qualified because the parameter hides the static field.
        ZenvivoScannerPlugin.activity = activity;
        // These channel names are the ones the Dart side must use.
        this.methodChannel_scanner = new MethodChannel(messenger, "methodChannel_scanner");
        this.eventChannel = new EventChannel(messenger, "eventChannel_scannerReceiver");
        methodChannel_scanner.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
        this.applicationContext = application;
        if (registrar != null) {
            // V1 embedding setup for activity listeners.
            application.registerActivityLifecycleCallbacks(
                    this.observer = new LifeCycleObserver(activity));
            registrar.addActivityResultListener(this);
        } else {
            // V2 embedding setup for activity listeners.
            activityBinding.addActivityResultListener(this);
            // V2 ties the observer to the Flutter activity's lifecycle; clearPluginSetup removes
            // both the observer and the result listener.
            this.lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(activityBinding);
            this.observer = new LifeCycleObserver(activity);
            this.lifecycle.addObserver(this.observer);
        }
    }

    /**
     * Implements both listener interfaces so one object serves V1 and V2; only stop and destroy
     * are forwarded, and only the destroy handler does anything.
     */
    private class LifeCycleObserver
            implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
        private final Activity thisActivity;

        LifeCycleObserver(Activity activity) {
            this.thisActivity = activity;
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            this.onActivityStopped(this.thisActivity);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            this.onActivityDestroyed(this.thisActivity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Compares against the activity captured at construction, so destruction of other
            // activities is ignored; the match unregisters this observer from the Application.
            if (this.thisActivity == activity && activity.getApplicationContext() != null) {
                ((Application) activity
                        .getApplicationContext())
                        .unregisterActivityLifecycleCallbacks(
                                this);
            }
        }
    }
}
