/*
 * Lists the reasons mobile data can be disabled, each carrying its TelephonyManager constant,
 * which is inlined when compiled.
 */
package com.tutelatechnologies.sdk.framework;

import android.telephony.TelephonyManager;

/**
 * The reasons for which mobile data can be disabled (TelephonyManager.DATA_ENABLED_REASON_*); the
 * reported value is the same code.
 */
public enum DataDisabledReason
{
	USER(TelephonyManager.DATA_ENABLED_REASON_USER),
	POLICY(TelephonyManager.DATA_ENABLED_REASON_POLICY),
	CARRIER(TelephonyManager.DATA_ENABLED_REASON_CARRIER),
	THERMAL(TelephonyManager.DATA_ENABLED_REASON_THERMAL);

	private final int reason;

	DataDisabledReason(int reason)
	{
		this.reason = reason;
	}

	/**
	 * The reason as TelephonyManager.isDataEnabledForReason takes it.
	 */
	public int getReason()
	{
		return reason;
	}

	/**
	 * The reported code.
	 */
	public int getValue()
	{
		// Returns the same field as getReason, so the reported code and the value passed to
		// TelephonyManager always agree.
		return reason;
	}
}
