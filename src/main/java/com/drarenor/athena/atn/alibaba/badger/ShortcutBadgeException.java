/*
 * Checked exception from a Badger's executeBadge, with an optional wrapped cause.
 */
package com.drarenor.athena.atn.alibaba.badger;

public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception e) {
        super(message, e);
    }

}
