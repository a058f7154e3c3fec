/*
 * Builds one cell entry. The constructor fixes the technology and identity, checking cellId and
 * areaCode with CellIdentityRecord's validators for that technology, and the setters fill in
 * signal and channel fields afterwards. Each int range check goes through inRange, which keeps
 * values inside inclusive bounds and otherwise stores -32768. That lets a reader tell unset
 * (-16384), rejected (-32768) and measured values apart. mcc and mnc are stored as given, without
 * CellIdentityRecord's operator checks.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.util.Set;

/**
 * One reported cell (serving or neighbour): identity, channel and signal values. Values not read
 * for the cell's technology stay -16384; a value out of its range is stored as -32768.
 */
public class CellRecord
{
	public final ResultState technology;
	public final long cellId;
	public final int areaCode;
	public final String mcc;
	public final String mnc;
	/**
	 * 1 for a registered (serving) cell, 0 for a neighbour.
	 */
	public final int registered;

	public int arfcn = -16384;
	public String additionalPlmns = "[]";
	public int csgIdentity = -16384;
	public int csgIndicator = -16384;
	public String homeNodebName = "-16384";
	public int rssi = -16384;
	public int asuLevel = -16384;
	public int level = -16384;
	public int timingAdvance = -16384;
	public int rscp = -16384;

	public int pci = -16384;
	public int bandwidth = -16384;
	public String bands = "[]";
	public int cqi = -16384;
	public int rsrp = -16384;
	public int rsrq = -16384;
	public int rssnr = -16384;
	public int cqiTableIndex = -16384;
	public int psc = -16384;
	public int ecNo = -16384;
	public int bsic = -16384;
	public int bitErrorRate = -16384;
	public int evdoSnr = -16384;
	public int ecio = -16384;
	public int cpid = -16384;
	public int csiRsrp = -16384;
	public int csiRsrq = -16384;
	public int csiSinr = -16384;
	public int ssRsrp = -16384;
	public int ssRsrq = -16384;
	public int ssSinr = -16384;
	public int csiCqiTableIndex = -16384;
	public String csiCqiReport = "[]";
	public int connectionStatus = RequestTagHolder.NOT_PERFORMED.getValue();

	/**
	 * The cell id and area code are checked against the technology's limits (CellIdentityRecord).
	 */
	public CellRecord(ResultState technology, long cellId, int areaCode, String mcc, String mnc, int registered)
	{
		this.technology = technology;
		this.cellId = CellIdentityRecord.validateLongValue(cellId, technology);
		this.areaCode = CellIdentityRecord.validateIntValue(areaCode, technology);
		this.mcc = mcc;
		this.mnc = mnc;
		this.registered = registered;
	}

	private static int inRange(int value, int min, int max)
	{
		// The bounds are inclusive: inRange(4, 0, 4) keeps 4, while inRange(5, 0, 4) gives -32768.
		return value >= min && value <= max ? value : -32768;
	}

	public void setArfcn(int arfcn)
	{
		// Any non-negative value passes except Integer.MAX_VALUE, which is rejected.
		this.arfcn = inRange(arfcn, 0, Integer.MAX_VALUE - 1);
	}

	public void setAdditionalPlmns(Set<String> plmns)
	{
		this.additionalPlmns = CommonUtils.joinList(plmns);
	}

	public void setCsgIdentity(int csgIdentity)
	{
		// 134217727 is 2^27-1, the largest value that fits in 27 bits.
		this.csgIdentity = inRange(csgIdentity, 0, 134217727);
	}

	public void setCsgIndicator(boolean csgIndicator)
	{
		// Stored as 1 or 0, so once this setter has run the field never holds -32768.
		this.csgIndicator = csgIndicator ? 1 : 0;
	}

	public void setHomeNodebName(String name)
	{
		// An empty name is treated like null and stored as the rejected marker.
		this.homeNodebName = name == null || name.isEmpty() ? "-32768" : name;
	}

	/**
	 * RSSI or dBm, -160..-1.
	 */
	public void setRssi(int rssi)
	{
		this.rssi = inRange(rssi, -160, -1);
	}

	/**
	 * ASU level, 0..99.
	 */
	public void setAsuLevel(int asuLevel)
	{
		this.asuLevel = inRange(asuLevel, 0, 99);
	}

	/**
	 * Signal bar level, 0..4.
	 */
	public void setLevel(int level)
	{
		this.level = inRange(level, 0, 4);
	}

	/**
	 * Timing advance, 0..1282.
	 */
	public void setTimingAdvance(int timingAdvance)
	{
		this.timingAdvance = inRange(timingAdvance, 0, 1282);
	}

	/**
	 * RSCP, -120..-24 dBm; -16384 (not read) is kept.
	 */
	public void setRscp(int rscp)
	{
		// Example: -16384 stays -16384, -130 becomes -32768, and -80 is kept.
		this.rscp = rscp == -16384 ? rscp : inRange(rscp, -120, -24);
	}
}
