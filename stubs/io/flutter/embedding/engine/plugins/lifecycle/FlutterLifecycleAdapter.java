// Stand-in for Flutter's FlutterLifecycleAdapter (the Flutter engine is the host and is not served
// here): the lifecycle of the activity a plugin is attached to.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class FlutterLifecycleAdapter {
    private FlutterLifecycleAdapter() {}

    public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
        return ((LifecycleOwner) binding.getActivity()).getLifecycle();
    }
}
