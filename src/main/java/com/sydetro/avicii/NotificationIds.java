/*
 * Gives out distinct ints for notifications and PendingIntent request codes from one counter that
 * every thread shares.
 */
package com.sydetro.avicii;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes, a new one on every call.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        // The first id is 1. The atomic increment keeps concurrent calls from getting the same id.
        return lastId.incrementAndGet();
    }
}
