/*
 * Builds one SIM's details by one of several constructors, chosen by what the caller knows:
 * nothing, slot and state only, system property values, a single-SIM device or one slot of a
 * multi-SIM device. Fields are filled from a TelephonyManager (readSim), a SubscriptionInfo
 * (readSubscription) or hidden methods by reflection; a skipped or failed read leaves the "-32768"
 * or -1 default. isValid and isSameSim then filter and compare the results.
 */
package com.tutelatechnologies.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import app.telemetry.AppLogger;

/**
 * One SIM: its slot, subscription, operator codes and names, state, data roaming setting and the
 * score of the default roles (data 4, voice 1, SMS 2) it holds. Unread text values are "-32768",
 * unread numbers -1 (Android's invalid slot, subscription and carrier id).
 */
public class SimSettings
{
	private static final String TAG = "TUSimManager";

	public int slotIndex = -1;
	public int subscriptionId = -1;
	/**
	 * Whether the per-subscription TelephonyManager methods are called with subscriptionId.
	 */
	public boolean useSubscription = false;
	public String mcc = "-32768";
	public String mnc = "-32768";
	/**
	 * TelephonyManager.SIM_STATE_* (5 = ready); -16384 where it is not read.
	 */
	public int simState = TelephonyManager.SIM_STATE_UNKNOWN;
	/**
	 * 1 data roaming on, 0 off, -1 unknown.
	 */
	public int dataRoaming = -1;
	/**
	 * Sum of the default roles held: 4 data + 1 voice + 2 SMS, so 7 means all three, as the
	 * single-SIM constructor sets.
	 */
	public int score = 0;
	public int carrierId = -1;
	public String simProvider = "-32768";
	public String countryIso = "-32768";
	public String carrierName = "-32768";
	public String displayName = "-32768";

	/**
	 * An unknown SIM.
	 */
	public SimSettings()
	{
	}

	/**
	 * A placeholder for a slot without details, e.g. (SIM_STATE_ABSENT, -1).
	 */
	public SimSettings(int simState, int slotIndex)
	{
		this.simState = simState;
		this.slotIndex = slotIndex;
	}

	/**
	 * A SIM known only from the system properties (no subscriptions).
	 */
	public SimSettings(String name, String mcc, String mnc, int slotIndex, int simState, int score)
	{
		// Through orUnknown a null or empty name, MCC or MNC becomes "-32768", so isValid later
		// rejects a SIM without an MNC.
		this.simProvider = orUnknown(name);
		this.mcc = orUnknown(mcc);
		this.mnc = orUnknown(mnc);
		this.slotIndex = slotIndex;
		this.simState = simState;
		this.score = score;
	}

	/**
	 * The SIM of a single-SIM device: the default TelephonyManager, holding every default role.
	 * With subscriptions readable, the default data subscription gives its id and roaming setting.
	 */
	@SuppressLint("MissingPermission")
	public SimSettings(Context context, boolean subscriptionsEnabled)
	{
		this.slotIndex = 0;
		this.score = 7;
		TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the SIM keeps slot 0 and score 7 but no state or codes.
		if (tm == null)
		{
			return;
		}
		this.simState = tm.getSimState();
		// readSim fills codes only for a ready SIM, so an absent or locked SIM keeps the "-32768"
		// defaults while simState shows why.
		readSim(tm);
		// getDefaultDataSubscriptionId exists from API 24; earlier, subscriptionId stays -1 and
		// the subscription read below is skipped.
		if (Build.VERSION.SDK_INT > 23)
		{
			this.subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
		}
		if (subscriptionsEnabled && this.subscriptionId >= 0)
		{
			try
			{
				SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfo(this.subscriptionId);
				if (info != null)
				{
					readSubscription(info);
				}
			}
			catch (Exception e)
			{
				AppLogger.log(LogLevel.INFO.code, TAG, "Reading the default subscription failed: " + e.getMessage(), e);
			}
		}
		// readSubscription always sets 0 or 1, so this runs only when no subscription was read;
		// the -1 default keeps unknown when the global setting is missing.
		if (this.dataRoaming == -1)
		{
			this.dataRoaming = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
		}
	}

	/**
	 * A SIM of a multi-SIM device, API 22 to 27: from its SubscriptionInfo when given, else from the
	 * hidden per-slot TelephonyManager methods.
	 */
	public SimSettings(Context context, TelephonyManager tm, SubscriptionInfo info, int slotIndex, int subscriptionId,
			int simState, int score, boolean subscriptionsEnabled)
	{
		this(context, subscriptionsEnabled, tm, info, slotIndex, subscriptionId, simState, score);
	}

