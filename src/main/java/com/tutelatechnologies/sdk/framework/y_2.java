package com.tutelatechnologies.sdk.framework;

/**
 * Battery state of the device, stored as BATTERY_STATE and sent with the connection-details
 * report.
 */
public enum y_2
{
	TUDeviceBatteryStateUnknown(0);

	private final int code;

	y_2(int code)
	{
		this.code = code;
	}

	public int gF()
	{
		return code;
	}
}
