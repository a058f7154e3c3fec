/*
 * Maps platform channel-width integers to constants, keeping the two negative markers out of the
 * lookup.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Channel width of the connected access point, from ScanResult.channelWidth
 * (ScanResult.CHANNEL_WIDTH_* values), plus the SDK's not-performed marker. UNKNOWN stands in for
 * an error too: no ERROR code is used for the channel width.
 */
public enum ChannelWidth
{
	NOT_PERFORMED(-16384),
	UNKNOWN(-32768),
	WIDTH_20MHZ(0),
	WIDTH_40MHZ(1),
	WIDTH_80MHZ(2),
	WIDTH_160MHZ(3),
	WIDTH_80MHZ_PLUS_80MHZ(4),
	WIDTH_320MHZ(5);

	private final int code;

	ChannelWidth(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Maps a ScanResult.channelWidth value; a value not listed gives UNKNOWN.
	 */
	public static ChannelWidth fromCode(int channelWidth)
	{
		for (ChannelWidth value : values())
		{
			// The code >= 0 test keeps the markers from matching, so fromCode(-16384) gives
			// UNKNOWN, not NOT_PERFORMED; e.g. 2 gives WIDTH_80MHZ.
			if (value.code >= 0 && value.code == channelWidth)
			{
				return value;
			}
		}
		return UNKNOWN;
	}
}
