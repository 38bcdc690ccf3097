/*
 * Declares seven result constants, exposed in declaration order both by values() and by the cached
 * list from getEntries.
 */
package ru.galritro.driver.data;

import unnamed.a40;
import unnamed.ox;

public enum SyncResult {
    DELIVERED,
    QUEUED,
    RELAYED,
    INVALID_SESSION,
    EMPTY,
    FINISHED,
    SESSION_ENDED;

    /**
     * Built once from values(), so getEntries does not copy the array on each call.
     */
    private static final a40 $ENTRIES = ox.u(values());

    public static a40 getEntries() {
        return $ENTRIES;
    }
}
