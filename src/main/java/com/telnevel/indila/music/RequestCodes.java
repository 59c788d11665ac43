package com.telnevel.indila.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, a fresh one each call, so no pending intent replaces another. */
final class RequestCodes {
    /**
     * The first code handed out is 1001, and concurrent calls get distinct codes.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        return last.incrementAndGet();
    }
}
