/*
 * Counts up from 1 on one atomic counter shared by the whole process, so concurrent callers get
 * distinct codes.
 */
package com.bradavik.ads;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made from equal intents stay apart.
 */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {}

    public static int next() {
        return counter.incrementAndGet();
    }
}
