/*
 * Produces increasing int request codes from one atomic counter shared by every caller and thread.
 */
package com.soltevo.aghany_husa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Intents that differ only in their extras match, so
 * each PendingIntent needs a code of its own; starting from the clock keeps codes from an earlier
 * run of the process, whose PendingIntents may still be held, from coming back.
 */
public final class IdGenerator {

    /**
     * The cast keeps the clock's low 32 bits, so the seed may be negative; incrementAndGet wraps
     * from the largest int to the smallest.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    /**
     * A code not handed out before in this process.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
