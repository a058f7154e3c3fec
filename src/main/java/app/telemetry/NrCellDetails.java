/*
 * Mutable holder with public fields and no methods. mcc and mnc are strings, so their initial
 * value is the text "-16384", and both status fields start as NOT_PERFORMED.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

/**
 * The NR cell of an LTE anchored (NSA) 5G connection: identity, channel, bands, PLMNs and
 * connection status. Numbers start at -16384 and lists at "[]" until read.
 */
public class NrCellDetails
{
	public long nci = -16384;
	public int tac = -16384;
	public int pci = -16384;
	public int nrarfcn = -16384;
	public String bands = "[]";
	public String additionalPlmns = "[]";
	public String mcc = "-16384";
	public String mnc = "-16384";
	public RequestTagHolder connectionStatus = RequestTagHolder.NOT_PERFORMED;
	public ResultState technology = ResultState.NOT_PERFORMED;
}
