/*
 * Broadcast action names for badge count updates: a default one and one scoped to this app's
 * package.
 */
package com.drarenor.athena.atn.alibaba.badger.impl;

public interface IntentConstants {
    String DEFAULT_INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    String DEFAULT_OREO_INTENT_ACTION = "com.drarenor.athena.atn.alibaba.BADGE_COUNT_UPDATE";
}
