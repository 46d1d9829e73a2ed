package com.torvelio.azc;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that each PendingIntent of the process stays distinct. */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
