package com.tutelatechnologies.sdk.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Export state shared between threads.
 */
public final class ExportState
{
	/**
	 * Set when an export run gets past its checks (ExportRunnable).
	 */
	public static final AtomicBoolean started = new AtomicBoolean(false);
}
