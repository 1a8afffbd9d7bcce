/*
 * Hands out increasing request codes from one process-wide counter.
 */
package com.mivorio.dev468896.app507411;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents differing only in extras stay apart.
 */
public final class RequestCodes {

	/** Seeded from the clock, so codes of an earlier run's PendingIntents are unlikely to recur. */
	private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF) << 8);

	private RequestCodes() {
	}

	/** A new code on each call. */
	public static int next() {
		// The increment is atomic, so concurrent callers never get the same value. The seed is at
		// most 65535 shifted left by 8, about 16.7 million, far below the int limit.
		return LAST.incrementAndGet();
	}
}
