/*
 * Returns process-wide ids from an atomic counter; the first call returns 1, and concurrent
 * callers never get the same value.
 */
package com.valsavel.umamkhoir;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique, increasing ids (such as PendingIntent request codes) for this process.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
