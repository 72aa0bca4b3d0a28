// Stand-in for Flutter's PlatformViewRegistry (the Flutter engine is the host and is not served
// here). The Dart side creates a view by its type; it is placed in the activity's content view.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup container;

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /** Dart creates view {@code id} of {@code viewType}; returns it, or null for an unknown type. */
    public PlatformView create(String viewType, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) return null;
        Context context = container.getContext();
        PlatformView view = factory.create(context, id, args);
        views.put(id, view);
        View v = view.getView();
        if (v != null) container.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void dispose(int id) {
        PlatformView view = views.remove(id);
        if (view == null) return;
        if (view.getView() != null) container.removeView(view.getView());
        view.dispose();
    }
}
