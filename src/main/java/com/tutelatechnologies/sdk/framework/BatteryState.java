/*
 * Only the unknown state exists, so getCode always returns 0 for every reading.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Battery state of the device, stored as BATTERY_STATE and sent with the connection-details
 * report.
 */
public enum BatteryState
{
	TUDeviceBatteryStateUnknown(0);

	private final int code;

	BatteryState(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
