package com.tutelatechnologies.sdk.framework;

/**
 * The SDK core's shared state; reading it loads the class.
 */
public final class SdkCore
{
	/**
	 * The core's settings, null until the core sets them.
	 */
	public static volatile SdkSettings settings = null;
}
