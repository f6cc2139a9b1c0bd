package com.bramemex.viavallenmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first id is 1, and no two calls get the same one until the int wraps.
        return lastId.incrementAndGet();
    }
}
