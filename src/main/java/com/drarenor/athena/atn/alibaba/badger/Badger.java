package com.drarenor.athena.atn.alibaba.badger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {
    /**
     * Get supported launchers according to the badger
     * @return a list of fully qualified name of the launcher
     */
    List<String> getSupportLaunchers();

    /**
     * Implementations report a failure to apply the count by throwing ShortcutBadgeException.
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;
}
