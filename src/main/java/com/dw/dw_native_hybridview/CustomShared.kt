/*
 * Holds the current host activity and plugin binding, which the plugin sets and the views read,
 * plus the camera request code.
 */
package com.dw.dw_native_hybridview

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object CustomShared {
    var activity: Activity? = null
    var binding: ActivityPluginBinding? = null

    // 请求码
    const val CAMERA_REQUEST_ID = 113114115
}
