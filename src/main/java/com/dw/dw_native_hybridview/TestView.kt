/*
 * A FrameLayout that only inflates view_test into itself, returned by the controller for the
 * "test_view" type.
 */
package com.dw.dw_native_hybridview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

class TestView(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(
            R.layout.view_test, this, true
        )
    }
}
