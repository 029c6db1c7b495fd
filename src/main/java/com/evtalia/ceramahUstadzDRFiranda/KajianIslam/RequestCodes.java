/*
 * Hands out PendingIntent request codes from one counter shared by the whole process.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Two PendingIntents whose intents differ only in their extras are
 * the same PendingIntent unless their request codes differ, so each call hands out a new one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so two threads never get the same code. The first code is 1, and the count
        // starts again with each process.
        return lastCode.incrementAndGet();
    }
}
