/*
 * AtomicInteger keeps the codes distinct across threads, and the first call returns 101.
 */
package com.fenvanix.texasusa;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(100);

	public static int next() {
		return last.incrementAndGet();
	}
}
