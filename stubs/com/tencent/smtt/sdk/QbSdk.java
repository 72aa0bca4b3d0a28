// Stand-in for Tencent TBS's QbSdk. The real SDK downloads its X5 web core from Tencent's servers
// at run time, which can't be had here: the settings are kept, and initX5Environment reports
// through the callback that the core is ready and that the X5 view did not load (the system's
// own views are used).
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static boolean downloadWithoutWifi;
    private static final Map<String, Object> settings = new HashMap<>();

    public static void setDownloadWithoutWifi(boolean allowed) {
        downloadWithoutWifi = allowed;
    }

    public static void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }

    public static Map<String, Object> getSettings() {
        return settings;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        });
    }
}
