/*
 * Connects Flutter to Acrr122tUtil. Calls on the "zenvivo_nfc" method channel are dispatched to
 * connect, change the card type or close the reader. Card, removal, close and log events come back
 * as JSON strings on the "eventChannel_nfcReceiver" stream. The activity and the event sink are
 * static so that the static onBarcodeScanReceiver can reach them from Acrr122tUtil.
 */
package com.zenvivo.nfc.zenvivo_nfc;

import android.app.Activity;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/** ZenvivoNfcPlugin */
public class ZenvivoNfcPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,ActivityAware, EventChannel.StreamHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private EventChannel eventChannel;
  /**
   * Used as the context for connectDevice and as the thread target for events; it is replaced when
   * the plugin reattaches to an activity.
   */
  private static Activity mActivity;
  /**
   * Set while Flutter listens on the event stream and null otherwise, in which case events are
   * dropped.
   */
  private static EventChannel.EventSink eventSink;

  public static EventChannel.EventSink getEventSink() {
    return eventSink;
  }
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "zenvivo_nfc");
    channel.setMethodCallHandler(this);
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),"eventChannel_nfcReceiver");
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    }  else if (call.method.equals("connectDevice")) {
      // Arguments must be a map with an integer cardType; otherwise the cast or the unboxing
      // throws before the reader is touched.
      HashMap<String, Object> data = ((HashMap<String, Object>) call.arguments);
      int cardType = ((Integer) data.get("cardType"));
      Acrr122tUtil.connectDevice(mActivity,result, cardType);

    } else if (call.method.equals("changeCardType")) {
      HashMap<String, Object> data = ((HashMap<String, Object>) call.arguments);
      int cardType = ((Integer) data.get("cardType"));
      Acrr122tUtil.changeCardType(result, cardType);

    } else if (call.method.equals("closeDevice")) {
      Acrr122tUtil.closeDevice(result);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Detaching the handlers stops new calls and events. A reader that is still open is not closed
    // here.
    channel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    eventSink = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }
  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // Stores the new activity after a configuration change, so events and later connects use it.
    onAttachedToActivity(binding);
  }
  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    try {
      eventSink = events;
    } catch (Exception e) {
    }
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
  }

  public static void onBarcodeScanReceiver(String str){
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The sink is read once, so the null check and the send use the same value even if
        // onCancel clears the field.
        EventChannel.EventSink sink = eventSink;
        if (sink != null) {
          sink.success(str);
        }
      }
    });

  }
}
