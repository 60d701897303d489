/*
 * Hands out process-wide increasing ints for PendingIntent request codes.
 */
package com.mivebex.hifd.quran;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so that PendingIntents are not merged. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Counting starts at 1 in each process. incrementAndGet is atomic, so two threads never
        // get the same value. Numbering restarts when the process restarts.
        return lastId.incrementAndGet();
    }
}
