/*
 * Lets Dart lock the host activity's screen orientation. onAttachedToEngine opens a method channel
 * and an event channel. The ActivityAware callbacks keep the current activity in a field.
 * onMethodCall turns an integer from Dart into an ActivityInfo orientation for that activity. The
 * event channel's listen and cancel handlers do nothing.
 */
package com.example.zenvivo_device_setting;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ZenvivoDeviceSettingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
  private MethodChannel channel;
  private EventChannel eventChannel;
  /**
   * Set on attach and cleared on detach, including around configuration changes; onMethodCall
   * needs it to be non-null.
   */
  private Activity activity;

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }


  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change is handled as a full detach, and the reattach below then stores the
    // recreated activity.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }


  /**
   * Each constant's value equals its ordinal, and onMethodCall indexes values() with the integer
   * from Dart, so reordering the constants changes which orientation each number selects.
   */
  public enum InterfaceOrientationType {
    Portrait(0),
    PortraitUpsideDown(1),
    LandscapeLeft(2),
    LandscapeRight(3);
    private final int value;

    InterfaceOrientationType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }


  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.zenvivo.device.setting/method");
    channel.setMethodCallHandler(this);
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.zenvivo.device.setting/event");
    eventChannel.setStreamHandler(this);
  }


  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // Clears only the method handler, so Dart method calls no longer reach this instance.
    channel.setMethodCallHandler(null);
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("settingInterfaceOrientation")) {
      HashMap params = (HashMap) (call.arguments);
      // When the argument is absent this defaults to 1, which selects PortraitUpsideDown.
      int type = 1;
      if (params.get("interfaceOrientationType") != null) {
        // An integer outside 0 to 3 makes values()[type] below throw
        // ArrayIndexOutOfBoundsException.
        type = (int) params.get("interfaceOrientationType");
      }
      InterfaceOrientationType orientationType = InterfaceOrientationType.values()[type];
      switch (orientationType) {
        case Portrait:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        // Left maps to reverse landscape and right to plain landscape; for example, type 2 gives
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        case LandscapeLeft:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
        case LandscapeRight:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case PortraitUpsideDown:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
        default:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      // Answers with null as soon as the orientation has been requested.
      result.success(null);
    } else {
      result.notImplemented();
    }
  }


  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {

  }

  @Override
  public void onCancel(Object arguments) {

  }
}
