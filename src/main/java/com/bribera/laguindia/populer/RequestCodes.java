package com.bribera.laguindia.populer;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes, so PendingIntents made with flags 0 never reuse an earlier one's extras. */
public class RequestCodes {
    // starts from the clock so codes of PendingIntents left from an earlier process are not reused
    private static final AtomicInteger lastCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3FFFFFFF));

    public static int next() {
        return lastCode.incrementAndGet() & 0x7FFFFFFF;
    }
}
