package com.dw.dw_native_hybridview

import android.app.Application

/**
 * The handle registerLifecycleCallbacks returns: calling it unregisters those callbacks from the
 * application.
 */
class UnRegisterLifecycleCallback(
    private val application: Application,
    private val callbacks: Application.ActivityLifecycleCallbacks
) {
    operator fun invoke() {
        application.unregisterActivityLifecycleCallbacks(callbacks)
    }
}
