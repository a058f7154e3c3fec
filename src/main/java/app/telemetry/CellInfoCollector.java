/*
 * Reads cellular and Wi-Fi connection state from Android's telephony and connectivity services and
 * turns it into SignalConfig, CellIdentityRecord, CellRecord and report objects through static
 * helpers. Identity flows from buildCellIdentity, which chooses the serving cell and hands it to a
 * per-technology fill*Identity method. Signal flows from collectSignal through fillSingleSimSignal
 * or fillDualSimSignal into fillSignalFromCells, which matches that cell's identity and calls a
 * per-technology fill*Signal method before collectSignal range-checks the result.
 * getNeighbourCells turns the same cell list into per-cell records, and the other helpers read
 * single values such as operator codes, connection type, roaming, tethering, metered state and DNS
 * servers. Unreadable values mostly become -32768 and unsupported ones -16384, and API level
 * checks decide which platform getters or reflective lookups are used.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;


import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.DataRoamingState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.NrBearerState;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.SimSettings;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All methods are static and the only field is the log tag, so the class keeps no state of its
 * own. Callers pass the context, managers, cell lists and holders in explicitly, and shared
 * settings are read from RuntimeState, SdkPrefs, TelephonyProvider and DataQuota.
 */
public class CellInfoCollector {
	private static final String TAG = "TUConnectionInformation";

	/**
	 * Fills the LTE part of signalConfig from a SignalStrength, a cell's CellSignalStrengthLte, or
	 * both; either may be null. Below API 29 the SignalStrength values come by reflection and cssl
	 * patches the ones that fail their range checks; from API 29 the first LTE entry of the
	 * SignalStrength wins over cssl. Field names differ from their content: rssi goes to
	 * signalLevel, RSRP to cellChannel, RSRQ to cellPci, RSSNR to cellTac, CQI to cellEarfcn,
	 * timing advance to cellBandRank, level to dataState and ASU to bitErrorRate. collectSignal
	 * later range-checks those same fields.
	 */
	public static void fillLteSignal(SignalConfig signalConfig, SignalStrength signalStrength, CellSignalStrengthLte cssl) {
		int sdk = Build.VERSION.SDK_INT;
		CellSignalStrengthLte lte = null;
		int rssnr;
		int rssi;
		int rsrq;
		int cqi;
		int level;
		int asuLevel;
		String cellInfo;
		int rsrp;
		int cqiTableIndex;
		// Android 29 provide CellSignalStrength
		if (sdk < 29) {
			if (signalStrength != null) {
				// On this path the rssi variable takes getLteRsrp's value; after the cssl patch it
				// is also copied into rsrp, so both fields carry the same number below API 29.
				rssnr = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLteRssnr");
				rssi = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLteRsrp");
				rsrq = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLteRsrq");
				cqi = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLteCqi");
				//以下2个指标，在CellSignalStrengthLte.java对象存在，可以避免在SignalStrength出现
				if (cssl == null) {
					level = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLevel");
					asuLevel = CellInfoCollector.getSignalValueByReflection(signalStrength, null, "getLteAsuLevel");
				} else {
					// With a cell strength at hand these two stay -32768 here, because the cssl
					// block below overwrites ASU and level unconditionally.
					level = -32768;
					asuLevel = -32768;
				}
				cellInfo = signalStrength.toString();
			} else {
				// Without a SignalStrength every value starts at -32768, the reflection helper's
				// unavailable marker, so only cssl can supply real readings.
				cellInfo = "-32768";
				rssnr = -32768;
				rssi = -32768;
				rsrq = -32768;
				cqi = -32768;
				level = -32768;
				asuLevel = -32768;
			}
			if (null != cssl) {
				// Each patch replaces a SignalStrength value only when it fails its range check,
				// so an in-range reflective value is kept over the cell's own reading.
				if (!SignalConfig.isRsrpInRange(rssi)) {
					rssi = cssl.getDbm();
				}
				if (!SignalConfig.isSnrInRange(rsrq)) {
					// Android 26 provide CellSignalStrengthLte.getRsrq
					if (sdk > 25) {
						rsrq = cssl.getRsrq();
					} else {
						// Below API 26 getRsrq is looked up by reflection on the
						// CellSignalStrengthLte method set; a failed lookup yields -32768.
						rsrq = CellInfoCollector.getSignalValueByReflection(null, cssl, "getRsrq");
					}
				}
				if (!SignalConfig.isValidLevel(cqi)) {
					// Android 26 provide CellSignalStrengthLte.getCqi
					if (sdk > 25) {
						cqi = cssl.getCqi();
					} else {
						// Below API 26 this path has no CQI source, so a failing CQI is marked
						// -32768.
						cqi = -32768;
					}
				}
				if (signalStrength == null) {
					cellInfo = cssl.toString();
				}
				// ASU and level always come from cssl when it is present, whatever SignalStrength
				// reported for them.
				asuLevel = cssl.getAsuLevel();
				level = cssl.getLevel();
			}
			// No separate RSRP reading and no CQI table index exist on this path; the final step
			// converts the -32768 index through CommonUtils.toCqiIndexValue.
			rsrp = rssi;
			cqiTableIndex = -32768;
		} else {// Android 29
			List<CellSignalStrengthLte> cellSignalStrengths;
			// The first LTE entry in SignalStrength.getCellSignalStrengths is preferred. RSSNR is
			// read only from that entry, so when lte falls back to cssl below, rssnr stays -32768.
			if (signalStrength != null &&
					(cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) != null &&
					!cellSignalStrengths.isEmpty()) {
				lte = cellSignalStrengths.get(0);
				rssnr = lte.getRssnr();
			} else {
				rssnr = -32768;
			}
			if (lte == null && cssl != null) {
				lte = cssl;
			}
			if (lte != null) {
				rssi = lte.getRssi();
				rsrp = lte.getRsrp();
				rsrq = lte.getRsrq();
				cqi = lte.getCqi();
				asuLevel = lte.getAsuLevel();
				level = lte.getLevel();
				cellInfo = lte.toString();
				// getCqiTableIndex exists only above API 30; lower levels store -32768 before the
				// toCqiIndexValue conversion.
				cqiTableIndex = sdk > 30 ? lte.getCqiTableIndex() : -32768;
			} else {
				cellInfo = "-32768";
				cqiTableIndex = -32768;
				rssi = -32768;
				rsrq = -32768;
				cqi = -32768;
				level = -32768;
				asuLevel = -32768;
				rsrp = -32768;
			}
		}
		// Timing advance is read only from cssl, on both API paths; without a cell strength it is
		// -32768.
		int bandRank = cssl != null ? cssl.getTimingAdvance() : -32768;
		signalConfig.signalLevel = rssi;
		signalConfig.cellChannel = rsrp;
		signalConfig.cellPci = rsrq;
		signalConfig.cellTac = rssnr;
		signalConfig.cellEarfcn = cqi;
		signalConfig.cellBandRank = bandRank;
		signalConfig.dataState = level;
		signalConfig.bitErrorRate = asuLevel;
		signalConfig.cellInfo = cellInfo;
		signalConfig.ecNoSample = CommonUtils.toCqiIndexValue(cqiTableIndex);
	}

	/**
	 * Adds NR non-standalone values to signalConfig on top of an LTE fill. The NR cell of the
	 * registered PLMN in cellInfos is tried first; otherwise the first CellSignalStrengthNr in the
	 * SignalStrength list, searched only when that list holds more than one entry. fillNrSignal
	 * runs with standalone false, so only sinrSample and the SINR and RSSI thresholds change and
	 * the withInfo flag has no effect. Any exception, such as a failed cast, is logged and leaves
	 * signalConfig as filled so far.
	 */
	public static void fillNrNsaSignal(SignalConfig signalConfig, SignalStrength signalStrength, String cellInfo, List<CellInfo> cellInfos) {
		// 5G NSA
		try {
			CellInfoNr nrCell = findNrCellInfo(cellInfos);
			CellSignalStrengthNr nr = null;
			if (nrCell != null) {
				nr = (CellSignalStrengthNr) nrCell.getCellSignalStrength();
			}
			if (nr == null && signalStrength != null && signalStrength.getCellSignalStrengths().size() > 1) {
				// Fall back to the NR strength reported by SignalStrength
				for (CellSignalStrength css : signalStrength.getCellSignalStrengths()) {
					if (css instanceof CellSignalStrengthNr) {
						nr = (CellSignalStrengthNr) css;
						break;
					}
				}
			}
			if (nr != null){
				CellInfoCollector.fillNrSignal(signalConfig, nr, cellInfo == null, false);
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.ERROR.code, TAG,
					"Error while populating NR NSA signal strength vales: " + e.getMessage(), e);
		}
	}

	/**
	 * Fill signal strength from the registered cell matching the given identity,
	 * or from the SignalStrength when no registered cell is reported.
	 * 
	 * @param builderSignal signal holder to fill
	 * @param dataNetworkType the data network type
	 * @param cellInfos the cell info list
	 * @param signalStrength the last known signal strength
	 */
	public static void fillSignalFromCells(SignalConfig builderSignal, DataNetworkType dataNetworkType,
										   List<CellInfo> cellInfos, CellInfoHolder cellInfoHolder, long rawDataBytes,
										   int cellId, SignalStrength signalStrength) {
		// geotel is the technology family of the expected network type; a registered cell is
		// considered only when its class fits that family or the family is UNKNOWN.
		ResultState geotel = ResultState.fromDataNetworkType(dataNetworkType);
		// Ignore a SignalStrength older than one minute
		final SignalStrength cacheSS;
		// getTimestampMillis uses the elapsedRealtime clock, so the comparison is an age test. For
		// example, elapsedRealtime 200000 and a timestamp of 130000 fall below the 140000 cutoff
		// and the strength is dropped. Below API 30 there is no timestamp and the strength is
		// always kept.
		if (signalStrength != null &&
				Build.VERSION.SDK_INT > 29 &&
				signalStrength.getTimestampMillis() < SystemClock.elapsedRealtime() - (60 * 1000)) {
			cacheSS = null;
		} else {
			cacheSS = signalStrength;
		}
		// signalInfo also acts as a flag: while it is non-null the per-cell fills are told not to
		// write their own string into cellInfo.
		String signalInfo = null;
		if (cacheSS != null) {
			signalInfo = cacheSS.toString();
		}

		// assigned records that a registered cell matched and filled; registeredUnmatched records
		// that a registered cell of a handled class was passed over because its technology or
		// identity did not fit. Either one suppresses the SignalStrength fallback below.
		boolean assigned = false, registeredUnmatched = false;
		if (cellInfos != null && cellInfos.size() > 0)
		{
			for (CellInfo ci : cellInfos)
			{
				if (ci.isRegistered())
				{
					if (ci instanceof CellInfoLte)
					{
						if (geotel == ResultState._4G
								|| geotel == ResultState._5G
								|| geotel == ResultState.UNKNOWN) {
							// rawDataBytes carries the cell identity and cellId the area code, as
							// fillSingleSimSignal and fillDualSimSignal pass them. LTE needs both
							// the CI and the TAC to match exactly.
							if (((CellInfoLte) ci).getCellIdentity().getCi() == rawDataBytes
									&& ((CellInfoLte) ci).getCellIdentity().getTac() == cellId) {
								CellInfoCollector.fillLteSignal(builderSignal, cacheSS, ((CellInfoLte) ci).getCellSignalStrength());

								// From API 29 an NSA connection adds NR values, and the
								// SignalStrength string, when there is one, replaces the LTE
								// entry's string that fillLteSignal stored.
								if (Build.VERSION.SDK_INT > 28) {
									// 5G NSA
									if (cellInfoHolder != null && cellInfoHolder.isNsaConnected()) {
										fillNrNsaSignal(builderSignal, cacheSS, signalInfo, cellInfos);
									}
									if (signalInfo != null) {
										builderSignal.cellInfo = signalInfo;
									}
								}

								assigned = true;
								// On 5G the loop goes on after the LTE anchor so a later matching
								// NR cell can also fill; this continue also skips the
								// registeredUnmatched marking.
								if (geotel == ResultState._5G) {
									continue;
								}
								break;
							}
						}
					} else if (ci instanceof CellInfoWcdma) {
						if (geotel == ResultState._3G || geotel == ResultState.UNKNOWN) {
							// For WCDMA, GSM, TD-SCDMA and NR a reported cell ID of 0 acts as a
							// wildcard, so only the area code must match. For example, a
							// registered WCDMA cell with LAC 1200 and CID 0 matches an area code
							// of 1200 whatever the cell identity.
							if (((CellInfoWcdma) ci).getCellIdentity().getLac() == cellId
									&& (((CellInfoWcdma) ci).getCellIdentity().getCid() == 0
									|| ((CellInfoWcdma) ci).getCellIdentity().getCid() == rawDataBytes)) {
								CellInfoCollector.fillWcdmaSignal(builderSignal, ((CellInfoWcdma) ci).getCellSignalStrength(), signalInfo == null);
								assigned = true;
								break;
							}
						}
					} else if (ci instanceof CellInfoGsm) {
						if (geotel == ResultState._2G || geotel == ResultState.UNKNOWN) {
							if (((CellInfoGsm) ci).getCellIdentity().getLac() == cellId
									&& (((CellInfoGsm) ci).getCellIdentity().getCid() == 0
									|| ((CellInfoGsm) ci).getCellIdentity().getCid() == rawDataBytes)) {
								CellInfoCollector.fillGsmSignal(builderSignal, ((CellInfoGsm) ci).getCellSignalStrength(), signalInfo == null);
								assigned = true;
								break;
							}
						}
					} else if (ci instanceof CellInfoCdma) {
						if (geotel == ResultState.CDMA || geotel == ResultState.UNKNOWN) {
							if (((CellInfoCdma) ci).getCellIdentity().getBasestationId() == rawDataBytes
									&& ((CellInfoCdma) ci).getCellIdentity().getNetworkId() == cellId) {
								// CDMA matches the base station ID against the cell identity and
								// the network ID against the area code, the same roles
								// fillCdmaIdentity gives them.
								CellInfoCollector.fillCdmaSignal(builderSignal, ((CellInfoCdma) ci).getCellSignalStrength(), dataNetworkType, signalInfo == null);
								assigned = true;
								break;
							}
						}
					} else if (Build.VERSION.SDK_INT > 28 && ci instanceof CellInfoTdscdma) {
						if (geotel == ResultState.TD_SCDMA || geotel == ResultState.UNKNOWN) {
							if (((CellInfoTdscdma) ci).getCellIdentity().getLac() == cellId
									&& (((CellInfoTdscdma) ci).getCellIdentity().getCid() == 0
									|| ((CellInfoTdscdma) ci).getCellIdentity().getCid() == rawDataBytes)) {
								CellInfoCollector.fillTdscdmaSignal(builderSignal, ((CellInfoTdscdma) ci).getCellSignalStrength(), signalInfo == null);
								assigned = true;
								break;
							}
						}
					} else if (Build.VERSION.SDK_INT > 28 && ci instanceof CellInfoNr) {
						if (geotel == ResultState._5G || geotel == ResultState.UNKNOWN) {
							if (((CellIdentityNr) ((CellInfoNr) ci).getCellIdentity()).getTac() == cellId
									&& (((CellIdentityNr) ((CellInfoNr) ci).getCellIdentity()).getNci() == 0L
									|| ((CellIdentityNr) ((CellInfoNr) ci).getCellIdentity()).getNci() == rawDataBytes)) {
								CellInfoCollector.fillNrSignal(builderSignal, (CellSignalStrengthNr) ((CellInfoNr) ci).getCellSignalStrength(), signalInfo == null, true);
								assigned = true;
								break;
							}
						}
					} else {
						// Classes not handled here, including TD-SCDMA and NR at API 28 or lower,
						// are skipped without setting registeredUnmatched.
						continue;
					}
					// Reached only when a registered cell of a handled class failed the technology
					// or identity test; the flag stays set even if a later cell matches.
					registeredUnmatched = true;
				}
			}
		}

		// Attempt to fetch info, only if no registered cell was reported
		if (!assigned && !registeredUnmatched && cacheSS != null) {
			// Android 29 provide CellSignalStrength
			if (Build.VERSION.SDK_INT > 28) {
				ResultState geotech = ResultState.fromDataNetworkType(dataNetworkType);
				List<CellSignalStrength> sss = cacheSS.getCellSignalStrengths();
				if (sss != null && !sss.isEmpty()) {
					switch (geotech) {
					case _4G:
					case _5G:
						// The whole SignalStrength string is set first, but fillNrSignal with
						// withInfo true and fillLteSignal each overwrite it with their own entry's
						// string.
						builderSignal.cellInfo = cacheSS.toString();
						if (dataNetworkType == DataNetworkType.NR_5G) {
							// Only the first list entry is checked; when it is not NR, nothing is
							// filled for NR_5G.
							if (sss.get(0) instanceof CellSignalStrengthNr) {
								CellInfoCollector.fillNrSignal(builderSignal, (CellSignalStrengthNr) sss.get(0), true, true);
							}
						} else {
							boolean isLte = false;
							for (CellSignalStrength css : sss) {
								if (css instanceof CellSignalStrengthLte) {
									// fillLteSignal pulls the LTE entry out of cacheSS itself, so
									// cssl is null here and timing advance stays -32768.
									CellInfoCollector.fillLteSignal(builderSignal, cacheSS, null);
									isLte = true;
									break;
								}
							}
							// Without an LTE entry, only FIVEG_UNKNOWN tries standalone NR from
							// the first entry; otherwise an NSA connection adds NR values found
							// through the SignalStrength list alone, because no cell list is
							// passed.
							if (!isLte && dataNetworkType == DataNetworkType.FIVEG_UNKNOWN) {
								if (sss.get(0) instanceof CellSignalStrengthNr) {
									CellInfoCollector.fillNrSignal(builderSignal, (CellSignalStrengthNr) sss.get(0), true, true);
								}
							} else if ((cellInfoHolder != null && cellInfoHolder.isNsaConnected())) {
								// 5G NSA
								fillNrNsaSignal(builderSignal, cacheSS, null, null);
							}
						}
						break;
					case _3G:
						// Each remaining family accepts only the first list entry, and only when
						// its class fits; a mismatch leaves builderSignal untouched.
						if (sss.get(0) instanceof CellSignalStrengthWcdma) {
							CellInfoCollector.fillWcdmaSignal(builderSignal, (CellSignalStrengthWcdma) sss.get(0), true);
						}
						break;
					case _2G:
						if (sss.get(0) instanceof CellSignalStrengthGsm) {
							CellInfoCollector.fillGsmSignal(builderSignal, ((CellSignalStrengthGsm) sss.get(0)), true);
						}
						break;
					case CDMA:
						if (sss.get(0) instanceof CellSignalStrengthCdma) {
							CellInfoCollector.fillCdmaSignal(builderSignal, (CellSignalStrengthCdma) sss.get(0), dataNetworkType, true);
						}
						break;
					case TD_SCDMA:
						if (sss.get(0) instanceof CellSignalStrengthTdscdma) {
							CellInfoCollector.fillTdscdmaSignal(builderSignal, (CellSignalStrengthTdscdma) sss.get(0), true);
						}
						break;
					default:
						break;
					}
				}
			} else {
				// Below API 29 only the legacy SignalStrength getters exist. The values land in
				// the same fields fillCdmaSignal uses: dBm in signalLevel, Ec/Io in neighborCount
				// and EVDO SNR in timingAdvance.
				builderSignal.cellInfo = cacheSS.toString();
				if (dataNetworkType == DataNetworkType.CDMA) {
					builderSignal.signalLevel = cacheSS.getCdmaDbm();
					builderSignal.neighborCount = cacheSS.getCdmaEcio();
				} else if (dataNetworkType != DataNetworkType.EVDO0 &&
						dataNetworkType != DataNetworkType.EVDOA &&
						dataNetworkType != DataNetworkType.EVDOB) {
					if (cacheSS.isGsm()) {
						// getDbm is called by reflection; the bit error rate goes to txPower only
						// on 2G types, as fillGsmSignal does.
						builderSignal.signalLevel = CellInfoCollector.getSignalValueByReflection(cacheSS, null, "getDbm");
						if (ResultState.fromDataNetworkType(dataNetworkType) == ResultState._2G) {
							builderSignal.txPower = CellInfoCollector.getGsmBitErrorRate(cacheSS, null);
						}
					} else {
						// A reading that is neither GSM, CDMA nor EVDO has no usable dBm on this
						// path.
						builderSignal.signalLevel = -32768;
					}
				} else {//EVDO
					builderSignal.signalLevel = cacheSS.getEvdoDbm();
					builderSignal.neighborCount = cacheSS.getEvdoEcio();
					builderSignal.timingAdvance = cacheSS.getEvdoSnr();
				}
				// ASU level and signal level are read by reflection for every family on this path;
				// a failed lookup gives -32768.
				builderSignal.bitErrorRate = CellInfoCollector.getSignalValueByReflection(cacheSS, null, "getAsuLevel");
				builderSignal.dataState = CellInfoCollector.getSignalValueByReflection(cacheSS, null, "getLevel");

				// Integer.MAX_VALUE and -2147483647 mark an unavailable Ec/Io, the same pair
				// fillCdmaSignal filters.
				if (builderSignal.neighborCount == Integer.MAX_VALUE ||
						builderSignal.neighborCount == -2147483647) {
					builderSignal.neighborCount = -32768;
				}

				int snr = builderSignal.timingAdvance;
				// An EVDO SNR is kept only in 0..8, and -16384 passes untouched; for example an
				// SNR of 9 becomes -32768.
				if (snr != -16384 && !(snr >= 0 && snr <= 8)) {
					builderSignal.timingAdvance = -32768;
				}
			}
		}

		// The SignalStrength string is the default cellInfo. It is not used when a registered cell
		// was seen and rejected; cellInfo then stays as the fill steps left it. An unfilled cellInfo
		// holds SignalConfig's "-16384".
		if (!registeredUnmatched
				&& "-16384".equals(builderSignal.cellInfo)) {
			builderSignal.cellInfo = signalInfo;
		}
	}

