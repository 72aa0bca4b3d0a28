/*
 * Registers an application-wide activity lifecycle listener that passes only the receiver
 * activity's pause, resume and destroy events to the optional lambdas, and returns an
 * UnRegisterLifecycleCallback built from that application and listener. The application reports
 * events for every activity it hosts, so each override compares the reported activity with the
 * captured receiver, and events from other activities are dropped.
 */
package com.dw.dw_native_hybridview

import android.app.Activity
import android.app.Application
import android.os.Bundle

fun Activity.registerLifecycleCallbacks(
    onPause: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    onDestroy: (() -> Unit)? = null
): UnRegisterLifecycleCallback {
        // Inside the anonymous object `this` means the callbacks object, so the receiver activity
        // is kept here for the identity checks below.
        val instance = this
        val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
            object : Application.ActivityLifecycleCallbacks {
                /**
                * 活动启动时
                **/
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                }

                /**
                * 活动可用时
                **/
                override fun onActivityStarted(activity: Activity) {

                }

                /**
                * 活动界面转至前台时
                **/
                override fun onActivityResumed(activity: Activity) {
                    // A resume of any other activity in the same process also lands here and is
                    // ignored. A null lambda means the event is silently skipped.
                    if(activity == instance){
                        onResume?.invoke()
                    }
                }

                /**
                * 活动界面转至后台时
                **/
                override fun onActivityPaused(activity: Activity) {
                    if (activity == instance) {
                        onPause?.invoke()
                    }
                }

                override fun onActivityStopped(activity: Activity) {

                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

                }


                override fun onActivityDestroyed(activity: Activity) {
                    if (activity == instance) {
                        onDestroy?.invoke()
                    }
                }
            }
        // 注册生命周期监听
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // The returned value wraps the exact listener instance that was registered, which the
        // application needs in order to remove it later.
        return UnRegisterLifecycleCallback(application, activityLifecycleCallbacks)

}
