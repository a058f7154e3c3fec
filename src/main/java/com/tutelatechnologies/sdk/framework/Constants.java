/*
 * Holds shared string constants for series values and the service name, plus a helper that builds
 * bracketed lists.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Constant values shared by the SDK's records.
 */
public final class Constants
{
	/** Series value while series collection is off: not performed. */
	public static final String DEFAULT_SERIES = "-16384";

	/** Series value while series collection is on and no series was set. */
	public static final String DEFAULT_ENCODED_SERIES = "[]";

	/** Part of the SDK service's class name, matched in the running-services list. */
	public static final String SERVICE_NAME = "SDKService";

	/**
	 * A list of n copies of a value, as "[v,v,...]".
	 */
	public static String padValue(int n, String value)
	{
		StringBuilder sb = new StringBuilder("[");
		// A count of 0 or less skips the loop and gives "[]", the same as DEFAULT_ENCODED_SERIES;
		// n 3 with "5" gives "[5,5,5]".
		for(int i = 0; i < n; i++)
		{
			if(i > 0)
			{
				sb.append(',');
			}
			sb.append(value);
		}
		return sb.append(']').toString();
	}
}
