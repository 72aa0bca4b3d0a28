/*
 * Connects Flutter to Bluetooth printing. Calls on "flutter.io/bluetooth" are dispatched to
 * BlueToothUtils, BlueToothDeviceManager or ZhlBluetoothPrint. Print outcomes are pushed as
 * booleans on the "flutter_plugin_event" event channel, separate from the method reply.
 * openBlueTooth and getBlueTooth use the Activity from onAttachedToActivity, which also registers
 * for activity results so the answer to the enable-Bluetooth request reaches the stored Result.
 * zebraPrint creates the printer instance shared with isConnected and disConnect, so before the
 * first print those two report false or do nothing.
 */
package com.drarenor.mobile.bluetooth_print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.drarenor.mobile.printcommon.BlueToothDeviceManager;
import com.drarenor.mobile.printcommon.BlueToothUtils;
import com.drarenor.mobile.printcommon.ZhlBluetoothPrint;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

/**
 * BluetoothPrintPlugin
 */
public class BluetoothPrintPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    private MethodChannel channel;
    private Activity activity;
    /**
     * Holds the Result of the latest openBlueTooth call so onActivityResult can answer the
     * Bluetooth enable request. Other calls leave it alone.
     */
    MethodChannel.Result result;
    /**
     * Replaced on every zebraPrint call, so isConnected and disConnect always act on the latest
     * instance.
     */
    ZhlBluetoothPrint zhlBluetoothPrint;
    /**
     * Non-null only while a Dart listener is subscribed; print outcomes produced without one are
     * dropped.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Application context, which outlives any Activity, is what ZhlBluetoothPrint receives.
     */
    private Context context;
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter.io/bluetooth");
        Log.i("BluetoothPrintPlugin","channel=="+channel);
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_plugin_event");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                Log.i("BluetoothPrintPlugin","eventSink=="+eventSink);

                // Each new subscription replaces the sink, so only the latest listener gets
                // events.
                BluetoothPrintPlugin.this.eventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                Log.i("o","o=="+o);
                BluetoothPrintPlugin.this.eventSink = null;
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.i("BluetoothPrintPlugin","call=="+call.method);
        if (call.method.equals("openBlueTooth")){
            // Stored before the dialog opens; BlueToothUtils finishes through onActivityResult,
            // which reads this field.
            this.result = result;
            BlueToothUtils.openBlueTooth(activity,result);
        }else if (call.method.equals("getBlueTooth")){
            // Answers through the passed Result directly; no activity-result round trip is
            // involved.
            BlueToothUtils.getBlueTooth(activity,result);
        } else if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("getPrinterDevices")) {
            getPrinterDevices(result);
        } else if (call.method.equals("getAllDevices")) {
            getAllDevices(result);
        } else if (call.method.equals("zebraPrint")) {
            // The print outcome is delivered on the event channel, not through this call's Result.
            zebraPrint(call);
        } else if (call.method.equals("disConnect")) {
            disConnect(call);
        } else if (call.method.equals("isConnected")) {
            isConnected(result);
        } else {
            result.notImplemented();
        }
    }

    private void zebraPrint(MethodCall call) {
        // Expects a map argument holding the strings "printerAddress" and "printContent".
        Map map = call.arguments();
        zhlBluetoothPrint = new ZhlBluetoothPrint(context);
        String printerAddress = (String) map.get("printerAddress");
        String printContent = (String) map.get("printContent");
        Log.i("BluetoothPrintPlugin","printerAddress=="+printerAddress);
        Log.i("BluetoothPrintPlugin","printContent=="+printContent);

        // If already connected, the content is sent at once and true is pushed; otherwise a
        // connect must succeed first.
        if (zhlBluetoothPrint.isConnected()){
            zhlBluetoothPrint.sendPrint(printContent);
            if (eventSink != null){
                eventSink.success(true);
            }
            return;
        }
        // Connection completes asynchronously: success sends the content and then pushes true, and
        // failure pushes false without sending anything.
        zhlBluetoothPrint.connect(printerAddress, new ZhlBluetoothPrint.ConnectListener() {
            @Override
            public void success() {
                zhlBluetoothPrint.sendPrint(printContent);
                if (eventSink != null){
                    eventSink.success(true);
                }
            }

            @Override
            public void failed() {
                if (eventSink != null){
                    eventSink.success(false);
                }
            }
        });
    }

    private void isConnected(MethodChannel.Result result) {
        // With no zebraPrint yet there is no instance, so the answer is false.
        if (zhlBluetoothPrint != null){
            result.success(zhlBluetoothPrint.isConnected());
        } else {
            result.success(false);
        }


    }

    private void disConnect(MethodCall call) {
        // Ignored until a zebraPrint has created an instance.
        if (zhlBluetoothPrint == null){
            return;
        }
        Map map = call.arguments();
        // "delayTime" must be present as an integer and is widened to long for disconnect.
        Integer delayTime = (Integer) map.get("delayTime");
        zhlBluetoothPrint.disconnect(delayTime.longValue());
    }

    private void getAllDevices(MethodChannel.Result result) {
        // fastjson serializes the device list, so Dart receives a JSON string rather than
        // structured values.
        result.success(JSON.toJSONString(BlueToothDeviceManager.getInstance().getAllDevices()));
    }

    private void getPrinterDevices(MethodChannel.Result result) {
        result.success(JSON.toJSONString(BlueToothDeviceManager.getInstance().getPrinterDevices()));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code used when asking the user to enable Bluetooth
        if(requestCode == BlueToothUtils.REQUEST_ENABLE_BT){
            // RESULT_OK answers blueToothOpened and RESULT_CANCELED answers blueToothNotOpen; any
            // other code leaves the stored Result unanswered.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (result != null){
                        result.success(BlueToothUtils.blueToothOpened);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    if (result != null){
                        result.success(BlueToothUtils.blueToothNotOpen);
                    }
                    break;
                default:break;
            }
        }
        // Returning false leaves the event unclaimed, so other registered listeners still see it.
        return false;

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clears the method handler so no further calls are dispatched to this plugin.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // This registration is what makes onActivityResult receive the Bluetooth enable request's
        // outcome.
        binding.addActivityResultListener(this);
        Log.i("BluetoothPrintPlugin","activity="+activity);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Reuses the attach path, so the new binding's Activity is stored and the result listener
        // is registered on it again.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
