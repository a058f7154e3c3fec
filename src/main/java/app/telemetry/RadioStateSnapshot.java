/*
 * Immutable value handed to QosRecorder and returned by the monitor's getCache; its four final
 * fields are set once by the constructor.
 */
package app.telemetry;

import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;

/**
 * The SDK's snapshot of the radio state the telephony callbacks last saw: service state, NR state,
 * display-info override type and data network type.
 */
public final class RadioStateSnapshot
{
	public final ServiceState serviceState;
	public final NrState nrState;
	public final NetworkType overrideNetworkType;
	public final DataNetworkType dataNetworkType;

	public RadioStateSnapshot(ServiceState serviceState, NrState nrState, NetworkType overrideNetworkType, DataNetworkType dataNetworkType)
	{
		this.serviceState = serviceState;
		this.nrState = nrState;
		this.overrideNetworkType = overrideNetworkType;
		this.dataNetworkType = dataNetworkType;
	}

	@Override
	public String toString()
	{
		// Formats as "[state,nr,override,data]", each enum through its toString; the first place
		// holds the ServiceState's numeric state, or "-16384" when there is no ServiceState.
		return "[" + (serviceState == null ? "-16384" : String.valueOf(serviceState.getState())) + "," + nrState + ","
				+ overrideNetworkType + "," + dataNetworkType + "]";
	}
}