	/**
	 * A SIM of a multi-SIM device: from its SubscriptionInfo when given, else from a TelephonyManager
	 * for its subscription (API 24), else from the hidden per-slot methods.
	 */
	public SimSettings(Context context, boolean subscriptionsEnabled, TelephonyManager tm, SubscriptionInfo info,
			int slotIndex, int subscriptionId, int simState, int score)
	{
		this.slotIndex = slotIndex;
		this.subscriptionId = subscriptionId;
		this.simState = simState;
		this.score = score;
		this.useSubscription = subscriptionsEnabled && subscriptionId >= 0;
		// A given SubscriptionInfo wins: the TelephonyManager is then not read at all.
		if (info != null)
		{
			readSubscription(info);
			return;
		}
		if (tm == null)
		{
			return;
		}
		try
		{
			// From API 24 with a known subscription, a manager bound to it is read, and readSim
			// checks that manager's own SIM state, not the simState passed in.
			if (Build.VERSION.SDK_INT > 23 && subscriptionId >= 0)
			{
				readSim(tm.createForSubscriptionId(subscriptionId));
			}
			else if (slotIndex >= 0)
			{
				String numeric = callTelephonyMethod(tm, "getSimOperatorNumericForPhone", slotIndex);
				// Split as in readSim; a result of 3 characters or fewer leaves both codes unread.
				if (numeric != null && numeric.length() > 3)
				{
					this.mcc = numeric.substring(0, 3);
					this.mnc = numeric.substring(3);
				}
				this.simProvider = orUnknown(callTelephonyMethod(tm, "getSimOperatorNameForPhone", slotIndex));
			}
		}
		catch (Exception e)
		{
			AppLogger.log(LogLevel.INFO.code, TAG, "Reading SIM " + slotIndex + " failed: " + e.getMessage(), e);
		}
	}

	@SuppressLint("MissingPermission")
	private void readSim(TelephonyManager tm)
	{
		// Any state but SIM_STATE_READY leaves every field untouched.
		if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
		{
			return;
		}
		String numeric = tm.getSimOperator();
		// The first three digits are the MCC and the rest the MNC, e.g. "12345" gives "123" and
		// "45".
		if (numeric != null && numeric.length() > 3)
		{
			this.mcc = numeric.substring(0, 3);
			this.mnc = numeric.substring(3);
		}
		this.simProvider = orUnknown(tm.getSimOperatorName());
		this.countryIso = orUnknown(tm.getSimCountryIso());
		if (Build.VERSION.SDK_INT > 27)
		{
			this.carrierId = tm.getSimCarrierId();
		}
	}

	private void readSubscription(SubscriptionInfo info)
	{
		// From API 29 the string getters keep leading zeros and give the carrier id; before that
		// the int getters are used and carrierId stays -1.
		if (Build.VERSION.SDK_INT > 28)
		{
			this.mcc = orUnknown(info.getMccString());
			this.mnc = orUnknown(info.getMncString());
			this.carrierId = info.getCarrierId();
		}
		else
		{
			this.mcc = String.valueOf(info.getMcc());
			// getMnc drops leading zeros; two digits are the shortest MNC
			this.mnc = info.getMnc() < 0 ? String.valueOf(info.getMnc()) : String.format(java.util.Locale.ENGLISH, "%02d", info.getMnc());
		}
		this.carrierName = orUnknown(info.getCarrierName());
		this.displayName = orUnknown(info.getDisplayName());
		// The carrier name replaces any operator name read earlier from a TelephonyManager.
		this.simProvider = this.carrierName;
		this.countryIso = orUnknown(info.getCountryIso());
		// Any value but DATA_ROAMING_ENABLE counts as off (0), so this never leaves -1.
		this.dataRoaming = info.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE ? 1 : 0;
	}

	private static String orUnknown(CharSequence value)
	{
		return value == null || value.length() == 0 ? "-32768" : value.toString();
	}

	/**
	 * The SIM operator name, "-32768" when unknown.
	 */
	public String getSimProvider()
	{
		return simProvider;
	}

	/**
	 * A SIM with a usable MNC (0 or more).
	 */
	public boolean isValid()
	{
		try
		{
			// An unread MNC fails: "-32768" parses to a negative number, and non-numeric text
			// throws, both giving false.
			return Integer.parseInt(mnc) >= 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * The same subscription, or without subscription ids the same slot and operator codes.
	 */
	public boolean isSameSim(SimSettings other)
	{
		if (other == null)
		{
			return false;
		}
		// Subscription ids decide when both are known, even if the slots differ; otherwise slot,
		// MCC and MNC must all match, so two unread SIMs in the same slot compare equal.
		if (subscriptionId >= 0 && other.subscriptionId >= 0)
		{
			return subscriptionId == other.subscriptionId;
		}
		return slotIndex == other.slotIndex && mcc.equals(other.mcc) && mnc.equals(other.mnc);
	}

	/**
	 * Calls a TelephonyManager method taking one int (a slot or subscription id; most are hidden)
	 * by reflection. The result as text, or null when the method is missing, fails or returns null.
	 */
	public static String callTelephonyMethod(TelephonyManager tm, String methodName, int argument)
	{
		if (tm == null)
		{
			return null;
		}
		try
		{
			// getMethod sees public methods only; a missing one throws and the call returns null.
			Method method = tm.getClass().getMethod(methodName, int.class);
			Object result = method.invoke(tm, argument);
			return result == null ? null : result.toString();
		}
		catch (Exception e)
		{
			AppLogger.log(LogLevel.DEBUG.code, TAG, "TelephonyManager." + methodName + "(int) failed: " + e, null);
			return null;
		}
	}

	/**
	 * Calls a method without arguments that returns an int by reflection (target null for a
	 * static method); -1 when it is missing or fails.
	 */
	public static int invokeIntMethod(Class<?> type, String methodName, Object target)
	{
		try
		{
			Method method = type.getMethod(methodName);
			Object result = method.invoke(target);
			// A non-Integer or null result gives -1 just like a failure, so it cannot be told
			// apart from a method that really returns -1.
			return result instanceof Integer ? (Integer) result : -1;
		}
		catch (Exception e)
		{
			AppLogger.log(LogLevel.DEBUG.code, TAG, type.getSimpleName() + "." + methodName + "() failed: " + e, null);
			return -1;
		}
	}
}
