/*
 * Backs one Flutter platform view per view id. It opens a method channel named with that id, reads
 * "viewTypeId" and an optional nested "params" map from the creation arguments, and builds the
 * matching native view in getView. For the scan type, the view is created once and reused, its
 * decoded results are sent back to Dart as "scan_result" calls on the same channel, and incoming
 * Dart calls are forwarded to it. The test type gets a new TestView on each call, and any other
 * type gets an empty View.
 */
package com.dw.dw_native_hybridview

import android.content.Context
import android.view.View
import io.flutter.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class CustomViewController(
    private val context: Context,
    messenger: BinaryMessenger,
    val id: Int,
    val params: HashMap<String, Any>
) : PlatformView, MethodChannel.MethodCallHandler {

    // 自定义View
    private var customScanView: CustomScanView? = null

    // 视图类型id
    private var viewTypeId = ""
    /**
     * Appending the id keeps each view's channel separate; for example, view 3 listens on
     * "com.dw.custom/customView3".
     */
    private val channel: MethodChannel = MethodChannel(messenger, "com.dw.custom/customView$id")
    private var paramsMap: HashMap<String,Any>? = null


    init {
        channel.setMethodCallHandler(this)
        for ((key, value) in params.entries) {
            Log.i("drarenor", "CustomView初始化接收入参：$key - $value")
        }
        // The creation arguments must contain "viewTypeId" as a String, otherwise this cast throws
        // and the controller is not built.
        viewTypeId = params.get("viewTypeId") as String
        params.get("params")?.let {
            paramsMap = it as HashMap<String,Any>
        }
    }

    override fun getView(): View {
        // 初始化自定义UI控件
        return initCustomView()
    }

    private fun initCustomView(): View {
        if (viewTypeId == ViewType.DRARENOR_CUSTOM_SCANVIEW.value) {
            // The scan view is created lazily and only once, so repeated getView calls return the
            // same instance and its camera is not reopened.
            if (customScanView == null) {
                customScanView = CustomScanView(context, paramsMap)
                customScanView!!.setOnKeyEventCallback(object : OnKeyEventCallback {
                    override fun onKeyEventCallback(message: String) {
                        // 这里调用flutter那边方法 把扫码结果传过去
                        channel.invokeMethod("scan_result", message)
                    }
                })
            }
            return customScanView!!
        } else if(viewTypeId == ViewType.TEST_VIEW.value){
            return TestView(context, null)
        } else {
            return View(context)
        }
    }

    enum class ViewType(val value: String) {
        TEST_VIEW("test_view"),
        DRARENOR_CUSTOM_SCANVIEW("drarenor_custom_scanview"),
    }

    override fun dispose() {
        Log.i("drarenor", "flutterView on Dispose")
        // Releases the camera, the player and the lifecycle listener before the channel stops
        // receiving calls.
        customScanView?.dispose()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls that arrive before a scan view exists, or for non-scan view types, are dropped.
        customScanView?.getMethodFromFlutter(call, result)
    }

}
