/*
 * Builds the serving-cell view in the constructor. It takes the service state cached in a
 * RadioStateSnapshot, or reads the current one from the TelephonyManager. On API 30 and up it
 * picks the first WWAN registration that has a cell identity, preferring the packet domain, and
 * reaches that registration's data-specific object through reflection. The NR state keeps a value
 * the snapshot already resolved and otherwise parses it from ServiceState's text with
 * resolveNrState. The static registrationMethods is overwritten by each holder that finds a data
 * registration, so it reflects only the most recent one.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;


import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NrState;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The serving-cell view of one RadioStateSnapshot: service state, the data registration (API 30)
 * and its data-specific part, and whether an LTE connection is anchoring NR (5G NSA).
 */
public class CellInfoHolder
{
	private static final String TAG = "TUCellInfoHolder";
	/**
	 * Captures the state name after "nrState=", ignoring case; for example, "nrState=CONNECTED"
	 * gives "CONNECTED".
	 */
	private static final Pattern NR_STATE = Pattern.compile("nrState\\s*=\\s*([A-Z_]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the technology token for the LTE-anchor check; for example,
	 * "accessNetworkTechnology=LTE" gives "LTE".
	 */
	private static final Pattern ACCESS_TECHNOLOGY = Pattern.compile("accessNetworkTechnology\\s*=\\s*([A-Za-z0-9_-]+)");

	/**
	 * The methods of the last data-specific registration object seen, for reading vendor values
	 * such as the NR bearer status.
	 */
	public static Method[] registrationMethods = null;

	/**
	 * ServiceState.getState(): 0 in service, 1 out of service, 2 emergency only, 3 power off;
	 * -32768 without a service state.
	 */
	public int serviceState = -32768;
	/**
	 * The WWAN registration of the packet (data) domain, else of the circuit domain; API 30 and up.
	 */
	public NetworkRegistrationInfo registrationInfo = null;
	/**
	 * The data-specific part of the packet registration (a hidden platform object), else the
	 * registration itself; null without one.
	 */
	public Object dataRegistration = null;
	public final NrState nrState;

	/**
	 * Without a service state in the cache (no callback yet), the TelephonyManager's current one is
	 * read when the permissions allow it.
	 */
	@SuppressLint({"MissingPermission", "NewApi"})
	public CellInfoHolder(RadioStateSnapshot cache, Context context)
	{
		ServiceState ss = cache == null ? null : cache.serviceState;
		// Below API 26, or without phone-state permission, nothing is read. From API 29 the read
		// also needs CommonUtils.hasPermission(context, true) to pass.
		if (ss == null && Build.VERSION.SDK_INT >= 26 && CommonUtils.hasPhoneStatePermission(context)
				&& (Build.VERSION.SDK_INT < 29 || CommonUtils.hasPermission(context, true)))
		{
			try
			{
				ss = TelephonyProvider.getInstance().getTelephonyManager().getServiceState();
			}
			catch (Exception e)
			{
				// A failed read is logged and then handled like a missing service state.
				AppLogger.log(LogLevel.WARNING.code, TAG, "Reading the service state failed: " + e.getMessage(), e);
			}
		}
		NrState cached = cache == null ? NrState.NOT_PERFORMED : cache.nrState;
		if (ss == null)
		{
			// With no service state, serviceState stays -32768, both registration fields stay
			// null, and the cached NR state is kept unchanged.
			this.nrState = cached;
			return;
		}
		this.serviceState = ss.getState();
		if (Build.VERSION.SDK_INT >= 30)
		{
			NetworkRegistrationInfo circuit = null;
			for (NetworkRegistrationInfo info : ss.getNetworkRegistrationInfoList())
			{
				// Only cellular (WWAN) registrations that have a cell identity are considered; the
				// rest are skipped.
				if (info.getTransportType() != AccessNetworkConstants.TRANSPORT_TYPE_WWAN || info.getCellIdentity() == null)
				{
					continue;
				}
				// DOMAIN_PS is a bit flag, so a registration that covers both domains also matches
				// here.
				if ((info.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0)
				{
					this.registrationInfo = info;
					this.dataRegistration = dataSpecificPart(info);
					// The first packet-domain match ends the search, and later entries are not
					// examined.
					break;
				}
				// The first circuit-only registration is remembered as a fallback in case no
				// packet registration is found.
				if (circuit == null)
				{
					circuit = info;
				}
			}
			if (this.registrationInfo == null)
			{
				// With only a circuit registration, dataRegistration stays null, because the
				// data-specific part is read only for a packet registration.
				this.registrationInfo = circuit;
			}
			if (this.dataRegistration != null)
			{
				// When no data registration is found, this static field is left unchanged and may
				// still hold an earlier holder's methods.
				registrationMethods = this.dataRegistration.getClass().getDeclaredMethods();
			}
		}
		// A state from the display info is kept; otherwise it is read from the service state.
		this.nrState = cached == NrState.CONNECTED || cached == NrState.NONE || cached == NrState.RESTRICTED
				|| cached == NrState.NOT_RESTRICTED ? cached : resolveNrState(ss, cached, true);
	}

	private static Object dataSpecificPart(NetworkRegistrationInfo info)
	{
		try
		{
			// getDataSpecificInfo is not public, so it is looked up and made accessible by
			// reflection; any failure falls back to the registration itself.
			Method method = NetworkRegistrationInfo.class.getDeclaredMethod("getDataSpecificInfo");
			method.setAccessible(true);
			Object part = method.invoke(info);
			if (part != null)
			{
				return part;
			}
		}
		catch (Exception e)
		{
			AppLogger.log(LogLevel.DEBUG.code, TAG, "No data-specific registration info: " + e, null);
		}
		// Returning the registration itself means dataRegistration is non-null whenever a packet
		// registration exists.
		return info;
	}

	/**
	 * LTE with NR attached (5G NSA).
	 */
	public boolean isNsaConnected()
	{
		return nrState == NrState.CONNECTED;
	}

	/**
	 * The NR state of the packet-domain WWAN registration, as ServiceState prints it (API 29 and
	 * up); the fallback below API 29 or when it cannot be found. With lteOnly, an NR state counts
	 * only while that registration is on LTE, the NSA anchor; otherwise NONE.
	 */
	public static NrState resolveNrState(ServiceState serviceState, NrState fallback, boolean lteOnly)
	{
		if (serviceState == null || Build.VERSION.SDK_INT < 29)
		{
			return fallback;
		}
		String text = serviceState.toString();
		// Each registration prints as "NetworkRegistrationInfo{...}"; the packet-domain WWAN one is
		// wanted, else the whole text is searched.
		String registration = text;
		// Example: "...NetworkRegistrationInfo{domain=CS...}NetworkRegistrationInfo{domain=PS
		// transportType=WWAN... nrState=CONNECTED...}" splits into parts, and only the PS/WWAN
		// part is searched.
		for (String part : text.split("NetworkRegistrationInfo\\{"))
		{
			if (part.contains("domain=PS") && part.contains("transportType=WWAN"))
			{
				registration = part;
				break;
			}
		}
		Matcher state = NR_STATE.matcher(registration);
		if (!state.find())
		{
			return fallback;
		}
		NrState nrState = NrState.fromName(state.group(1));
		// A name that NrState.fromName maps to UNKNOWN leaves the caller's fallback in place.
		if (nrState == NrState.UNKNOWN)
		{
			return fallback;
		}
		if (lteOnly)
		{
			Matcher technology = ACCESS_TECHNOLOGY.matcher(registration);
			// A registration with no technology token is not downgraded; only a token that does
			// not start with LTE, such as NR, yields NONE.
			if (technology.find() && !technology.group(1).toUpperCase().startsWith("LTE"))
			{
				return NrState.NONE;
			}
		}
		return nrState;
	}
}
