/*
 * Hands out increasing ints starting at 1001, atomically, so callers on different threads never
 * get the same code.
 */
package com.elmemex.lagupapualengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
