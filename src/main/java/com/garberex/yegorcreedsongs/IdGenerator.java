/*
 * Gives out increasing ints from one shared atomic counter, starting at 1; any thread can call it
 * without locking.
 */
package com.garberex.yegorcreedsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on every call, so that PendingIntents don't share extras. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
