/*
 * Implements Badger by broadcasting the count together with the launch component's package and
 * class names. executeBadge builds one intent per action through badgeIntent and sends them one
 * after the other. Any RuntimeException from building or sending is rethrown as
 * ShortcutBadgeException.
 */
package com.drarenor.athena.atn.alibaba.badger.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drarenor.athena.atn.alibaba.badger.Badger;
import com.drarenor.athena.atn.alibaba.badger.ShortcutBadgeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the launcher the badge-count broadcast: the generic action, and on Android 8 and later
 * also the action scoped to this application id.
 */
public class DefaultBadger implements Badger {
    /**
     * Extra keys under which badgeIntent stores the count and the target component's package and
     * class name.
     */
    private static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
    private static final String INTENT_EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    @Override
    public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
        try {
            // Sent first and on every version, so if it throws, the second broadcast is never
            // attempted.
            context.sendBroadcast(badgeIntent(IntentConstants.DEFAULT_INTENT_ACTION, componentName, badgeCount));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.sendBroadcast(badgeIntent(IntentConstants.DEFAULT_OREO_INTENT_ACTION, componentName, badgeCount));
            }
        } catch (RuntimeException e) {
            // Wrapping it lets ShortcutBadger.applyCount catch the failure and return false
            // instead of crashing.
            throw new ShortcutBadgeException("Unable to send the badge broadcast", e);
        }
    }

    /**
     * Makes a fresh intent for each action. A null componentName fails here with
     * NullPointerException, which executeBadge turns into ShortcutBadgeException.
     */
    private Intent badgeIntent(String action, ComponentName componentName, int badgeCount) {
        Intent intent = new Intent(action);
        intent.putExtra(INTENT_EXTRA_BADGE_COUNT, badgeCount);
        intent.putExtra(INTENT_EXTRA_PACKAGENAME, componentName.getPackageName());
        intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, componentName.getClassName());
        return intent;
    }

    /**
     * Names no particular launchers and returns a new, empty list on each call.
     */
    @Override
    public List<String> getSupportLaunchers() {
        return new ArrayList<>();
    }
}
