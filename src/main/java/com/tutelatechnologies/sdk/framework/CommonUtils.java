package com.tutelatechnologies.sdk.framework;

/**
 * The SDK's static helpers: permission checks, connection-type tests, list formatting and file
 * utilities.
 */
public final class CommonUtils
{
	private CommonUtils()
	{
	}

	// ---- telephony and cell layer ----

	// ---- connectivity, Wi-Fi and device info ----

	// ---- logging and location ----

	// ---- configuration, database and export ----

	// ---- start-up ----
}
