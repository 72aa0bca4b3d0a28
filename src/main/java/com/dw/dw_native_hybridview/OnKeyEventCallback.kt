/*
 * Single-method listener through which the scan view passes each accepted decoded text to its
 * owner.
 */
package com.dw.dw_native_hybridview

// 自定义码返回回调
interface OnKeyEventCallback {
    fun onKeyEventCallback(message: String)
}
