package com.zentavik.dj;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes (1, 2, 3, ...) for the process's lifetime.
 */
final class RequestCodeGenerator
{
	private static final AtomicInteger counter = new AtomicInteger();

	private RequestCodeGenerator()
	{
	}

	static int next()
	{
		return (counter.incrementAndGet());
	}
}
