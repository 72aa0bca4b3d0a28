/*
 * Registers the platform view factory under "com.dw.custom/customView" when attached to the
 * engine, handing it the binary messenger. It mirrors the activity attach and detach events into
 * CustomShared, so the views can reach the host activity: every attach path sets both the activity
 * and the binding, and every detach path clears both.
 */
package com.dw.dw_native_hybridview

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** DwNativeHybridviewPlugin */
class DwNativeHybridviewPlugin : FlutterPlugin, ActivityAware {


  companion object {
    private const val VIEW_TYPE_ID = "com.dw.custom/customView"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // 注册PlatformView
    flutterPluginBinding.platformViewRegistry.registerViewFactory(
      VIEW_TYPE_ID,
      CustomViewFactory(flutterPluginBinding.binaryMessenger)
    )
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    CustomShared.activity = null
    CustomShared.binding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    CustomShared.activity = binding.activity
    CustomShared.binding = binding
  }

  /**
   * Between this call and the reattach, CustomShared.activity is null, so a scan view built in
   * that window finds no activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    CustomShared.activity = null
    CustomShared.binding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    CustomShared.activity = binding.activity
    CustomShared.binding = binding
  }

  override fun onDetachedFromActivity() {
    CustomShared.activity = null
    CustomShared.binding = null
  }
}
