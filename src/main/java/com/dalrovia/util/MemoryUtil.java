/*
 * Writes one debug log line with the JVM heap's current total, free and maximum sizes, each
 * divided by 1024 to give kilobytes.
 */
package com.dalrovia.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to analyze memory consumption.
 */
public final class MemoryUtil
{
	private MemoryUtil() {}
	public static final MemoryUtil INSTANCE = new MemoryUtil();

	private static final Logger logger = LoggerFactory.getLogger("MemoryUtil");

	/**
	 * Logs the current memory usage.
	 */
	public final void logMemoryUsage()
	{
		Runtime info = Runtime.getRuntime();
		// Integer division truncates, so 1,500 bytes is logged as 1k.
		long total = info.totalMemory() / 1024;
		long free = info.freeMemory() / 1024;
		long max = info.maxMemory() / 1024;
		logger.debug("Total memory: " + total + "k, free: " + free + "k, max: " + max + "k");
	}
}