	/**
	 * Setter roles: setMcc holds MCC, setMnc MNC, setCellId the area, setDataBytes the cell ID and
	 * setLac the channel. CDMA has no MCC, so "-16384" is stored and the system ID takes the MNC
	 * slot.
	 */
	public static void fillCdmaIdentity(CellIdentityRecord builder, CellIdentityCdma cic) {
		builder.setMcc("-16384");
		builder.setMnc(String.valueOf(cic.getSystemId()));
		builder.setCellId(cic.getNetworkId());
		builder.setDataBytes(cic.getBasestationId());
		// CDMA has no physical cell ID, so -16384 is stored, as the GSM and WCDMA fills also do.
		builder.setPhysicalCellId(-16384);
		builder.resultState = ResultState.CDMA;
	}

	/**
	 * Fills builder from a GSM identity and marks it _2G. From API 28 MCC and MNC come as strings,
	 * which keep leading zeros; below that the integer getters are converted, so an MNC of 01
	 * becomes "1".
	 */
	public static void fillGsmIdentity(CellIdentityRecord builder, CellIdentityGsm cig) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk > 27) {
			builder.setMcc(cig.getMccString());
			builder.setMnc(cig.getMncString());
		} else {
			builder.setMcc(String.valueOf(cig.getMcc()));
			builder.setMnc(String.valueOf(cig.getMnc()));
		}
		// The LAC becomes the area and the CID the cell ID, matching the roles buildCellIdentity
		// compares against the cell list.
		builder.setCellId(cig.getLac());
		builder.setDataBytes(cig.getCid());
		builder.setPhysicalCellId(-16384);
		// From API 24 the ARFCN goes to setLac, and the BSIC, kept only in 0..63, goes to
		// tac.
		if (sdk > 23) {
			builder.setLac(cig.getArfcn());
			int bsic = cig.getBsic();
			if (bsic < 0 || bsic > 63) {
				bsic = -32768;
			}
			builder.tac = bsic;
		}

		// Additional PLMNs exist only from API 30; lower levels leave that builder field as it
		// was.
		if (sdk > 29) {
			builder.setNeighbourCells(cig.getAdditionalPlmns());
		}
		builder.resultState = ResultState._2G;
	}

	/**
	 * Fills builder from an LTE identity and marks it _4G, with the TAC as the area, the CI as the
	 * cell ID and the PCI as the physical cell ID. The frequency field gets the sanitized
	 * bandwidth from API 28, setLac the EARFCN from API 24, and bands and additional PLMNs are
	 * added from API 30; on lower levels those fields keep whatever builder already held.
	 */
	public static void fillLteIdentity(CellIdentityRecord builder, CellIdentityLte cil) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk > 27) {
			builder.setMcc(cil.getMccString());
			builder.setMnc(cil.getMncString());
		} else {
			builder.setMcc(String.valueOf(cil.getMcc()));
			builder.setMnc(String.valueOf(cil.getMnc()));
		}
		builder.setCellId(cil.getTac());
		builder.setDataBytes(cil.getCi());
		builder.setPhysicalCellId(cil.getPci());
		if (sdk > 27) {
			builder.frequency = CommonUtils.sanitizeInt(cil.getBandwidth());
		}
		if (sdk > 23) {
			builder.setLac(cil.getEarfcn());
		}
		if (sdk > 29) {
			builder.bands = CommonUtils.bandsToString(cil.getBands());
			builder.setNeighbourCells(cil.getAdditionalPlmns());
		}
		builder.resultState = ResultState._4G;
	}

	/**
	 * Fills builder from an NR identity and marks it _5G, with the NCI as the cell ID, the TAC as
	 * the area and the NRARFCN through setLac; bands and additional PLMNs follow from API 30. It
	 * also records the NR bearer state, which needs the data registration held in cellInfoHolder.
	 */
	@SuppressLint("NewApi")
	public static void fillNrIdentity(CellIdentityRecord builder, CellIdentityNr cin, CellInfoHolder cellInfoHolder) {
		builder.setMcc(cin.getMccString());
		builder.setMnc(cin.getMncString());
		builder.setCellId(cin.getTac());
		builder.setDataBytes(cin.getNci());
		builder.setPhysicalCellId(cin.getPci());
		builder.setLac(cin.getNrarfcn());
		builder.resultState = ResultState._5G;
		if (Build.VERSION.SDK_INT > 29) {
			builder.bands = CommonUtils.bandsToString(cin.getBands());
			builder.setNeighbourCells(cin.getAdditionalPlmns());
		}
		// applicationProtocol receives the NR bearer state. It is ERROR without registration data or
		// a method list. Otherwise the value comes from a reflective getter, or failing that from
		// the registration's string form.
		int nrBearerState;
		Method[] methods;
		if (cellInfoHolder == null ||
				cellInfoHolder.dataRegistration == null ||
				(methods = CellInfoHolder.registrationMethods) == null) {
			nrBearerState = NrBearerState.ERROR.getValue();
		} else {
			Integer value = null;
			try {
				// The first method whose lowercased name contains getnrbearerstatus is made
				// accessible and invoked with no arguments; a non-Integer result or any failure is
				// logged and leaves value null.
				for (Method method : methods) {
					if (method.getName().toLowerCase().contains("getnrbearerstatus")) {
						method.setAccessible(true);
						value = (Integer) method.invoke(cellInfoHolder.dataRegistration);
						break;
					}
				}
			} catch (Exception e) {
				AppLogger.log(LogLevel.WARNING.code, "SS", "Ex while retrieving Nr Bearer status", e);
			}

			if (value == null) {
				// Fall back to parsing the status from the string form
				String nrBsStr = cellInfoHolder.dataRegistration.toString();
				try {
					// The pattern reads one digit with an optional minus sign, ignoring case; for
					// example "nrBearerStatus=2" in the string yields 2.
					Pattern pattern = Pattern.compile("NrBearerStatus=(-?[0-9])", Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(nrBsStr);
					if (matcher.find(0)) {
						String group = matcher.group(1);
						if (group != null) {
							value = Integer.parseInt(group);
						}
					}
				} catch (Exception ex) {
					AppLogger.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing Nr Bearer status.", ex);
				}
			}

			if (value != null) {
				// For example a reflected or parsed -1 maps to UNKNOWN, while no number at all
				// maps to ERROR.
				switch (value) {
				case 0:
					nrBearerState = NrBearerState.NONE.getValue();
					break;
				case 1:
					nrBearerState = NrBearerState.FREQUENCY_RANGE_1.getValue();
					break;
				case 2:
					nrBearerState = NrBearerState.FREQUENCY_RANGE_2.getValue();
					break;
				default:
					nrBearerState = NrBearerState.UNKNOWN.getValue();
					break;
				}
			} else {
				nrBearerState = NrBearerState.ERROR.getValue();
			}
		}
		builder.applicationProtocol = nrBearerState;
	}

	/**
	 * Fills builder from a TD-SCDMA identity and marks it TD_SCDMA: the LAC as the area, the CID
	 * as the cell ID, the CPID in csi and the UARFCN through setLac. Unlike the other fills it
	 * sets no physical cell ID. The CPID is kept only in 0..127, so for example 200 is stored as
	 * -32768.
	 */
	@SuppressLint("NewApi")
	public static void fillTdscdmaIdentity(CellIdentityRecord builder, CellIdentityTdscdma cit) {
		builder.setMcc(cit.getMccString());
		builder.setMnc(cit.getMncString());
		builder.setCellId(cit.getLac());
		builder.setDataBytes(cit.getCid());
		int cpId = cit.getCpid();
		if (cpId < 0 || cpId > 127) {
			cpId = -32768;
		}
		builder.csi = cpId;
		builder.setLac(cit.getUarfcn());
		builder.resultState = ResultState.TD_SCDMA;
		if (Build.VERSION.SDK_INT > 29) {
			builder.setNeighbourCells(cit.getAdditionalPlmns());
		}
	}

	/* UMTS cell identity, PSC is the Primary Scrambling Code */
	@SuppressLint("NewApi")
	public static void fillWcdmaIdentity(CellIdentityRecord builder, CellIdentityWcdma ciw) {
		// MCC and MNC follow the same API 28 split as the GSM and LTE fills; the UARFCN exists
		// from API 24 and additional PLMNs from API 30.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk > 27) {
			builder.setMcc(ciw.getMccString());
			builder.setMnc(ciw.getMncString());
		} else {
			builder.setMcc(String.valueOf(ciw.getMcc()));
			builder.setMnc(String.valueOf(ciw.getMnc()));
		}
		builder.setCellId(ciw.getLac());
		builder.setDataBytes(ciw.getCid());
		// The PSC goes to setRssi, and physical cell ID is marked -16384.
		builder.setRssi(ciw.getPsc());
		builder.setPhysicalCellId(-16384);
		if (sdk > 23) {
			builder.setLac(ciw.getUarfcn());
		}
		if (sdk > 29) {
			builder.setNeighbourCells(ciw.getAdditionalPlmns());
		}
		builder.resultState = ResultState._3G;
	}

	/**
	 * Writes the cell's connection status into builder.channel through RequestTagHolder;
	 * buildCellIdentity calls it for each chosen cell.
	 */
	public static void setIdentityConnectionStatus(CellIdentityRecord builder, CellInfo info) {
		// channel holds the connection status. Below API 28 it is left unchanged.
		if (Build.VERSION.SDK_INT >= 28) {
			builder.channel = RequestTagHolder.fromConnectionStatus(info.getCellConnectionStatus()).getValue();
		}
	}

	/**
	 * Check whether the current connection still matches the given values.
	 */
	@SuppressLint("MissingPermission")
	public static boolean isSameConnection(Context context, CellInfoData cellInfoData, String cellDataBytes, String cellId,
			String technology, String physicalCellCode, String physicalCellId, String cpid, String bandwidth,
			String lac, String frequency, String reservedValue, String meteredState) {
		// Rebuilds the current cell identity the way the stored one was built and compares the two
		// field by field as strings. A TelephonyManager that cannot be obtained, or a missing
		// ConnectivityManager on the older dual-SIM path, counts as the same connection.
		boolean same = true;
		boolean hasPermission = CommonUtils.hasPermission(context, true);
		TelephonyManager manager;
		try {
			manager = TelephonyProvider.getInstance().getTelephonyManager();
		} catch (NamedExporter ne) {
			return same;
		}
		int networkType = getNetworkTypeId(context, manager);
		boolean dualSim;
		// An SDK count above 1 in SdkPrefs is taken as dual SIM; below API 24 the type then comes
		// from the active mobile network's subtype, or from the per-SIM network type when there is
		// none.
		if (SdkPrefs.getSdkCount(context) > 1) {
			dualSim = true;
		} else {
			dualSim = false;
		}
		if (dualSim && Build.VERSION.SDK_INT < 24) {
			SimSettings simSettings = SdkPrefs.getFrameworkLogger(context);
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return true;
			}
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.getType() == 0) {
				networkType = activeNetworkInfo.getSubtype();
			} else {
				networkType = 0;
			}
			if (networkType == 0) {
				networkType = getNetworkType(manager, simSettings);
			}
		}
		DataNetworkType dataNetworkType = DataNetworkType.fromCode(networkType);
		List<CellInfo> cellInfos = null;
		String[] mccMnc = getNetworkMccMnc(manager, hasPermission, dataNetworkType, dualSim,
				dualSim ? SdkPrefs.getFrameworkLogger(context) : null);
		CellInfoHolder cellInfoHolder;
		if (hasPermission) {
			cellInfos = getAllCellInfo(context, manager);
			cellInfoHolder = createCellInfoHolder(context);
		} else {
			cellInfoHolder = null;
		}
		// Cell info and a CellInfoHolder are gathered only with permission; hasPermission is
		// passed as isSimStateOk, so without it buildCellIdentity returns the bare record.
		CellIdentityRecord identity = buildCellIdentity(cellInfos, manager, cellInfoHolder, hasPermission, mccMnc[0], mccMnc[1],
				DataNetworkType.fromCode(networkType), dualSim ? SdkPrefs.getFrameworkLogger(context).slotIndex : 0,
				dualSim ? SdkPrefs.getSdkCount(context) : 1);
		// adjustTechnology folds the identity's family into the type code; for example a 5G type
		// found on an LTE cell compares as FIVEG_LTE.
		int adjusted = adjustTechnology(identity.resultState, DataNetworkType.fromCode(networkType).getCode());
		String currentDataBytes = String.valueOf(identity.dataBytes);
		String currentCellId = String.valueOf(identity.cellId);
		// The passed strings pair with record fields: physicalCellCode with signalStrength, cpid
		// with csi, bandwidth with tac, lac with lac and frequency with frequency.
		String currentPhysicalCellCode = String.valueOf(identity.signalStrength);
		String currentPhysicalCellId = String.valueOf(identity.physicalCellId);
		String currentCpid = String.valueOf(identity.csi);
		String currentBandwidth = String.valueOf(identity.tac);
		String currentLac = String.valueOf(identity.lac);
		String currentFrequency = String.valueOf(identity.frequency);
		String currentTechnology = String.valueOf(adjusted);
		String currentMetered = String.valueOf(getMeteredState(context, cellInfoData));
		// Cell ID and technology must match first; then reservedValue must be "-16384" and every
		// other field equal. For example a change only in metered state returns false.
		if (cellDataBytes.equals(currentDataBytes) && technology.equals(currentTechnology)) {
			if (reservedValue.equals("-16384") && lac.equals(currentLac) && physicalCellCode.equals(currentPhysicalCellCode)
					&& physicalCellId.equals(currentPhysicalCellId) && cellId.equals(currentCellId)
					&& cpid.equals(currentCpid) && frequency.equals(currentFrequency) && bandwidth.equals(currentBandwidth)
					&& meteredState.equals(currentMetered)) {
				return same;
			}
		}
		return false;
	}

	/**
	 * True when the network offers internet on the transport that cellInfoData names: cellular for
	 * a mobile type, Wi-Fi for a Wi-Fi type. getLinkBandwidthKbps, getDnsServers and
	 * getMeteredState use it to pick the network they read.
	 */
	@SuppressLint("NewApi")
	public static boolean matchesNetwork(NetworkCapabilities capabilities, CellInfoData cellInfoData) {
		return (CommonUtils.isMobile(cellInfoData) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
				|| (CommonUtils.isWifi(cellInfoData) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
	}

	/**
	 * Groups the CDMA and EVDO types together with TD_SCDMA. isInvalidCell uses the result to skip
	 * its positive-MCC check, and getNetworkMccMnc, together with a CDMA phone type, to read CDMA
	 * operator codes.
	 */
	public static boolean isCdmaFamily(DataNetworkType type) {
		switch (type) {
			case CDMA:
			case XRTT:
			case EHRPD:
			case EVDO0:
			case EVDOA:
			case EVDOB:
			case TD_SCDMA:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Detect an NR identity reported while registered on LTE
	 */
	public static boolean isFakeNr5gSa(CellIdentityRecord builder, CellIdentityNr cin) {
		// builder holds the record filled so far, usually the LTE anchor. An NCI equal to
		// CellInfo.UNAVAILABLE_LONG on top of a _4G record makes the callers skip the NR cell and
		// keep the LTE identity.
		if (builder.resultState == ResultState._4G && cin.getNci() == CellInfo.UNAVAILABLE_LONG) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Incorrect 5G SA detected", null);
			return true;
		}
		return false;
	}

	/**
	 * @return true if the cell identity values are not usable
	 */
	public static boolean isInvalidCell(boolean cdmaFamily, String mcc, String mnc, long cellIdentity, int areaCode) {
		// skipCellValidation turns the whole check off. Otherwise a cell passes only with non-null
		// codes that differ from both Limits markers, a positive MCC unless cdmaFamily is set, a
		// non-negative MNC, and a positive identity and area code. For example MCC "234", MNC
		// "15", identity 5000 and area 12 pass and return false.
		boolean skip = RuntimeState.getHelper().skipCellValidation;
		boolean valid = false;
		if (skip) {
			return false;
		}
		// A cell identity of 268435455, 2147483647 or Long.MAX_VALUE (an NR cell's missing NCI), or
		// an area code of Integer.MAX_VALUE, marks a missing value. MCC and MNC must also be present.
		if (cellIdentity != 268435455L && cellIdentity != 2147483647L && cellIdentity != CellInfo.UNAVAILABLE_LONG && areaCode != Integer.MAX_VALUE && mcc != null && mnc != null) {
			String invalidCode = Limits.MAX_INT_STRING;
			if (!mcc.equals(invalidCode) && !mnc.equals(invalidCode)) {
				String unknownCode = Limits.MAX_LIMIT_STRING;
				if (!mcc.equals(unknownCode) && !mnc.equals(unknownCode) && (cdmaFamily || Integer.parseInt(mcc) > 0)
						&& cellIdentity > 0L && areaCode > 0 && Integer.parseInt(mnc) >= 0) {
					return valid;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the downstream and upstream bandwidth in kbps of the first network that
	 * matchesNetwork accepts. The pair is -16384 below API 21, without a ConnectivityManager or
	 * without a match, and -32768 after an exception.
	 */
	public static int[] getLinkBandwidthKbps(Context context, CellInfoData cellInfoData) {
		try {
			int[] bandwidths = new int[2];
			bandwidths[0] = -16384;
			bandwidths[1] = -16384;
			if (Build.VERSION.SDK_INT < 21) {
				return bandwidths;
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return bandwidths;
			}
			Network[] networks = cm.getAllNetworks();
			if (networks != null && networks.length != 0) {
				for (Network network : networks) {
					NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
					if (capabilities != null && matchesNetwork(capabilities, cellInfoData)) {
						return new int[]{capabilities.getLinkDownstreamBandwidthKbps(),
								capabilities.getLinkUpstreamBandwidthKbps()};
					}
				}
			}
			return bandwidths;
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Error accessing Connectivity Manager.", e);
			return new int[]{-32768, -32768};
		}
	}

	/**
	 * This method attempts to query the system for the SIM
	 * {@link Configuration#mcc} and {@link Configuration#mnc} values.
	 * 
	 * @param context
	 *            the context.
	 * @param manager
	 *            the {@link TelephonyManager} used for get SIM operator
	 * @return the SIM mcc and mnc values as a vector, where the first element
	 *         holds the mcc and the second one the mnc.
	 */
	public static String[] getSimMccMnc(Context context, TelephonyManager manager) {
		String[] result = { "-32768", "-32768" };
		try {
			if (context != null) {
				Configuration config = context.getResources().getConfiguration();
				int mcc = config.mcc;
				int mnc = config.mnc;
				// Configuration values are only a first guess and need both codes non-zero;
				// 0xFFFF, Configuration's marker for an MNC of zero, becomes 0.
				if (mcc != 0 && mnc != 0) {
					result[0] = String.valueOf(mcc);
					result[1] = String.valueOf(mnc == 0xFFFF ? 0 : mnc);
				}
			}

			// A ready SIM's operator string replaces them, split after three digits, so "12345"
			// gives "123" and "45"; a shorter string keeps the Configuration values.
			if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simOperator = manager.getSimOperator();
				if (simOperator != null && simOperator.length() >= 3)
				{
					String mcc = simOperator.substring(0, 3);
					String mnc = simOperator.substring(3);
					result[0] = mcc;
					result[1] = mnc;
				}
				return result;
			}
			// Any SIM state other than ready gives "-16384" for both codes, discarding the
			// Configuration values.
			result[0] = "-16384";
			result[1] = "-16384";
			return result;
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get SIM MCC MNC exception: " + e.getMessage(), e);
			return result;
		}
	}

	/**
	 * Returns the registered network's MCC and MNC as strings, "-32768" for an unknown part. Dual
	 * SIM below API 28 reads the per-slot operator by reflection, and below API 22 takes the codes
	 * from PhoneProperties directly. CDMA-family types on a CDMA phone put "-16384" as MCC and,
	 * with permission, the CdmaCellLocation system ID as MNC.
	 */
	public static String[] getNetworkMccMnc(TelephonyManager manager, boolean hasPermission, DataNetworkType dataNetworkType,
			boolean dualSim, SimSettings simSettings) {
		String[] result = {"-32768", "-32768"};
		try {
			int sdk;
			String networkOperator;
			if (dualSim && (sdk = Build.VERSION.SDK_INT) < 28) {
				if (dualSim && sdk < 22) {
					return PhoneProperties.getOperatorCodes(simSettings, PhoneProperties.isSimStateUnavailable());
				}
				networkOperator = SimSettings.callTelephonyMethod(manager, "getNetworkOperatorForPhone", simSettings.slotIndex);
			} else {
				networkOperator = manager.getNetworkOperator();
			}
			if (isCdmaFamily(dataNetworkType) && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				if (hasPermission) {
					try {
						CdmaCellLocation cellLocation = (CdmaCellLocation) manager.getCellLocation();
						result[0] = "-16384";
						if (cellLocation != null) {
							result[1] = String.valueOf(cellLocation.getSystemId());
						}
					} catch (Exception e) {
						AppLogger.log(LogLevel.WARNING.code, TAG,
								"Get network CDMA MCCMNC exception: " + e.getMessage(), e);
					}
				}
			} else {
				// The operator string needs at least four characters; "12345" gives MCC "123" and
				// MNC "45". A negative sanitized MCC is replaced by "-32768".
				if (networkOperator == null || networkOperator.length() < 4 || networkOperator.equals("null")) {
					return result;
				}
				result[0] = networkOperator.substring(0, 3);
				result[1] = networkOperator.substring(3);
				result[0] = CommonUtils.sanitizeInt(Integer.parseInt(result[0])) >= 0 ? result[0] : "-32768";
			}
			// The MNC check runs on both paths; a non-numeric code throws, and the catch resets
			// both parts to "-32768".
			String mnc;
			if (CommonUtils.sanitizeInt(Integer.parseInt(result[1])) >= 0) {
				mnc = result[1];
			} else {
				mnc = "-32768";
			}
			result[1] = mnc;
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get network MCCMNC exception: " + e.getMessage(), e);
			result = new String[]{"-32768", "-32768"};
		}
		return result;
	}

	/**
	 * True only when the active network is a connected TYPE_MOBILE network; errors are logged and
	 * give false.
	 */
	@SuppressLint("MissingPermission")
	public static boolean isOnMobile(Context context) {
		boolean onMobile = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
					&& activeNetworkInfo.isConnected()) {
				onMobile = true;
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Error verify if on Mobile: " + e.getMessage(), e);
		}
		return onMobile;
	}

	/**
	 * Classifies the connection. A connected active network decides alone: Ethernet, types 0 and 2
	 * to 5 as mobile, or types 1 and 6 as Wi-Fi, each split by roaming. Without one, a present SIM
	 * outside airplane mode yields a call-service-only or no-service state, and everything else is
	 * NONE.
	 */
	public static CellInfoData getConnectionType(Context context) {
		if (context == null) {
			return CellInfoData.UNKNOWN;
		}
		TelephonyManager manager;
		try {
			manager = TelephonyProvider.getInstance().getTelephonyManager();
		} catch (NamedExporter ne) {
			return CellInfoData.UNKNOWN;
		}
		// A SIM counts as present when the phone type is not NONE and the stored MCC or MNC is
		// non-negative.
		boolean simPresent = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& (Integer.parseInt(SdkPrefs.getFrameworkLogger(context).mcc) >= 0
				|| Integer.parseInt(SdkPrefs.getFrameworkLogger(context).mnc) >= 0);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return CellInfoData.UNKNOWN;
		}
		NetworkInfo activeNetworkInfo;
		try {
			activeNetworkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return CellInfoData.UNKNOWN;
		}
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			boolean roaming = activeNetworkInfo.isRoaming();
			int type = activeNetworkInfo.getType();
			if (type != ConnectivityManager.TYPE_ETHERNET) {
				switch (type) {
					case 0:
					case 2:
					case 3:
					case 4:
					case 5:
						if (!roaming) {
							return CellInfoData.MOBILE;
						}
						return CellInfoData.MOBILE_ROAMING;
					case 1:
					case 6:
						if (!roaming) {
							return CellInfoData.WIFI;
						}
						return CellInfoData.WIFI_ROAMING;
					default:
						return CellInfoData.NONE;
				}
			}
			return CellInfoData.ETHERNET;
		}
		// Airplane state 2 means on; an unreadable state, 0, still allows these checks.
		if (simPresent && getAirplaneModeState(context) != 2) {
			boolean dualSim = SdkPrefs.isMultiSdk(context);
			boolean hasPermission = CommonUtils.hasPermission(context, true);
			boolean networkRoaming = manager.isNetworkRoaming();
			int networkType = getNetworkTypeId(context, manager);
			int serviceState = createCellInfoHolder(context).serviceState;
			String mcc = getNetworkMccMnc(manager, hasPermission, DataNetworkType.fromCode(networkType), dualSim,
					SdkPrefs.getFrameworkLogger(context))[0];
			// Service state 0, a known network type or a valid network MCC is enough for call
			// service only. For example serviceState 1 with network type 0 and MCC "-32768" falls
			// through and, with a ready SIM, gives NO_SERVICE.
			if (serviceState == 0 || networkType != 0 || Integer.parseInt(mcc) >= 0) {
				if (networkRoaming) {
					return CellInfoData.CALL_SERVICE_ONLY_ROAMING;
				}
				return CellInfoData.CALL_SERVICE_ONLY;
			}
			// simState 5 equals TelephonyManager.SIM_STATE_READY.
			if (SdkPrefs.getFrameworkLogger(context).simState == 5 && serviceState == 1) {
				return CellInfoData.NO_SERVICE;
			}
		}
		return CellInfoData.NONE;
	}

	/**
	 * @return 0 if unknown, 1 if no VPN is connected, 2 if a VPN is connected
	 */
	public static int getVpnConnectionState(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			return 0;
		}
		boolean connected;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return 0;
			}
			// Type 17 is ConnectivityManager.TYPE_VPN; a null info gives 0, unknown, rather than
			// 1.
			NetworkInfo networkInfo = cm.getNetworkInfo(17);
			if (networkInfo == null) {
				return 0;
			}
			connected = networkInfo.isConnected();
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Exception in getNetworkInfo.", e);
			return 0;
		}
		if (connected) {
			return 2;
		}
		return 1;
	}

	/**
	 * Wraps the TelephonyProvider's current cache in a CellInfoHolder; callers read
	 * isNsaConnected, serviceState and the registration fields from it.
	 */
	@SuppressLint("MissingPermission")
	public static CellInfoHolder createCellInfoHolder(Context context) {
		RadioStateSnapshot cache = TelephonyProvider.getInstance().getCache();
		return new CellInfoHolder(cache, context);
	}

	/**
	 * This method attempts to query the system for the airplane mode state.
	 * 
	 * @param context
	 *            the context.
	 * @return 1 if airplane mode is off, 2 if it is on, 0 if it cannot be read.
	 */
	public static int getAirplaneModeState(Context context) {
		int result = 0;
		try {
			// A missing setting defaults to 0, which reads as off and returns 1.
			result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? 1 : 2;
		} catch (Exception e) {
			// By default the result is already set to unknown
		}
		return result;
	}

	/**
	 * get call state
	 * 
	 * @param context
	 * @return 3 when idle, 1 when ringing, 2 when off hook, 0 otherwise
	 */
	public static int getCallState(Context context) {
		// The permission gate uses the API level that CommonUtils.getApiLevel reports for
		// RuntimeState.context. Platform states 0, 1 and 2 map to 3, 1 and 2, so 0 stays free for
		// unknown states and errors.
		int apiLevel = CommonUtils.getApiLevel(RuntimeState.context);
		int callState = 0;
		if (apiLevel > 30 && !CommonUtils.hasPhoneStatePermission(context)) {
			return 0;
		}
		try {
			int state = TelephonyProvider.getInstance().getCallState();
			if (state == 0) {
				callState = 3;
			} else if (state == 1) {
				callState = 1;
			} else if (state == 2) {
				callState = 2;
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.ERROR.code, TAG, "Error in getCallState method.", e);
		}
		return callState;
	}

	/**
	 * Retrieve Data Roaming state
	 * 
	 * @param context
	 *            current context
	 * @return Data Roaming state
	 */
	@SuppressLint("MissingPermission")
	public static int getDataRoamingState(Context context) {
		try {
			// Without a ready SIM (state 5) data and roaming both count as off.
			if (SdkPrefs.getFrameworkInstance(context).currentSim.simState != 5) {
				return DataRoamingState.DATA_OFF_ROAMING_OFF.getValue();
			}

			int data;
			int roaming;
			// From API 29 both flags come from TelephonyManager; when it cannot be obtained both
			// are -1.
			if (Build.VERSION.SDK_INT > 28) {
				try {
					TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager();
					data = tm.isDataEnabled() ? 1 : 0;
					roaming = tm.isDataRoamingEnabled() ? 1 : 0;
				} catch (NamedExporter ne) {
					data = -1;
					roaming = -1;
				}
			} else {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Below API 29 roaming comes from the stored SIM data and the data flag from
				// ConnectivityManager's getMobileDataEnabled by reflection, -1 when that fails.
				roaming = SdkPrefs.getFrameworkInstance(context).currentSim.dataRoaming;

				try {
					// noinspection JavaReflectionMemberAccess
					Method method = cm.getClass().getDeclaredMethod("getMobileDataEnabled");
					method.setAccessible(true);
					data = (Boolean) method.invoke(cm)? 1 : 0;
				} catch (Exception e) {
					data = -1;
				}
			}

			// Each known pair of data and roaming flags maps to one DataRoamingState; any other
			// pair, such as both -1, falls through to 0.
			if (data == 1 && roaming == -1) {
				return DataRoamingState.DATA_ON_ROAMING_UNSUPPORTED.getValue();
			}
			if (data == 0 && roaming == -1) {
				return DataRoamingState.DATA_OFF_ROAMING_UNSUPPORTED.getValue();
			}
			if (data == 1 && roaming == 0) {
				return DataRoamingState.DATA_ON_ROAMING_OFF.getValue();
			}
			if (data == 0 && roaming == 0) {
				return DataRoamingState.DATA_OFF_ROAMING_OFF.getValue();
			}
			if (data == 1 && roaming == 1) {
				return DataRoamingState.DATA_ON_ROAMING_ON.getValue();
			}
			if (data == 0 && roaming == 1) {
				return DataRoamingState.DATA_OFF_ROAMING_ON.getValue();
			}
			if (data == -1 && roaming == 0) {
				return DataRoamingState.DATA_UNSUPPORTED_ROAMING_OFF.getValue();
			}
			if (data == -1 && roaming == 1) {
				return DataRoamingState.DATA_UNSUPPORTED_ROAMING_ON.getValue();
			}

		} catch (Exception e) {
			AppLogger.log(LogLevel.ERROR.code, TAG, "Ex thrown while accessing TM.", e);
		}
		return 0;
	}

	/**
	 * Tethering state
	 * 
	 * @param context
	 * @return 2 if tethering is active, 1 if not, 0 if unknown
	 */
	public static int getTetheringState(Context context) {
		try {
			// registerReceiver with a null receiver only returns the last sticky tether broadcast.
			// Either of its two lists being non-empty counts as tethering and both empty as none.
			// A missing extras bundle throws, is logged, and falls back to the capability scan.
			Intent intent = context.registerReceiver(null, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
			if (intent != null) {
				List<String> active_tether = intent.getExtras().getStringArrayList("tetherArray");
				List<String> available = intent.getExtras().getStringArrayList("activeArray");

				if (active_tether == null || active_tether.size() <= 0) {
					if (available != null && available.size() > 0) {
						return 2;
					}
					return 1;
				}
				return 2;
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Failing to reg receiver.", e);
		}

		try {
			if (Build.VERSION.SDK_INT >= 21) {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (manager == null) {
					return 0;
				}

				Network[] networks = manager.getAllNetworks();
				if (networks == null) {
					return 0;
				}

				// With no sticky intent, any network offering DUN counts as tethering. A network
				// without capabilities is passed over.
				for (Network network : networks) {
					NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
					if (capabilities == null) {
						continue;
					}

					if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)) {
						return 2;
					}
				}

				return 1;
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.ERROR.code, TAG, "Ex accessing ConnectivityManager.", e);
		}

		return 0;
	}

	/**
	 * From API 29 the RSSI is parsed from the strength's string after "ss="; below that getDbm is
	 * used. A parse failure is logged and gives -32768.
	 */
	public static int getWcdmaRssi(CellSignalStrengthWcdma wcdma) {
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				return parseSignalParam(wcdma.toString(), "ss=", 3);
			}
			return wcdma.getDbm();
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get rssi param failed: " + e.getMessage(), e);
			return -32768;
		}
	}

	/**
	 * Above API 30 with phone state permission the equivalent home PLMNs are joined by
	 * CommonUtils.joinList; every other case, including failures, gives "[]".
	 */
	@SuppressLint("MissingPermission")
	public static String getEquivalentHomePlmns(Context context) {
		if (context == null) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Null Context passed to getEquivalentHomePlmns", null);
			return "[]";
		}
		if (Build.VERSION.SDK_INT > 30 && CommonUtils.hasPhoneStatePermission(context)) {
			try {
				return CommonUtils.joinList(TelephonyProvider.getInstance().getTelephonyManager().getEquivalentHomePlmns());
			} catch (NamedExporter ne) {
				return "[]";
			} catch (Exception e) {
				AppLogger.logException(TAG, e, "getEquivalentHomePlmns");
				return "[]";
			}
		}
		return "[]";
	}

	/**
	 * Get signal bit error rate. <br/>
	 * Above Sdk 28 the detailed cell signal strength is used when present. <br/>
	 * 
	 * @param signalStrength
	 *            signal strength object
	 * @param cellSignalStrength
	 *            detailed cell signal strength object
	 * 
	 * @return signal bit error rate
	 */
	public static int getGsmBitErrorRate(SignalStrength signalStrength, CellSignalStrengthGsm cellSignalStrength) {
		int result = -32768;

		// From API 29 a non-null cell strength wins; with a null one the SignalStrength is read
		// instead, and with both null the result is -32768. Only values accepted by isValidBer are
		// returned.
		if (Build.VERSION.SDK_INT > 28 && cellSignalStrength != null) {
			int param = cellSignalStrength.getBitErrorRate();
			if (isValidBer(param)) {
				result = param;
			}
		} else if (signalStrength == null) {
			return result;
		} else {
			int param = signalStrength.getGsmBitErrorRate();
			if (isValidBer(param)) {
				result = param;
			}
		}

		return result;
	}

	public static int getPreferredNetworkMode(Context context) {
		// From API 30 the setting is not read. getInt without a default throws when the setting is
		// missing, which yields ERROR.
		if (Build.VERSION.SDK_INT >= 30) {
			return PreferredNetworkMode.NOT_PERFORMED.getValue();
		}
		try {
			return PreferredNetworkMode.fromValue(Settings.Global.getInt(context.getContentResolver(),
					"preferred_network_mode")).getValue();
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG,
					"Exception getting preferred network type " + e.getMessage(), e);
			return PreferredNetworkMode.ERROR.getValue();
		}
	}

	/**
	 * Get a signal value by reflection, either from the SignalStrength or from
	 * a CellSignalStrengthLte / CellSignalStrengthTdscdma object.
	 *
	 * @param signalStrength		SS object, used when no cell signal strength is given
	 * @param cellSignalStrength		cell signal strength object
	 * @param paramName		getter name
	 * @return the value, or -32768 when unavailable
	 */
	public static int getSignalValueByReflection(SignalStrength signalStrength, Object cellSignalStrength, String paramName) {
		int signalParamValue = -32768;
		try {
			Method[] methods;
			// The method set follows the object: SignalStrength's when only it is given, otherwise
			// CellSignalStrengthLte's or, from API 29, CellSignalStrengthTdscdma's; any other cell
			// class gives -32768. getMethods lists public methods only, inherited ones included.
			if (cellSignalStrength == null && signalStrength != null) {
				methods = SignalStrength.class.getMethods();
			} else {
				if (cellSignalStrength == null) {
					return -32768;
				}
				if (cellSignalStrength instanceof CellSignalStrengthLte) {
					methods = CellSignalStrengthLte.class.getMethods();
				} else {
					if (Build.VERSION.SDK_INT < 29 || !(cellSignalStrength instanceof CellSignalStrengthTdscdma)) {
						return -32768;
					}
					methods = CellSignalStrengthTdscdma.class.getMethods();
				}
			}
			// The first method with exactly that name is invoked with no arguments; a missing name
			// gives -32768, and a non-Integer or null result throws and is logged.
			for (Method m : methods) {
				if (m.getName().equals(paramName)) {
					int value;
					if (cellSignalStrength == null && signalStrength != null) {
						value = (Integer) m.invoke(signalStrength);
					} else if (cellSignalStrength != null) {
						value = (Integer) m.invoke(cellSignalStrength);
					} else {
						value = -32768;
					}
					// Integer.MAX_VALUE and 268435455 mark an unavailable value
					return value != Integer.MAX_VALUE && value != 268435455 ? value : signalParamValue;
				}
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get Cell Signal failed: " + e.getMessage(), e);
		}
		return -32768;
	}

	public static boolean hasWifiInfoPermission(Context context) {
		// From API 29 the permission check runs with true, on API 26 to 28 with false. Older
		// levels deny access during a background transition and otherwise allow it in the
		// foreground, or in the background with location granted.
		try {
			if (Build.VERSION.SDK_INT > 28) {
				return CommonUtils.hasPermission(context, true);
			} else if (Build.VERSION.SDK_INT > 25) {
				return CommonUtils.hasPermission(context, false);
			}

			if (BackgroundTracker.isBackgroundTransition(BackgroundTracker.currentState)) {
				return false;
			}
			return !BackgroundTracker.isAppInBackground(context) || CommonUtils.isLocationGranted(context);
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG,
					"Exception during check permission for WiFi Info " + e.getMessage(), e);
		}

		return false;
	}

	public static int getNetworkType(TelephonyManager tm, SimSettings simSettings) {

		// With subscriptions, the reflective per-subscription call returns a string that is
		// parsed, and null gives NETWORK_TYPE_UNKNOWN; otherwise PhoneProperties reads the type
		// for the SIM slot.
		if (simSettings.useSubscription) {
			String result = SimSettings.callTelephonyMethod(tm, "getNetworkType", simSettings.subscriptionId);
			if (result == null) {
				return TelephonyManager.NETWORK_TYPE_UNKNOWN;
			}

			return Integer.parseInt(result);
		}

		return PhoneProperties.getNetworkType(simSettings.slotIndex, PhoneProperties.isSimStateUnavailable());
	}

	public static int getWcdmaRscp(CellSignalStrengthWcdma wcdma) {
		// RSCP is parsed after "rscp=" only from API 29; below that -16384 is returned, and a
		// parse failure gives -32768.
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				return parseSignalParam(wcdma.toString(), "rscp=", 5);
			}
			return -16384;
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get rscp param failed: " + e.getMessage(), e);
			return -32768;
		}
	}

	/**
	 * Get Carrier ID
	 *
	 * @param manager TelephonyManager
	 * @param allowPhoneState true for the SIM specific carrier ID, false for the SIM carrier ID
	 * @param version minimum API level
	 * @return the carrier ID, -32768 if unknown, -16384 if not supported
	 */
	@SuppressLint("NewApi")
	public static int getCarrierId(TelephonyManager manager, boolean allowPhoneState, int version) {
		int id = -16384;
		if (Build.VERSION.SDK_INT >= version) {
			if (manager == null) {
				return -32768;
			}
			// A SIM that is not ready leaves id at -16384, which is returned as is; the platform's
			// -1 for an unknown carrier becomes -32768.
			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				if (allowPhoneState) {
					id = manager.getSimSpecificCarrierId();
				} else {
					id = manager.getSimCarrierId();
				}
			}
			return id != -1 ? id : -32768;
		}
		return -16384;
	}

	/**
	 * Serialize the DNS servers of the current connection
	 * 
	 * @param context
	 *            the current context
	 * @param cellInfoData
	 *            the current connection type
	 * @return a JSON array of DNS servers
	 */
	public static String getDnsServers(Context context, CellInfoData cellInfoData) {
		try {
			List<InetAddress> dns = null;
			// Below API 21 the net.dns1 to net.dns4 properties are read in order until the first
			// empty one, and each is turned into an InetAddress.
			if (Build.VERSION.SDK_INT < 21) {
				ArrayList<InetAddress> addresses = new ArrayList<>();
				for (int i = 1; i <= 4; i++) {
					String address;
					try {
						address = PhoneProperties.getSystemProperty("net.dns" + i);
					} catch (Exception e) {
						AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #6", e);
						address = null;
					}
					if (address == null || address.length() == 0) {
						break;
					}

					addresses.add(InetAddress.getByName(address));
				}
				dns = addresses;
			} else {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm == null) {
					return "[]";
				}
				Network[] networks = cm.getAllNetworks();
				if (networks == null) {
					return "[]";
				}

				// From API 21 the DNS list of the first matching network with link properties is
				// used; a matching network without them is passed over.
				for (Network network : networks) {
					NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
					if (capabilities != null && matchesNetwork(capabilities, cellInfoData)) {
						LinkProperties linkProperties = cm.getLinkProperties(network);
						if (linkProperties != null) {
							dns = linkProperties.getDnsServers();
							break;
						}
					}
				}
			}

			if (dns != null && !dns.isEmpty()) {
				ArrayList<String> output = new ArrayList<>();
				for (InetAddress inetAddress : dns) {
					output.add(CommonUtils.addressToString(inetAddress));
				}
				return CommonUtils.joinList(output);
			}
			return "[]";
		} catch (Exception e) {
			AppLogger.log(LogLevel.ERROR.code, TAG, "Error accessing CM." + e.getMessage(), e);
			return "[]";
		}
	}

	/**
	 * Reconciles the reported network type with the family of the cell actually found. An NR_5G
	 * type stays only on a _5G cell, becomes FIVEG_LTE on a _4G cell and FIVEG_UNKNOWN otherwise.
	 * Any other known type whose family disagrees with a known geotech becomes UNKNOWN; for
	 * example an LTE type on a _3G cell returns UNKNOWN's code.
	 */
	public static int adjustTechnology(ResultState geotech, int networkType) {
		if (networkType == DataNetworkType.NR_5G.getCode()) {
			if (geotech == ResultState._4G) {
				networkType = DataNetworkType.FIVEG_LTE.getCode();
			} else if (geotech != ResultState._5G) {
				networkType = DataNetworkType.FIVEG_UNKNOWN.getCode();
			}
		} else if (networkType != DataNetworkType.UNKNOWN.getCode() &&
				geotech != ResultState.UNKNOWN) {
			DataNetworkType dataNetworkType = DataNetworkType.fromCode(networkType);
			ResultState geotechFromType = ResultState.fromDataNetworkType(dataNetworkType);

			if (geotechFromType != geotech) {
				// Type mismatch give precedence to CellInfo
				networkType = DataNetworkType.UNKNOWN.getCode();
			}
		}
		return networkType;
	}

	/**
	 * This method attempts to query the system for the SIM Carrier Name.
	 * 
	 * @param tm
	 *            The {@link TelephonyManager} used for get the SIM carrier
	 *            name
	 * @return the SIM carrier name.
	 */
	public static String getSimOperatorName(TelephonyManager tm) {
		if (tm == null) {
			return "-32768";
		}

		// Only if SIM is ready. This will give us information about the CURRENT
		// SIM OPERATOR!
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operatorName = null;
			// From API 28 the carrier ID name is preferred, then the SIM operator name; an empty
			// result gives -32768, an absent SIM -16384 and any other state -32768.
			if (Build.VERSION.SDK_INT > 27
					&& tm.getSimCarrierIdName() != null) {
				operatorName = tm.getSimCarrierIdName().toString();
			}

			if (operatorName == null) {
				operatorName = tm.getSimOperatorName();
			}

			if (operatorName != null && !operatorName.equals("")) {
				return operatorName;
			}
			return "-32768";
		}
		if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return "-16384";
		}
		return "-32768";
	}

	/**
	 * Read a numeric param from a Cell Signal Strength string
	 * @param signalText string representation for Cell Signal Strength
	 * @param prefix prefix for parameter 
	 * @return value of the param, or -32768
	 */
	public static int parseSignalParam(String signalText, String prefix, int prefixLength) {
		// Reads the integer after the prefix, up to the next space; prefixLength must equal the
		// length of prefix. For example, "ss=-85 ber=99" with "ss=" and 3 gives -85. The value must be
		// followed by a space, or substring throws; the callers catch that.
		if (signalText.contains(prefix)) {// parameter included
			int startP = signalText.indexOf(prefix) + prefixLength;
			int ssParam = Integer.parseInt(signalText.substring(startP, signalText.indexOf(" ", startP)));
			if (ssParam != Integer.MAX_VALUE) {
				return ssParam;
			}
		}
		return -32768;
	}

	/**
	 * From API 29 on both the device and the app's API level the list is requested through
	 * CellInfoFuture; otherwise getAllCellInfo is called directly. A null manager or any exception
	 * gives null, which callers treat as no cell info.
	 */
	@SuppressLint("MissingPermission")
	public static List<CellInfo> getAllCellInfo(Context context, TelephonyManager tm) {
		if (tm == null) {
			return null;
		}

		try {
			if (Build.VERSION.SDK_INT >= 29 &&
					CommonUtils.getApiLevel(context) >= 29) {
				return CellInfoFuture.requestCellInfos(tm);
			}
			return tm.getAllCellInfo();
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Ex thrown in get cell infos #1: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * get the cell info list size
	 * 
	 * @param cellInfos
	 * @param allowPhoneState
	 * @return -32768 when cell info list is null, -16384 if phone state not granted
	 */
	public static int getCellInfoCount(List<CellInfo> cellInfos, boolean allowPhoneState) {

		if (!allowPhoneState) {
			return -16384;
		}
		int result = -32768;
		if (cellInfos != null) {
			try {
				result = cellInfos.size();
			}
			catch (Exception e) {
				AppLogger.log(LogLevel.ERROR.code, TAG, "Ex retrieving cell info", e);
			}
		}

		return result;
	}

	/**
	 * From API 29 without phone state permission, TelephonyManager.getNetworkType is not called
	 * and PhoneProperties reads the type for the slot stored in SdkPrefs.getFrameworkLogger.
	 */
	@SuppressLint("MissingPermission")
	public static int getNetworkTypeId(Context context, TelephonyManager manager) {
		if (Build.VERSION.SDK_INT >= 29 && CommonUtils.getApiLevel(context) >= 29
				&& !CommonUtils.hasPhoneStatePermission(context)) {
			return PhoneProperties.getNetworkType(SdkPrefs.getFrameworkLogger(context).slotIndex,
					PhoneProperties.isSimStateUnavailable());
		}
		return manager.getNetworkType();
	}

	public static ConnDetailsReporter reportConnectionDetails(Context context, QosSnapshot snapshot, boolean wifi,
			boolean triggered, long timestamp) {
		// A report is due only while DataQuota is active, no limit is exceeded, and the per-type
		// interval has passed since the last report. A zero count or data limit means no limit,
		// and wifiOnly blocks when the connection type is not 1. For example a last mobile report
		// at 1000, a background interval of 600 and timestamp 1700 give 1600 < 1700, so it is due.
		boolean active = DataQuota.isActive();
		boolean due = false;
		if (active) {
			boolean foreground = BackgroundTracker.currentState == AppState.FOREGROUND.getValue();
			if (!(RuntimeState.getHelper().maxReportCount != 0 && RuntimeState.getHelper().maxReportCount < DataQuota.getUsedCount()
					|| RuntimeState.getHelper().maxDataUsage != 0 && RuntimeState.getHelper().maxDataUsage < DataQuota.usedData
					|| RuntimeState.getHelper().wifiOnly && DataQuota.getConnectionType() != 1)
					&& (!wifi
					? ConnDetailsReporter.getLastReportTime(context, wifi)
					+ (foreground ? RuntimeState.getHelper().mobileForegroundInterval : RuntimeState.getHelper().mobileBackgroundInterval)
					< timestamp
					: ConnDetailsReporter.getLastReportTime(context, wifi)
					+ (foreground ? RuntimeState.getHelper().wifiForegroundInterval : RuntimeState.getHelper().wifiBackgroundInterval)
					< timestamp)) {
				due = true;
			}
		}
		ConnDetailsReporter reporter = null;
		// The report type must also be enabled; Wi-Fi reports carry snapshot.detail as SSID and
		// snapshot.label as BSSID. When nothing is due the method returns null.
		if (due && RuntimeState.getHelper().wifiReportsEnabled && wifi) {
			String ssid = snapshot.detail;
			String bssid = snapshot.label;
			reporter = new ConnDetailsReporter(context, true, triggered, timestamp);
			reporter.ssid = ssid;
			reporter.bssid = bssid;
			// A reporter that is not reportable is returned without queueing, and a queued report
			// is counted only when the queue accepts it.
			if (!reporter.reportable) {
				return reporter;
			}
			if (NetworkRequestQueue.offer(reporter, "_CR_WIFI")) {
				DataQuota.countReport();
			}
			AppLogger.log(LogLevel.INFO.code, TAG, "Adding ConnectionDetailsReporterTagWiFi to queue.", null);
		} else if (due && RuntimeState.getHelper().mobileReportsEnabled && !wifi) {
			// Mobile reports take the cell identity from bytesTotal, the area code from
			// activeDays, MCC from source, MNC from reason and the operator name from carrierId.
			long cellId = snapshot.bytesTotal;
			int areaCode = snapshot.activeDays;
			String mcc = snapshot.source;
			String mnc = snapshot.reason;
			int networkType = snapshot.networkType;
			String operatorName = snapshot.carrierId;
			reporter = new ConnDetailsReporter(context, false, triggered, timestamp);
			reporter.cid = cellId;
			reporter.lac = areaCode;
			reporter.mcc = mcc;
			reporter.mnc = mnc;
			reporter.technology = networkType;
			reporter.provider = operatorName;
			if (!reporter.reportable) {
				return reporter;
			}
			if (NetworkRequestQueue.offer(reporter, "_CR_MOBILE")) {
				DataQuota.countReport();
			}
			AppLogger.log(LogLevel.INFO.code, TAG, "Adding ConnectionDetailsReporterTagMobile to queue.", null);
		}
		return reporter;
	}

	public static int getMeteredState(Context context, CellInfoData cellInfoData) {
		int sdk = Build.VERSION.SDK_INT;
		// From API 23 the active network's capabilities decide; on API 21 and 22 the first network
		// that matchesNetwork accepts. A network is metered unless it has NOT_METERED or
		// TEMPORARILY_NOT_METERED. Missing data gives UNKNOWN, and below API 21 the result is
		// NOT_PERFORMED.
		if (sdk >= 21) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm == null) {
					return MeteredState.UNKNOWN.getValue();
				}
				NetworkCapabilities capabilities;
				if (sdk <= 22) {
					Network[] networks = cm.getAllNetworks();
					if (networks == null) {
						return MeteredState.UNKNOWN.getValue();
					}
					capabilities = null;
					for (Network network : networks) {
						capabilities = cm.getNetworkCapabilities(network);
						if (capabilities != null) {
							if (matchesNetwork(capabilities, cellInfoData)) {
								break;
							}
							// A non-matching network resets capabilities, so a loop that ends
							// without a match leaves null and returns UNKNOWN.
							capabilities = null;
						}
					}
				} else {
					capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
				}
				if (capabilities == null) {
					return MeteredState.UNKNOWN.getValue();
				}
				if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
						&& !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)) {
					return MeteredState.METERED.getValue();
				}
				return MeteredState.NOT_METERED.getValue();
			} catch (Exception e) {
				return MeteredState.UNKNOWN.getValue();
			}
		}
		return MeteredState.NOT_PERFORMED.getValue();
	}

	public static NrCellDetails getNrCellDetails(List<CellInfo> cellInfos, CellInfoHolder cellInfoHolder) {
		// Outside an NSA connection on API 29 or higher, a default NrCellDetails is returned.
		// Inside one, every field starts at -32768, "[]" or ERROR and is replaced only when
		// findNrCellInfo finds an NR cell of the registered PLMN.
		NrCellDetails details = new NrCellDetails();
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 29 && cellInfoHolder != null && cellInfoHolder.isNsaConnected()) {
			NrCellDetails nrDetails = new NrCellDetails();
			nrDetails.nci = -32768;
			nrDetails.tac = -32768;
			nrDetails.pci = -32768;
			nrDetails.nrarfcn = -32768;
			nrDetails.bands = "[]";
			nrDetails.additionalPlmns = "[]";
			nrDetails.connectionStatus = RequestTagHolder.ERROR;
			nrDetails.technology = ResultState.UNKNOWN;
			String unknown = "-32768";
			nrDetails.mcc = "-32768";
			nrDetails.mnc = "-32768";
			CellInfoNr nr = findNrCellInfo(cellInfos);
			if (nr == null) {
				return nrDetails;
			}
			CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
			long nci = identity.getNci();
			ResultState technology = ResultState._5G;
			// NCI and TAC pass through CellIdentityRecord validators for _5G and PCI and NRARFCN
			// through sanitizeInt; MCC and MNC fall back to "-32768" when their validators reject
			// them. Bands and PLMNs are added from API 30.
			nrDetails.nci = CellIdentityRecord.validateLongValue(nci, technology);
			nrDetails.tac = CellIdentityRecord.validateIntValue(identity.getTac(), technology);
			nrDetails.pci = CommonUtils.sanitizeInt(identity.getPci());
			nrDetails.nrarfcn = CommonUtils.sanitizeInt(identity.getNrarfcn());
			if (sdk >= 30) {
				nrDetails.bands = CommonUtils.bandsToString(identity.getBands());
				nrDetails.additionalPlmns = CommonUtils.joinList(identity.getAdditionalPlmns());
			}
			nrDetails.connectionStatus = RequestTagHolder.fromConnectionStatus(nr.getCellConnectionStatus());
			nrDetails.technology = technology;
			String mccString = identity.getMccString();
			nrDetails.mcc = !CellIdentityRecord.isValidOperator(mccString) ? "-32768" : mccString;
			String mncString = identity.getMncString();
			nrDetails.mnc = CellIdentityRecord.isValidMnc(mncString) ? mncString : unknown;
			return nrDetails;
		}
		return details;
	}

	public static int getWcdmaEcNo(CellSignalStrengthWcdma wcdma) {
		// Ec/No comes from getEcNo on API 30 and above, is parsed after "ecno=" on API 28 and 29,
		// and is -16384 below; failures give -32768. getNeighbourCells keeps only -24 to 1.
		try {
			int sdk = Build.VERSION.SDK_INT;
			if (sdk >= 30) {
				return wcdma.getEcNo();
			}
			if (sdk >= 28) {
				return parseSignalParam(wcdma.toString(), "ecno=", 5);
			}
			return -16384;
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Get ecno param failed: " + e.getMessage(), e);
			return -32768;
		}
	}

	/**
	 * Builds the SignalConfig for the current connection. Wi-Fi reads RSSI and link speeds from
	 * WifiInfo; mobile fills through the single- or dual-SIM path, which needs a known cell
	 * identity and area code, then range-checks the fields the fills wrote. NONE, UNKNOWN and
	 * ETHERNET return a fresh SignalConfig untouched, and any exception is logged and returns what
	 * was filled so far.
	 */
	public static SignalConfig collectSignal(Context context, CellInfoData cellInfoData, DataNetworkType dataNetworkType,
			TelephonyManager manager, List<CellInfo> cellInfos, CellInfoHolder cellInfoHolder, long signalKey,
			long cellIdentity, int areaCode) {
		SignalConfig signal = new SignalConfig();
		if (cellInfoData != CellInfoData.NONE
				&& cellInfoData != CellInfoData.UNKNOWN
				&& cellInfoData != CellInfoData.ETHERNET) {
			try {
				if (CommonUtils.isWifi(cellInfoData)) {
					if (!CommonUtils.wifiInfoEnabled) {
						return signal;
					}
					// When Wi-Fi info is disabled the fresh config is returned; otherwise the
					// Wi-Fi values start at -32768 and stay there unless Wi-Fi is enabled and the
					// active network is connected Wi-Fi.
					signal.signalLevel = -32768;
					signal.signalQuality = -32768;
					signal.cellBandwidth = -32768;
					WifiManagerHelper wifiHelper = WifiManagerHelper.from(context.getApplicationContext());
					if (wifiHelper != null && wifiHelper.isWifiEnabled() && isOnWifiWithLocation(context, false)) {
						WifiInfo info = wifiHelper.getWifiInfo();
						if (info != null) {
							// From API 29 transmit and receive speeds are separate, tx going to
							// cellBandwidth and rx to signalQuality; older levels have one link
							// speed, in cellBandwidth, and signalQuality stays -32768.
							if (Build.VERSION.SDK_INT > 28) {
								signal.cellBandwidth = info.getTxLinkSpeedMbps();
								signal.signalQuality = info.getRxLinkSpeedMbps();
							} else {
								signal.cellBandwidth = info.getLinkSpeed();
							}
							signal.signalLevel = info.getRssi();
						}
						if (signal.cellBandwidth < 0) {
							signal.cellBandwidth = -32768;
						}
						int rxLinkSpeed = signal.signalQuality;
						if (rxLinkSpeed != -16384 && rxLinkSpeed < 0) {
							signal.signalQuality = -32768;
						}
						// An RSSI of -127 dBm or lower is treated as no reading.
						if (signal.signalLevel <= -127) {
							signal.signalLevel = -32768;
						}
					}
				} else {
					if (cellIdentity != -32768 && areaCode != -32768) {
						if (manager != null) {
							if (SdkPrefs.isMultiSdk(context)) {
								fillDualSimSignal(context, signal, manager, cellInfos, dataNetworkType, cellInfoHolder,
										cellIdentity, areaCode, signalKey);
							} else {
								fillSingleSimSignal(context, signal, manager, cellInfos, dataNetworkType, cellInfoHolder,
										signalKey, cellIdentity, areaCode);
							}
						}
						// bitErrorRate holds the ASU level here, so 0 to 99 is accepted; dataState
						// holds the level 0 to 4 and cellBandRank the timing advance 0 to 1282.
						// -16384 passes every check; for example a level of 5 becomes -32768.
						int asuLevel = signal.bitErrorRate;
						if (asuLevel != -16384 && !(asuLevel >= 0 && asuLevel <= 99)) {
							signal.bitErrorRate = -32768;
						}
						int level = signal.dataState;
						if (level != -16384 && (level < 0 || level > 4)) {
							signal.dataState = -32768;
						}
						int timingAdvance = signal.cellBandRank;
						if (timingAdvance != -16384 && !(timingAdvance >= 0 && timingAdvance <= 1282)) {
							signal.cellBandRank = -32768;
						}
						int rsrp = signal.cellChannel;
						// The LTE checks run only when cellChannel, the RSRP slot, holds something
						// other than -16384: RSRP, RSRQ in cellPci, RSSNR in cellTac within -200
						// to 300, and CQI in cellEarfcn.
						if (rsrp != -16384) {
							if (!SignalConfig.isRsrpInRange(rsrp)) {
								signal.cellChannel = -32768;
							}
							if (!SignalConfig.isSnrInRange(signal.cellPci)) {
								signal.cellPci = -32768;
							}
							int rssnr = signal.cellTac;
							if (!(rssnr >= -200 && rssnr <= 300)) {
								signal.cellTac = -32768;
							}
							if (!SignalConfig.isValidLevel(signal.cellEarfcn)) {
								signal.cellEarfcn = -32768;
							}
						}
					}
				}
				// This check covers Wi-Fi and mobile alike: -160 to -1 dBm is kept and -16384
				// allowed, so for example a Wi-Fi RSSI of 0 becomes -32768.
				int rssi = signal.signalLevel;
				if (rssi != -16384 && !(rssi >= -160 && rssi <= -1)) {
					signal.signalLevel = -32768;
				}
			} catch (Exception e) {
				AppLogger.log(LogLevel.ERROR.code, TAG, "Exception while getting RSSI.", e);
			}
		}
		return signal;
	}

	// Android 29 provide carrier id readable name
	public static String getSimCarrierIdName(TelephonyManager tm) {
		// From API 29 the SIM-specific carrier ID name of a ready SIM is returned, "-32768"
		// otherwise; below API 29 the answer is "-16384".
		if (Build.VERSION.SDK_INT >= 29) {
			String name = "-32768";
			if (tm == null) {
				return "-32768";
			}
			CharSequence carrierIdName = null;
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				carrierIdName = tm.getSimSpecificCarrierIdName();
			}
			if (carrierIdName != null) {
				name = carrierIdName.toString();
			}
			return name;
		}
		return "-16384";
	}

	/**
	 * Picks the serving cell and fills a CellIdentityRecord for it, in order of preference: from
	 * API 30 the data registration's CellIdentity refined by the matching CellInfo; then
	 * registered cells in cellInfos; then the legacy CellLocation. In the record cellId holds the
	 * area code and dataBytes the cell ID. Nothing is filled when isSimStateOk is false or an
	 * operator code is -32768, and simCount above 1 switches to multi-SIM selection by simId.
	 */
	@SuppressLint("MissingPermission")
	public static CellIdentityRecord buildCellIdentity(List<CellInfo> cellInfos, TelephonyManager tm, CellInfoHolder cellInfoHolder, boolean isSimStateOk,
												 String mcc, String mnc, DataNetworkType dataNetworkType,
												 int simId, int simCount) {
		CellIdentityRecord builder = new CellIdentityRecord(mcc, mnc, dataNetworkType);
		if (!isSimStateOk
				|| mcc.equals("-32768")
				|| mnc.equals("-32768")) {
			return builder;
		}

		ResultState geotech = ResultState.fromDataNetworkType(dataNetworkType);

		if (Build.VERSION.SDK_INT >= 30
				&& cellInfoHolder != null
				&& cellInfoHolder.registrationInfo != null
				&& cellInfoHolder.registrationInfo.getCellIdentity() != null) {

			// The registration identity is used only when its class fits the technology family;
			// otherwise no fill happens here and the record keeps its constructor values.
			CellIdentity ci = cellInfoHolder.registrationInfo.getCellIdentity();
			if (ci instanceof CellIdentityLte
					&& (geotech == ResultState._4G
					|| geotech == ResultState._5G
					|| geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillLteIdentity(builder, (CellIdentityLte) ci);
			} else if (ci instanceof CellIdentityWcdma
					&& (geotech == ResultState._3G
					|| geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillWcdmaIdentity(builder, (CellIdentityWcdma) ci);
			} else if (ci instanceof CellIdentityGsm
					&& (geotech == ResultState._2G
					|| geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillGsmIdentity(builder, (CellIdentityGsm) ci);
			} else if (ci instanceof CellIdentityCdma
					&& (geotech == ResultState.CDMA || geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillCdmaIdentity(builder, (CellIdentityCdma) ci);
			} else if (ci instanceof CellIdentityTdscdma
					&& (geotech == ResultState.TD_SCDMA || geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillTdscdmaIdentity(builder, (CellIdentityTdscdma) ci);
			} else if (ci instanceof CellIdentityNr
					&& (geotech == ResultState._5G || geotech == ResultState.UNKNOWN)) {
				CellInfoCollector.fillNrIdentity(builder, (CellIdentityNr) ci, cellInfoHolder);
			}

			// With a non-negative area and cell ID, the cell list is searched for the same
			// identity of the same family; a match refills the record from that cell and records
			// its connection status. The method returns here even without a match, while a
			// negative area or cell ID falls through to the cell-list search below.
			if (builder.cellId >= 0 && builder.dataBytes >= 0) {
				/**
				 * Loop over each cell info, and fill details for
				 * connected cell
				 */
				if (Build.VERSION.SDK_INT >= 28) {
					if (cellInfos != null && cellInfos.size() > 0) {
						try {
							Long nci;
							Integer tac;
							for (CellInfo cellInfo : cellInfos) {
								if (cellInfo instanceof CellInfoLte
										&& builder.resultState == ResultState._4G) {
									nci = (long) ((CellInfoLte) cellInfo).getCellIdentity().getCi();
									tac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillLteIdentity(builder, ((CellInfoLte) cellInfo).getCellIdentity());
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								} else if (Build.VERSION.SDK_INT >= 29
										&& cellInfo instanceof CellInfoNr
										&& builder.resultState == ResultState._5G) {
									nci = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getNci();
									tac = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getTac();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillNrIdentity(builder, (CellIdentityNr) cellInfo.getCellIdentity(), cellInfoHolder);
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								} else if (cellInfo instanceof CellInfoCdma
										&& builder.resultState == ResultState.CDMA) {
									nci = (long) ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
									tac = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillCdmaIdentity(builder, ((CellInfoCdma) cellInfo).getCellIdentity());
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								} else if (Build.VERSION.SDK_INT >= 29
										&& cellInfo instanceof CellInfoTdscdma
										&& builder.resultState == ResultState.TD_SCDMA) {
									nci = (long) ((CellInfoTdscdma) cellInfo).getCellIdentity().getCid();
									tac = ((CellInfoTdscdma) cellInfo).getCellIdentity().getLac();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillTdscdmaIdentity(builder, ((CellInfoTdscdma) cellInfo).getCellIdentity());
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								} else if (cellInfo instanceof CellInfoGsm
										&& builder.resultState == ResultState._2G) {
									nci = (long) ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
									tac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillGsmIdentity(builder, ((CellInfoGsm) cellInfo).getCellIdentity());
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								} else if (cellInfo instanceof CellInfoWcdma
										&& builder.resultState == ResultState._3G) {
									nci = (long) ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
									tac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
									if (builder.dataBytes == nci
											&& builder.cellId == tac) {
										CellInfoCollector.fillWcdmaIdentity(builder, ((CellInfoWcdma) cellInfo).getCellIdentity());
										setIdentityConnectionStatus(builder, cellInfo);
										break;
									}
								}
							}// ~for
						} catch (Exception e) {
							AppLogger.log(LogLevel.WARNING.code, TAG, "Exception in setCellConnectionStatus.", e);
							// A failure marks the connection status ERROR and keeps the identity
							// already filled.
							builder.channel = RequestTagHolder.ERROR.getValue();
						}
					}
					return builder;
				}
			}
		}

		/*
		 * This list includes both serving cell and neighboring cells
		 */
		if (cellInfos != null && cellInfos.size() > 0) {
			// Single SIM: the first registered cell of a fitting type is taken, with its connection
			// status. Secondary serving LTE cells are skipped. On 5G the loop goes on after LTE, so
			// a registered NR cell overwrites the LTE identity.
			if (simCount < 2) {
				for (CellInfo cellInfo : cellInfos) {
					if (cellInfo instanceof CellInfoLte
							&& cellInfo.isRegistered()) {
						if ((geotech != ResultState._4G
								&& geotech != ResultState._5G
								&& geotech != ResultState.UNKNOWN)
								|| (Build.VERSION.SDK_INT >= 28
								&& cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING)) {
							continue;
						}
						CellInfoCollector.fillLteIdentity(builder, ((CellInfoLte) cellInfo).getCellIdentity());
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						// keep looking for the NR cell on 5G
						if (geotech != ResultState._5G) {
							break;
						}
					} else if (cellInfo instanceof CellInfoWcdma
							&& cellInfo.isRegistered()) {
						if (geotech != ResultState._3G
								&& geotech != ResultState.UNKNOWN) {
							continue;
						}
						CellInfoCollector.fillWcdmaIdentity(builder, ((CellInfoWcdma) cellInfo).getCellIdentity());
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						break;
					} else if (cellInfo instanceof CellInfoGsm
							&& cellInfo.isRegistered()) {
						if (geotech != ResultState._2G
								&& geotech != ResultState.UNKNOWN) {
							continue;
						}
						CellInfoCollector.fillGsmIdentity(builder, ((CellInfoGsm) cellInfo).getCellIdentity());
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						break;
					} else if (cellInfo instanceof CellInfoCdma
							&& cellInfo.isRegistered()) {
						if (geotech != ResultState.CDMA
								&& geotech != ResultState.UNKNOWN) {
							continue;
						}
						CellInfoCollector.fillCdmaIdentity(builder, ((CellInfoCdma) cellInfo).getCellIdentity());
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						break;
					} else if (Build.VERSION.SDK_INT > 28
							&& cellInfo instanceof CellInfoTdscdma
							&& cellInfo.isRegistered()) {
						if (geotech != ResultState.TD_SCDMA
								&& geotech != ResultState.UNKNOWN) {
							continue;
						}
						CellInfoCollector.fillTdscdmaIdentity(builder, ((CellInfoTdscdma) cellInfo).getCellIdentity());
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						break;
					} else if (Build.VERSION.SDK_INT > 28 && cellInfo instanceof CellInfoNr
							&& cellInfo.isRegistered()
							&& (geotech == ResultState._5G
							|| geotech == ResultState.UNKNOWN)
							&& cellInfo.getCellConnectionStatus() != CellInfo.CONNECTION_SECONDARY_SERVING) {
						// An NR cell with an unavailable NCI on top of an LTE fill is skipped, so
						// the LTE identity stays.
						if (isFakeNr5gSa(builder, (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity())) {
							continue;
						}

						CellInfoCollector.fillNrIdentity(builder, (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity(), cellInfoHolder);
						CellInfoCollector.setIdentityConnectionStatus(builder, cellInfo);
						break;
					}
				}
			} else {
				// Multi SIM: every registered cell whose type fits the technology is collected
				// into its own CellIdentityRecord. Unlike the single SIM path, an UNKNOWN technology
				// collects nothing here.
				List<CellIdentityRecord> cells = new ArrayList<>();
				CellIdentityRecord temp;
				for (CellInfo cellInfo : cellInfos) {
					if (cellInfo instanceof CellInfoLte
							&& cellInfo.isRegistered()
							&& (geotech == ResultState._4G
							|| geotech == ResultState._5G)) {
						if (Build.VERSION.SDK_INT >= 28
								&& cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING) {
							continue;
						}
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillLteIdentity(temp, ((CellInfoLte) cellInfo).getCellIdentity());
						cells.add(temp);
						continue;
					}
					if (cellInfo instanceof CellInfoWcdma
							&& cellInfo.isRegistered()
							&& geotech == ResultState._3G) {
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillWcdmaIdentity(temp, ((CellInfoWcdma) cellInfo).getCellIdentity());
						cells.add(temp);
						continue;
					}
					if (cellInfo instanceof CellInfoGsm
							&& cellInfo.isRegistered()
							&& geotech == ResultState._2G) {
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillGsmIdentity(temp, ((CellInfoGsm) cellInfo).getCellIdentity());
						cells.add(temp);
						continue;
					}
					if (cellInfo instanceof CellInfoCdma
							&& cellInfo.isRegistered()
							&& geotech == ResultState.CDMA) {
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillCdmaIdentity(temp, ((CellInfoCdma) cellInfo).getCellIdentity());
						cells.add(temp);
						continue;
					}
					if (Build.VERSION.SDK_INT > 28 && cellInfo instanceof CellInfoTdscdma
							&& cellInfo.isRegistered()
							&& geotech == ResultState.TD_SCDMA) {
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillTdscdmaIdentity(temp, ((CellInfoTdscdma) cellInfo).getCellIdentity());
						cells.add(temp);
						continue;
					}
					if (Build.VERSION.SDK_INT > 28 && cellInfo instanceof CellInfoNr
							&& cellInfo.isRegistered()
							&& geotech == ResultState._5G
							&& cellInfo.getCellConnectionStatus() != CellInfo.CONNECTION_SECONDARY_SERVING) {
						// The fake-SA test looks at the last record collected so far, or at the
						// bare builder when none has been collected.
						if (isFakeNr5gSa(cells.isEmpty() ? builder : cells.get(cells.size() - 1), (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity())) {
							continue;
						}
						temp = new CellIdentityRecord(builder.mccMnc, builder.operatorName, builder.telephonyManagerInfo);
						CellInfoCollector.setIdentityConnectionStatus(temp, cellInfo);
						CellInfoCollector.fillNrIdentity(temp, (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity(), cellInfoHolder);
						cells.add(temp);
					}
				}

				// Get SIM slot
				if (!cells.isEmpty()) {
					// One record, or SIM 0, takes the first; SIM 1 of exactly two takes the
					// second; any other case takes the first record whose mcc and mnc equal its
					// mccMnc and operatorName, copied from builder, and keeps the bare builder
					// when none does. For example simCount 2, simId 1 and two LTE records choose
					// cells.get(1).
					if (cells.size() == 1) {
						builder = cells.get(0);
					} else if (simId == 0) {
						builder = cells.get(0);
					} else if (simCount != 2 || simId != 1) {
						// Choose the cell that matches the operator codes
						for (CellIdentityRecord c : cells) {
							if (c.mccMnc.equals(c.mcc) && c.operatorName.equals(c.mnc)) {
								builder = c;
								break;
							}
						}
					} else {
						builder = cells.get(1);
					}
				}
			}

			// Both IDs still at -32768 means no cell was found, and no legacy fallback is tried.
			if (builder.cellId == -32768
					&& builder.dataBytes == -32768) {
				return builder;
			}
		}

		// A cell ID of 0 with a valid area is completed from GsmCellLocation, but only when its
		// LAC equals the area; a different LAC or a failure marks the cell ID -32768, and other
		// location types leave it 0.
		if (builder.cellId >= 0 && builder.dataBytes == 0) {
			try {
				CellLocation cl = tm.getCellLocation();
				if (cl instanceof GsmCellLocation) {
					if (((GsmCellLocation) cl).getLac() == builder.cellId) {
						builder.setDataBytes(((GsmCellLocation) cl).getCid());
					} else {
						builder.setDataBytes(-32768);
					}
				}
			} catch (Exception e) {
				AppLogger.log(LogLevel.WARNING.code, TAG,
						"TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
				builder.setDataBytes(-32768);
			}

			return builder;
		}

		// Multi-SIM records end here without the legacy CellLocation fallback.
		if (simCount > 1) {
			return builder;
		}

		// Legacy fallback below API 21 or on 2G when there is no cell list or an ID is still
		// -32768. A negative MNC resets both codes to -32768 first; a GSM location then fills area
		// and cell ID and marks the family UNKNOWN, while a CDMA location fills network and base
		// station IDs and marks CDMA.
		if ((Build.VERSION.SDK_INT < 21 || geotech == ResultState._2G)
				&& (cellInfos == null || builder.cellId == -32768 || builder.dataBytes == -32768)) {
			try {
				if (Integer.parseInt(builder.mnc) < 0) {
					builder.setMcc("-32768");
					builder.setMnc("-32768");
				}
				CellLocation cl = tm.getCellLocation();
				if (cl instanceof GsmCellLocation) {
					builder.setCellId(((GsmCellLocation) cl).getLac());
					builder.setDataBytes(((GsmCellLocation) cl).getCid());
					if (geotech == ResultState._4G) {
						builder.setPhysicalCellId(-32768);
					} else if (geotech == ResultState._3G) {
						builder.setRssi(((GsmCellLocation) cl).getPsc());
					}
					builder.resultState = ResultState.UNKNOWN;
				} else if (cl instanceof CdmaCellLocation) {
					builder.setCellId(((CdmaCellLocation) cl).getNetworkId());
					builder.setDataBytes(((CdmaCellLocation) cl).getBaseStationId());
					builder.resultState = ResultState.CDMA;
				}
			} catch (Exception e) {
				AppLogger.log(LogLevel.INFO.code, TAG,
						"TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
			}

			// An MCC argument of -16384 with a valid MNC is the pattern getNetworkMccMnc produces
			// for CDMA, so the family is forced to CDMA.
			if (Integer.parseInt(mcc) == -16384
					&& Integer.parseInt(mnc) >= 0
					&& builder.resultState != ResultState.CDMA) {
				builder.resultState = ResultState.CDMA;
			}
		}
		return builder;
	}

	/**
	 * The BSSID is read only on connected Wi-Fi with Wi-Fi info enabled and permission, otherwise
	 * -16384. A null BSSID or the placeholder 02:00:00:00:00:00 gives -32768.
	 */
	public static String getWifiBssid(Context context, WifiInfo wifiInfo) {
		if (isOnWifiWithLocation(context, false) && CommonUtils.wifiInfoEnabled && hasWifiInfoPermission(context)) {
			String bssid = wifiInfo.getBSSID();
			if (bssid != null && !"02:00:00:00:00:00".equalsIgnoreCase(bssid)) {
				return bssid;
			}
			return "-32768";
		}

		return "-16384";
	}

	/**
	 * Above API 30, with phone state permission or carrier privileges, reports whether a data
	 * connection is allowed; a null context or a lower level gives NOT_PERFORMED and an exception
	 * ERROR.
	 */
	@SuppressLint("MissingPermission")
	public static int getMobileDataAllowed(Context context, TelephonyManager manager) {
		if (context == null) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Null Context passed to getMobileDataAllowed", null);
			return DataAllowedState.NOT_PERFORMED.getValue();
		}
		if (Build.VERSION.SDK_INT > 30
				&& (CommonUtils.hasPhoneStatePermission(context) || CommonUtils.carrierPrivileged)) {
			try {
				return manager.isDataConnectionAllowed() ? DataAllowedState.ALLOWED.getValue()
						: DataAllowedState.NOT_ALLOWED.getValue();
			} catch (Exception e) {
				AppLogger.logException(TAG, e, "getMobileDataAllowed");
				return DataAllowedState.ERROR.getValue();
			}
		}
		return DataAllowedState.NOT_PERFORMED.getValue();
	}

	/**
	 * This method attempts to query the system for the network Operator Name.
	 * 
	 * @param context
	 *            the context.
	 * @param tm
	 *            the TelephonyManager use for get operator
	 * @param simSettings
	 *            the Sim setting indicating with SIM should be used
	 * @return the network Operator Name.
	 */
	public static String getOperatorName(Context context, TelephonyManager tm, SimSettings simSettings) {
		int subscriptionId;
		// The subscription comes from simSettings, or from API 24 the default data subscription.
		// On older multi-SIM phones whose data and voice slots match, the network operator name is
		// returned at once; otherwise -1 selects the system property path.
		if (simSettings.useSubscription) {
			subscriptionId = simSettings.subscriptionId;
		} else if (Build.VERSION.SDK_INT > 23) {
			subscriptionId = SdkPrefs.getFrameworkInstance(context).defaultDataSubId;
		} else {
			if (SdkPrefs.getFrameworkInstance(context).phoneCount > 1) {
				SimManager slotState = SdkPrefs.getFrameworkInstance(context);
				if (slotState.defaultDataSlot == slotState.defaultVoiceSlot) {
					return getNetworkOperatorName(tm);
				}
			}
			subscriptionId = -1;
		}

		String result = "-32768";
		if (subscriptionId == -1) {
			boolean simStateUnknown = PhoneProperties.isSimStateUnavailable();
			int simId = simSettings.slotIndex;
			String name;
			if (simId < 0) {
				name = "-32768";
			} else {
				name = "-32768";
				String first;
				String[] names = null;
				Exception error = null;
				try {
					// With an unavailable SIM state the first property may hold both names split
					// by a comma; for example "OpA,OpB" gives OpA for slot 0 and OpB for any other
					// non-negative slot.
					first = PhoneProperties.getSystemProperty("gsm.operator.alpha");
					if (simStateUnknown && first.contains(",")) {
						names = first.split(",");
						if (names.length == 2) {
							first = names[0];
						}
					}
				} catch (Exception e) {
					first = "-32768";
					error = e;
				}
				if (error == null) {
					try {
						// With a known SIM state the second name comes from gsm.operator.alpha2;
						// with an unknown state and no comma it comes from gsm.operator.alpha.2.
						if (!simStateUnknown) {
							name = PhoneProperties.getSystemProperty("gsm.operator.alpha" + String.valueOf(2));
						} else if (names == null) {
							name = PhoneProperties.getSystemProperty("gsm.operator.alpha.2");
						} else if (names.length == 2) {
							name = names[1];
						} else {// Unknown format
							name = "-32768";
							first = "-32768";
						}
					} catch (Exception e) {
						name = "-32768";
						error = e;
					}
				}
				if (error == null) {
					try {
						if (first.equals("")) {
							first = "-32768";
						}
						if (name.equals("")) {
							name = "-32768";
						}
					} catch (Exception e) {
						error = e;
					}
				}
				if (error != null) {
					AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #3", error);
				}
				// Slot 0 takes the first name; every other non-negative slot keeps the second.
				if (simId == 0) {
					name = first;
				}
			}

			if (!name.equals("")) {
				result = name;
			}
			return result;
		}

		// With a subscription the name comes from the reflective per-subscription call; null or
		// empty gives -32768.
		String operatorName = SimSettings.callTelephonyMethod(tm, "getNetworkOperatorName", subscriptionId);
		if (operatorName != null && !operatorName.equals("")) {
			result = operatorName;
		}
		return result;
	}

	/**
	 * Above API 30, with phone state permission or carrier privileges, lists the value of each
	 * DataDisabledReason for which data is disabled as a bracketed comma list; for example reasons
	 * with values 1 and 3 give "[1,3]". Every other case, including failures, gives "[]".
	 */
	@SuppressLint("MissingPermission")
	public static String getMobileDataDisabledReasons(Context context, TelephonyManager manager) {
		if (context == null) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Null Context passed to getMobileDataEnabledReasons", null);
			return "[]";
		}
		if (Build.VERSION.SDK_INT > 30
				&& (CommonUtils.hasPhoneStatePermission(context) || CommonUtils.carrierPrivileged)) {
			try {
				StringBuilder builder = new StringBuilder("[");
				String separator = "";
				for (DataDisabledReason reason : DataDisabledReason.values()) {
					if (!manager.isDataEnabledForReason(reason.getReason())) {
						builder.append(separator);
						builder.append(reason.getValue());
						separator = ",";
					}
				}
				return builder.append("]").toString();
			} catch (Exception e) {
				AppLogger.logException(TAG, e, "getMobileDataDisabledReasons");
				return "[]";
			}
		}
		return "[]";
	}

	/**
	 * From API 30 and when enabled, encodes each information element of a scan result as Base64.
	 * informationElementLimit caps the element count when positive and below the total, and
	 * informationElementBytesLimit caps each element's bytes, values below 1 meaning no cap. For
	 * example a limit of 5 over 8 elements encodes the first 5; an element that fails is logged
	 * and skipped.
	 */
	public static String getWifiInformationElements(ScanResult result) {
		if (Build.VERSION.SDK_INT >= 30 && RuntimeState.getHelper().informationElementsEnabled) {
			ArrayList<WifiScanRecord.Element> elements = new ArrayList<>();
			int size = result.getInformationElements().size();
			int limit = RuntimeState.getHelper().informationElementLimit;
			if (limit > 0 && limit < size) {
				size = limit;
			}
			int byteLimit = RuntimeState.getHelper().informationElementBytesLimit;
			if (byteLimit < 1) {
				byteLimit = Integer.MAX_VALUE;
			}
			for (int i = 0; i < size; i++) {
				ScanResult.InformationElement element = result.getInformationElements().get(i);
				try {
					byte[] bytes = new byte[Math.min(byteLimit, element.getBytes().remaining())];
					element.getBytes().get(bytes);
					elements.add(new WifiScanRecord.Element(element.getId(), element.getIdExt(),
							Base64.encodeToString(bytes, Base64.DEFAULT).trim()));
				} catch (Exception e) {
					AppLogger.log(LogLevel.WARNING.code, TAG,
							"Exception decoding information element bytes " + e.getMessage(), e);
				}
			}
			return CommonUtils.elementsToJson(elements);
		}
		return "[]";
	}

	/**
	 * Find the last NR cell of the registered PLMN
	 */
	@SuppressLint("NewApi")
	public static CellInfoNr findNrCellInfo(List<CellInfo> cellInfos) {
		// Compares against RuntimeState.sessionId, the registered PLMN as "MCC|MNC", for example
		// "310|260". The registration flag is not checked, and the last match wins.
		CellInfoNr result = null;
		if (cellInfos != null && !cellInfos.isEmpty()) {
			for (CellInfo info : cellInfos) {
				if (info instanceof CellInfoNr) {
					CellInfoNr nr = (CellInfoNr) info;
					CellIdentityNr cin = (CellIdentityNr) nr.getCellIdentity();
					if ((cin.getMccString() + "|" + cin.getMncString()).equals(RuntimeState.sessionId)) {
						result = nr;
					}
				}
			}
		}
		return result;
	}

	/**
	 * get operator name of current network
	 * 
	 * @param tm
	 * @return
	 */
	public static String getNetworkOperatorName(TelephonyManager tm) {
		// A null manager or an empty network operator name gives -32768.
		if (tm == null) {
			return "-32768";
		}

		String result = tm.getNetworkOperatorName();
		if (result.equals("")) {
			return "-32768";
		}
		return result;
	}

	/**
	 * True only when the active network is connected Wi-Fi, or connected Ethernet when
	 * backgroundFramework is set; no location check is made. Errors are logged and give false.
	 */
	@SuppressLint("MissingPermission")
	public static boolean isOnWifiWithLocation(Context context, boolean backgroundFramework) {
		boolean onWifi = false;
		if (context == null) {
			return false;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null
					&& (ni.getType() == ConnectivityManager.TYPE_WIFI
						|| (backgroundFramework && ni.getType() == ConnectivityManager.TYPE_ETHERNET))
					&& ni.isConnected()) {
				onWifi = true;
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG,
					"Error recognize if on WIFI connection: " + e.getMessage(), e);
		}

		return onWifi;
	}

	/**
	 * Returns the SIM's group identifier level 1. isSimStateOk false gives -16384; a null manager
	 * or a null value gives -32768; a SIM that is not ready keeps and returns -16384.
	 */
	@SuppressLint("MissingPermission")
	public static String getGroupIdLevel1(TelephonyManager tm, boolean isSimStateOk) {
		String result = "-16384";
		if (isSimStateOk) {
			if (tm == null) {
				return "-32768";
			}

			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				result = tm.getGroupIdLevel1();
			}
			return result != null ? result : "-32768";
		}
		return "-16384";
	}

	/**
	 * Build the records of the reported cells, at most 10
	 */
	public static List<CellRecord> getNeighbourCells(Context context, long cellIdentity, int areaCode,
			DataNetworkType dataNetworkType, TelephonyManager manager, List<CellInfo> cellInfos) {
		// Null or empty cellInfos gives null, not an empty list. With registeredOnly set,
		// unregistered cells are skipped, each cell must pass isInvalidCell before a record is
		// made, and the list is returned as soon as the tenth record is added.
		if (cellInfos != null && !cellInfos.isEmpty()) {
			ArrayList<CellRecord> records = new ArrayList<>();
			boolean cdmaFamily = isCdmaFamily(dataNetworkType);
			for (CellInfo info : cellInfos) {
				if (RuntimeState.getHelper().registeredOnly && !info.isRegistered()) {
					continue;
				}
				if (info instanceof CellInfoLte) {
					int sdk = Build.VERSION.SDK_INT;
					String mccString;
					String mncString;
					CellInfoLte lte = (CellInfoLte) info;
					if (sdk > 27) {
						mccString = lte.getCellIdentity().getMccString();
						mncString = lte.getCellIdentity().getMncString();
					} else {
						mccString = String.valueOf(lte.getCellIdentity().getMcc());
						mncString = String.valueOf(lte.getCellIdentity().getMnc());
					}
					long ci = lte.getCellIdentity().getCi();
					int tac = lte.getCellIdentity().getTac();
					if (isInvalidCell(cdmaFamily, mccString, mncString, ci, tac)) {
						continue;
					}
					CellRecord record = new CellRecord(ResultState._4G, ci, tac, mccString, mncString,
							info.isRegistered() ? 1 : 0);
					// Integer.MAX_VALUE marks an unavailable PCI or bandwidth, stored as -32768.
					int pci = lte.getCellIdentity().getPci();
					if (pci == Integer.MAX_VALUE) {
						pci = -32768;
					}
					record.pci = pci;
					if (sdk > 27) {
						int bandwidth = lte.getCellIdentity().getBandwidth();
						if (bandwidth == Integer.MAX_VALUE) {
							bandwidth = -32768;
						}
						record.bandwidth = bandwidth;
					}
					setRecordConnectionStatus(record, info);
					if (sdk > 23) {
						record.setArfcn(lte.getCellIdentity().getEarfcn());
					}
					if (sdk > 29) {
						record.bands = CommonUtils.bandsToString(lte.getCellIdentity().getBands());
						record.setAdditionalPlmns(lte.getCellIdentity().getAdditionalPlmns());
						ClosedSubscriberGroupInfo csgInfo = lte.getCellIdentity().getClosedSubscriberGroupInfo();
						if (csgInfo != null) {
							record.setCsgIdentity(csgInfo.getCsgIdentity());
							record.setCsgIndicator(csgInfo.getCsgIndicator());
							record.setHomeNodebName(csgInfo.getHomeNodebName());
						}
					}
					// RSSI starts as the dBm value and from API 29 is overwritten with getRssi.
					// CQI, RSRP, RSRQ and RSSNR exist from API 26, each set to -32768 when out of
					// range; RSSNR keeps -200 to 300.
					CellSignalStrengthLte css = lte.getCellSignalStrength();
					record.setRssi(css.getDbm());
					record.setAsuLevel(css.getAsuLevel());
					record.setLevel(css.getLevel());
					record.setTimingAdvance(css.getTimingAdvance());
					if (sdk > 25) {
						int cqi = css.getCqi();
						if (!SignalConfig.isValidLevel(cqi)) {
							cqi = -32768;
						}
						record.cqi = cqi;
						int rsrp = css.getRsrp();
						if (!SignalConfig.isRsrpInRange(rsrp)) {
							rsrp = -32768;
						}
						record.rsrp = rsrp;
						int rsrq = css.getRsrq();
						if (!SignalConfig.isSnrInRange(rsrq)) {
							rsrq = -32768;
						}
						record.rsrq = rsrq;
						int rssnr = css.getRssnr();
						if (!Build.HARDWARE.toLowerCase().contains("exynos")) {
							if (!(rssnr >= -200 && rssnr <= 300)) {
								rssnr = -32768;
							}
							record.rssnr = rssnr;
						} else {
							record.rssnr = -32768;
						}
					}
					if (sdk > 28) {
						record.setRssi(css.getRssi());
					}
					if (sdk > 30) {
						record.cqiTableIndex = CommonUtils.toCqiIndexValue(css.getCqiTableIndex());
					}
					records.add(record);
				} else {
					int sdk = Build.VERSION.SDK_INT;
					if (info instanceof CellInfoWcdma) {
						CellInfoWcdma wcdma = (CellInfoWcdma) info;
						String mccString;
						String mncString;
						if (sdk > 27) {
							mccString = wcdma.getCellIdentity().getMccString();
							mncString = wcdma.getCellIdentity().getMncString();
						} else {
							mccString = String.valueOf(wcdma.getCellIdentity().getMcc());
							mncString = String.valueOf(wcdma.getCellIdentity().getMnc());
						}
						long cid = wcdma.getCellIdentity().getCid();
						int lac = wcdma.getCellIdentity().getLac();
						if (isInvalidCell(cdmaFamily, mccString, mncString, cid, lac)) {
							continue;
						}
						CellRecord record = new CellRecord(ResultState._3G, cid, lac, mccString, mncString,
								info.isRegistered() ? 1 : 0);
						// PSC is kept only in 0..511 and Ec/No only in -24..1; RSSI, Ec/No and
						// RSCP use the helpers that parse the strength's string.
						int psc = wcdma.getCellIdentity().getPsc();
						if (!(psc >= 0 && psc <= 511)) {
							psc = -32768;
						}
						record.psc = psc;
						if (sdk > 23) {
							record.setArfcn(wcdma.getCellIdentity().getUarfcn());
						}
						setRecordConnectionStatus(record, info);
						if (sdk > 29) {
							record.setAdditionalPlmns(wcdma.getCellIdentity().getAdditionalPlmns());
							ClosedSubscriberGroupInfo csgInfo = wcdma.getCellIdentity().getClosedSubscriberGroupInfo();
							if (csgInfo != null) {
								record.setCsgIdentity(csgInfo.getCsgIdentity());
								record.setCsgIndicator(csgInfo.getCsgIndicator());
								record.setHomeNodebName(csgInfo.getHomeNodebName());
							}
						}
						CellSignalStrengthWcdma css = wcdma.getCellSignalStrength();
						record.setRssi(getWcdmaRssi(css));
						int ecNo = getWcdmaEcNo(css);
						record.ecNo = (ecNo >= -24 && ecNo <= 1) ? ecNo : -32768;
						record.setRscp(getWcdmaRscp(css));
						record.setAsuLevel(css.getAsuLevel());
						record.setLevel(css.getLevel());
						records.add(record);
					} else if (info instanceof CellInfoGsm) {
						CellInfoGsm gsm = (CellInfoGsm) info;
						String mccString;
						String mncString;
						if (sdk > 27) {
							mccString = gsm.getCellIdentity().getMccString();
							mncString = gsm.getCellIdentity().getMncString();
						} else {
							mccString = String.valueOf(gsm.getCellIdentity().getMcc());
							mncString = String.valueOf(gsm.getCellIdentity().getMnc());
						}
						long cid = gsm.getCellIdentity().getCid();
						int lac = gsm.getCellIdentity().getLac();
						if (isInvalidCell(cdmaFamily, mccString, mncString, cid, lac)) {
							continue;
						}
						CellRecord record = new CellRecord(ResultState._2G, cid, lac, mccString, mncString,
								info.isRegistered() ? 1 : 0);
						if (sdk > 23) {
							record.setArfcn(gsm.getCellIdentity().getArfcn());
							// BSIC is kept only in 0..63; from API 29 the bit error rate must pass
							// isValidBer, and timing advance exists from API 26.
							int bsic = gsm.getCellIdentity().getBsic();
							if (!(bsic >= 0 && bsic <= 63)) {
								bsic = -32768;
							}
							record.bsic = bsic;
						}
						setRecordConnectionStatus(record, info);
						if (sdk > 29) {
							record.setAdditionalPlmns(gsm.getCellIdentity().getAdditionalPlmns());
						}
						CellSignalStrengthGsm css = gsm.getCellSignalStrength();
						record.setRssi(css.getDbm());
						record.setAsuLevel(css.getAsuLevel());
						record.setLevel(css.getLevel());
						if (sdk > 28) {
							int bitErrorRate = css.getBitErrorRate();
							if (!isValidBer(bitErrorRate)) {
								bitErrorRate = -32768;
							}
							record.bitErrorRate = bitErrorRate;
						}
						if (sdk > 25) {
							record.setTimingAdvance(css.getTimingAdvance());
						}
						records.add(record);
					} else if (info instanceof CellInfoCdma) {
						CellInfoCdma cdma = (CellInfoCdma) info;
						// CDMA records use -16384 as MCC and the system ID as MNC, as
						// fillCdmaIdentity does, and drop cells whose base station, network and
						// system IDs are all 0. A null manager drops every CDMA cell.
						String systemId = String.valueOf(cdma.getCellIdentity().getSystemId());
						long basestationId = cdma.getCellIdentity().getBasestationId();
						int networkId = cdma.getCellIdentity().getNetworkId();
						if (manager == null || isInvalidCell(cdmaFamily, "-16384", systemId, basestationId, networkId)
								|| basestationId == 0L && networkId == 0 && cdma.getCellIdentity().getSystemId() == 0) {
							continue;
						}
						CellRecord record = new CellRecord(ResultState.CDMA, basestationId, networkId, "-16384", systemId,
								info.isRegistered() ? 1 : 0);
						CellSignalStrengthCdma css = cdma.getCellSignalStrength();
						record.setRssi(css.getDbm());
						record.setAsuLevel(css.getAsuLevel());
						record.setLevel(css.getLevel());
						// The current network type, read once per CDMA cell, decides between EVDO
						// and CDMA readings; an EVDO SNR outside 0..8 is not set, leaving the
						// record's own value.
						DataNetworkType current = DataNetworkType.fromCode(getNetworkTypeId(context, manager));
						boolean evdo = current == DataNetworkType.EVDO0
								|| current == DataNetworkType.EVDOA
								|| current == DataNetworkType.EVDOB;
						if (evdo) {
							int evdoSnr = css.getEvdoSnr();
							if (evdoSnr >= 0 && evdoSnr <= 8) {
								record.evdoSnr = evdoSnr;
							}
						}
						int ecio = evdo ? css.getEvdoEcio() : css.getCdmaEcio();
						if (ecio == Integer.MAX_VALUE) {
							ecio = -32768;
						}
						record.ecio = ecio;
						setRecordConnectionStatus(record, info);
						records.add(record);
					} else if (sdk > 28 && info instanceof CellInfoTdscdma) {
						CellInfoTdscdma tdscdma = (CellInfoTdscdma) info;
						String mccString = tdscdma.getCellIdentity().getMccString();
						String mncString = tdscdma.getCellIdentity().getMncString();
						long cid = tdscdma.getCellIdentity().getCid();
						int lac = tdscdma.getCellIdentity().getLac();
						if (isInvalidCell(cdmaFamily, mccString, mncString, cid, lac)) {
							continue;
						}
						CellRecord record = new CellRecord(ResultState.TD_SCDMA, cid, lac, mccString, mncString,
								info.isRegistered() ? 1 : 0);
						// CPID is kept only in 0..127; RSSI comes by reflection and an RSCP of
						// Integer.MAX_VALUE becomes -32768.
						int cpid = tdscdma.getCellIdentity().getCpid();
						if (!(cpid >= 0 && cpid <= 127)) {
							cpid = -32768;
						}
						record.cpid = cpid;
						record.setArfcn(tdscdma.getCellIdentity().getUarfcn());
						setRecordConnectionStatus(record, info);
						if (sdk > 29) {
							record.setAdditionalPlmns(tdscdma.getCellIdentity().getAdditionalPlmns());
							ClosedSubscriberGroupInfo csgInfo = tdscdma.getCellIdentity().getClosedSubscriberGroupInfo();
							if (csgInfo != null) {
								record.setCsgIdentity(csgInfo.getCsgIdentity());
								record.setCsgIndicator(csgInfo.getCsgIndicator());
								record.setHomeNodebName(csgInfo.getHomeNodebName());
							}
						}
						CellSignalStrengthTdscdma css = tdscdma.getCellSignalStrength();
						record.setRssi(getSignalValueByReflection(null, css, "getRssi"));
						record.setAsuLevel(css.getAsuLevel());
						record.setLevel(css.getLevel());
						int rscp;
						if (css.getRscp() == Integer.MAX_VALUE) {
							rscp = -32768;
						} else {
							rscp = css.getRscp();
						}
						record.setRscp(rscp);
						records.add(record);
					} else if (sdk > 28 && info instanceof CellInfoNr) {
						CellInfoNr nr = (CellInfoNr) info;
						CellIdentityNr cin = (CellIdentityNr) nr.getCellIdentity();
						String mccString = cin.getMccString();
						String mncString = cin.getMncString();
						long nci = cin.getNci();
						int tac = cin.getTac();
						if (isInvalidCell(cdmaFamily, mccString, mncString, nci, tac)) {
							continue;
						}
						CellRecord record = new CellRecord(ResultState._5G, nci, tac, mccString, mncString,
								info.isRegistered() ? 1 : 0);
						int pci = cin.getPci();
						if (pci == Integer.MAX_VALUE) {
							pci = -32768;
						}
						record.pci = pci;
						record.setArfcn(cin.getNrarfcn());
						setRecordConnectionStatus(record, info);
						if (sdk > 29) {
							record.bands = CommonUtils.bandsToString(cin.getBands());
							record.setAdditionalPlmns(cin.getAdditionalPlmns());
						}
						CellSignalStrengthNr css = (CellSignalStrengthNr) nr.getCellSignalStrength();
						record.setRssi(css.getDbm());
						record.setAsuLevel(css.getAsuLevel());
						record.setLevel(css.getLevel());
						// CSI and SS RSRP go through isRsrpInRange and CSI RSRQ through
						// isSnrInRange; CSI SINR keeps -23..23, SS RSRQ -43..20 and SS SINR
						// -23..40, and anything outside becomes -32768.
						int csiRsrp = css.getCsiRsrp();
						if (!SignalConfig.isRsrpInRange(csiRsrp)) {
							csiRsrp = -32768;
						}
						record.csiRsrp = csiRsrp;
						int csiRsrq = css.getCsiRsrq();
						if (!SignalConfig.isSnrInRange(csiRsrq)) {
							csiRsrq = -32768;
						}
						record.csiRsrq = csiRsrq;
						int csiSinr = css.getCsiSinr();
						if (!(csiSinr >= -23 && csiSinr <= 23)) {
							csiSinr = -32768;
						}
						record.csiSinr = csiSinr;
						int ssRsrp = css.getSsRsrp();
						if (!SignalConfig.isRsrpInRange(ssRsrp)) {
							ssRsrp = -32768;
						}
						record.ssRsrp = ssRsrp;
						int ssRsrq = css.getSsRsrq();
						if (!(ssRsrq >= -43 && ssRsrq <= 20)) {
							ssRsrq = -32768;
						}
						record.ssRsrq = ssRsrq;
						int ssSinr = css.getSsSinr();
						if (!(ssSinr >= -23 && ssSinr <= 40)) {
							ssSinr = -32768;
						}
						record.ssSinr = ssSinr;
						if (sdk > 30) {
							record.csiCqiTableIndex = CommonUtils.toCqiIndexValue(css.getCsiCqiTableIndex());
							// Whitespace is stripped from the report's string form, so "[1, 2]" is
							// stored as "[1,2]".
							record.csiCqiReport = css.getCsiCqiReport().toString().replaceAll("\\s+", "");
						}
						records.add(record);
					}
				}
				if (records.size() == 10) {
					return records;
				}
			}
			return records;
		}
		return null;
	}

	/**
	 * Fills signal for a multi-SIM device after checking that the live network type still equals
	 * lastSeenType. From API 24 the type comes from getNetworkTypeId; below it from the active
	 * mobile network's subtype, or the per-SIM type when there is none. A mismatch logs and leaves
	 * signalLevel at -32768 unless lastSeenType is FIVEG_LTE or FIVEG_UNKNOWN; for example LTE
	 * last seen with HSPA live returns early.
	 */
	@SuppressLint("MissingPermission")
	public static void fillDualSimSignal(Context context, SignalConfig signal, TelephonyManager manager, List<CellInfo> cellInfos,
			DataNetworkType lastSeenType, CellInfoHolder cellInfoHolder, long cellIdentity, int areaCode, long signalKey) {
		signal.signalLevel = -32768;
		try {
			DataNetworkType current = DataNetworkType.UNKNOWN;
			if (Build.VERSION.SDK_INT >= 24) {
				current = DataNetworkType.fromCode(getNetworkTypeId(context, manager));
			} else {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo;
				if (cm != null) {
					activeNetworkInfo = cm.getActiveNetworkInfo();
				} else {
					activeNetworkInfo = null;
				}
				int subtype;
				if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					subtype = activeNetworkInfo.getSubtype();
				} else {
					subtype = 0;
				}
				current = DataNetworkType.fromCode(subtype == 0 ? getNetworkType(manager, SdkPrefs.getFrameworkLogger(context)) : subtype);
			}
			// The SignalStrength is looked up by signalKey before the type check and handed to
			// fillSignalFromCells together with the cell identity and area code to match.
			SignalStrength signalStrength = TelephonyProvider.getInstance().getSignalStrength(signalKey);
			if (current != lastSeenType && lastSeenType != DataNetworkType.FIVEG_LTE
					&& lastSeenType != DataNetworkType.FIVEG_UNKNOWN) {
				AppLogger.log(LogLevel.WARNING.code, TAG,
						"Technology mismatch in rssi for dual SIM tech=" + current + " lastSeenTech=" + lastSeenType, null);
				return;
			}
			fillSignalFromCells(signal, lastSeenType, cellInfos, cellInfoHolder, cellIdentity, areaCode, signalStrength);
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Error to retrieve RSSI: " + e.getMessage(), e);
		}
	}

	/**
	 * Same flow as fillDualSimSignal, with the live network type always taken from
	 * getNetworkTypeId.
	 */
	@SuppressLint("MissingPermission")
	public static void fillSingleSimSignal(Context context, SignalConfig signal, TelephonyManager manager, List<CellInfo> cellInfos,
			DataNetworkType lastSeenType, CellInfoHolder cellInfoHolder, long signalKey, long cellIdentity, int areaCode) {
		signal.signalLevel = -32768;
		try {
			DataNetworkType current = DataNetworkType.fromCode(getNetworkTypeId(context, manager));
			if (current != lastSeenType && lastSeenType != DataNetworkType.FIVEG_LTE
					&& lastSeenType != DataNetworkType.FIVEG_UNKNOWN) {
				AppLogger.log(LogLevel.WARNING.code, TAG,
						"Technology mismatch in rssi for single SIM tech=" + current + " lastSeenTech=" + lastSeenType, null);
				signal.signalLevel = -32768;
				return;
			}
			fillSignalFromCells(signal, lastSeenType, cellInfos, cellInfoHolder, cellIdentity, areaCode,
					TelephonyProvider.getInstance().getSignalStrength(signalKey));
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Error to retrieve Signal Strength: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the connection status in the neighbour record from API 28; lower levels leave the
	 * record's own value.
	 */
	public static void setRecordConnectionStatus(CellRecord record, CellInfo info) {
		if (Build.VERSION.SDK_INT >= 28) {
			record.connectionStatus = RequestTagHolder.fromConnectionStatus(info.getCellConnectionStatus()).getValue();
		}
	}

	/**
	 * The network type picks the CDMA getters, the EVDO getters with SNR, or the generic dBm and
	 * level. A dBm of 0 falls back to getDbm. Results go to signalLevel as dBm, neighborCount as
	 * Ec/Io (Integer.MAX_VALUE or -2147483647 become -32768), timingAdvance as SNR (0..8 or -16384
	 * kept), bitErrorRate as ASU and dataState as level.
	 */
	public static void fillCdmaSignal(SignalConfig signal, CellSignalStrengthCdma cdma, DataNetworkType dataNetworkType,
			boolean withInfo) {
		int dbm;
		int ecio;
		int level;
		int snr;
		if (dataNetworkType == DataNetworkType.CDMA) {
			dbm = cdma.getCdmaDbm();
			ecio = cdma.getCdmaEcio();
			level = cdma.getCdmaLevel();
			snr = -16384;
		} else if (dataNetworkType == DataNetworkType.EVDO0
				|| dataNetworkType == DataNetworkType.EVDOA
				|| dataNetworkType == DataNetworkType.EVDOB) {
			dbm = cdma.getEvdoDbm();
			ecio = cdma.getEvdoEcio();
			snr = cdma.getEvdoSnr();
			level = cdma.getEvdoLevel();
		} else {
			dbm = cdma.getDbm();
			level = cdma.getLevel();
			ecio = -16384;
			snr = -16384;
		}
		int signalDbm = dbm == 0 ? cdma.getDbm() : dbm;
		int asuLevel = cdma.getAsuLevel();
		int validEcio = ecio == Integer.MAX_VALUE || ecio == -2147483647 ? -32768 : ecio;
		int validSnr = snr != -16384 && !(snr >= 0 && snr <= 8) ? -32768 : snr;
		signal.signalLevel = signalDbm;
		signal.neighborCount = validEcio;
		signal.timingAdvance = validSnr;
		signal.bitErrorRate = asuLevel;
		signal.dataState = level;
		if (withInfo) {
			signal.cellInfo = cdma.toString();
		}
	}

	/**
	 * Writes dBm to signalLevel, level to dataState, ASU to bitErrorRate, the validated bit error
	 * rate to txPower and, from API 26, timing advance to cellBandRank; cellInfo gets the string
	 * only when withInfo is set.
	 */
	public static void fillGsmSignal(SignalConfig signal, CellSignalStrengthGsm gsm, boolean withInfo) {
		signal.signalLevel = gsm.getDbm();
		signal.dataState = gsm.getLevel();
		signal.bitErrorRate = gsm.getAsuLevel();
		signal.txPower = getGsmBitErrorRate(null, gsm);
		if (Build.VERSION.SDK_INT > 25) {
			signal.cellBandRank = gsm.getTimingAdvance();
		}
		if (withInfo) {
			signal.cellInfo = gsm.toString();
		}
	}

	/**
	 * Standalone NR also fills dBm, level, ASU, CSI RSRP, CSI RSRQ (kept only when isSnrInRange
	 * accepts it), CSI SINR, the string when withInfo is set, and above API 30 the CQI table index
	 * and report. The SS values are written in both modes: SS RSRP to sinrSample when
	 * isRsrpInRange accepts it, else -32768, and SS RSRQ and SS SINR through the SINR and RSSI
	 * threshold setters.
	 */
	@SuppressLint("NewApi")
	public static void fillNrSignal(SignalConfig signal, CellSignalStrengthNr nr, boolean withInfo, boolean standalone) {
		int ssRsrp = -32768;
		if (standalone) {
			signal.signalLevel = nr.getDbm();
			signal.dataState = nr.getLevel();
			signal.bitErrorRate = nr.getAsuLevel();
			signal.setRsrpThreshold(nr.getCsiRsrp());
			int csiRsrq = nr.getCsiRsrq();
			if (!SignalConfig.isSnrInRange(csiRsrq)) {
				csiRsrq = -32768;
			}
			signal.rsrqSample = csiRsrq;
			signal.setRsrqThreshold(nr.getCsiSinr());
			if (withInfo) {
				signal.cellInfo = nr.toString();
			}
			if (Build.VERSION.SDK_INT > 30) {
				signal.ecIoSample = CommonUtils.toCqiIndexValue(nr.getCsiCqiTableIndex());
				signal.cellList = CommonUtils.joinList(nr.getCsiCqiReport());
			}
		}
		int value = nr.getSsRsrp();
		if (SignalConfig.isRsrpInRange(value)) {
			ssRsrp = value;
		}
		signal.sinrSample = ssRsrp;
		signal.setSinrThreshold(nr.getSsRsrq());
		signal.setRssiThreshold(nr.getSsSinr());
	}

	/**
	 * RSSI comes through getSignalValueByReflection, which gives -32768 for this class below API
	 * 29; RSCP is set from API 29, with Integer.MAX_VALUE stored as -32768.
	 */
	public static void fillTdscdmaSignal(SignalConfig signal, CellSignalStrengthTdscdma tdscdma, boolean withInfo) {
		signal.signalLevel = getSignalValueByReflection(null, tdscdma, "getRssi");
		signal.dataState = tdscdma.getLevel();
		signal.bitErrorRate = tdscdma.getAsuLevel();
		if (Build.VERSION.SDK_INT >= 29) {
			int rscp;
			if (tdscdma.getRscp() == Integer.MAX_VALUE) {
				rscp = -32768;
			} else {
				rscp = tdscdma.getRscp();
			}
			signal.setRscpThreshold(rscp);
		}
		if (withInfo) {
			signal.cellInfo = tdscdma.toString();
		}
	}

	/**
	 * RSSI, Ec/No and RSCP go through the parsing helpers, so below API 29 RSSI is getDbm and RSCP
	 * -16384; level goes to dataState and ASU to bitErrorRate.
	 */
	public static void fillWcdmaSignal(SignalConfig signal, CellSignalStrengthWcdma wcdma, boolean withInfo) {
		signal.signalLevel = getWcdmaRssi(wcdma);
		signal.setSnrThreshold(getWcdmaEcNo(wcdma));
		signal.dataState = wcdma.getLevel();
		signal.bitErrorRate = wcdma.getAsuLevel();
		if (withInfo) {
			signal.cellInfo = wcdma.toString();
		}
		signal.setRscpThreshold(getWcdmaRscp(wcdma));
	}

	/**
	 * Accepts 0 to 7 and 99; for example 8 is rejected, so callers store -32768 instead.
	 */
	public static boolean isValidBer(int param) {
		return ((param >= 0 && param <= 7) || param == 99);
	}
}
