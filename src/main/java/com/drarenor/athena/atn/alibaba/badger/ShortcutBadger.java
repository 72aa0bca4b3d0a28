package com.drarenor.athena.atn.alibaba.badger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drarenor.athena.atn.alibaba.badger.impl.DefaultBadger;

/**
 * Shows a count on the app's launcher icon through a Badger.
 */
public final class ShortcutBadger {

    private static final String LOG_TAG = "ShortcutBadger";

    private static final Badger sShortcutBadger = new DefaultBadger();

    private ShortcutBadger() {
    }

    /**
     * @return true when the count was sent to the launcher, false when the Badger failed
     */
    public static boolean applyCount(Context context, int badgeCount) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null) {
                throw new ShortcutBadgeException("Unable to find launch intent for package " + context.getPackageName());
            }
            ComponentName componentName = launchIntent.getComponent();
            sShortcutBadger.executeBadge(context, componentName, badgeCount);
            return true;
        } catch (ShortcutBadgeException e) {
            Log.d(LOG_TAG, "Unable to execute badge", e);
            return false;
        }
    }
}
