/*
 * Holds one set of cell and signal readings for a SIM slot as public fields. The constructor fixes
 * the timestamp, network type, operator codes and slot. The setters range-check each reading and
 * store -32768 for a value outside its range, while fields never set keep -16384.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.CsgState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.util.Set;

public final class ConnectionRecord {
    public int bandwidth = -16384;
    public int bitErrorRate = -16384;
    public int cellLac = -16384;
    public int cellRat = -16384;
    public int cellTac = -16384;
    public int channel = -16384;
    public int csgRestriction = CsgState.CSG_NOT_PERFORMED.getCode();
    public int dataState = -16384;
    public int dataUsage = -16384;
    public int level = -16384;
    public final int networkType;
    public int quality = -16384;
    public int roaming = -16384;
    public int sampleCount = -16384;
    public int signalDbm = -16384;
    public int timingAdvance = -16384;
    public int txBytes = -16384;
    public final long timestamp;
    public final ResultState telephony;
    public String carrierCode = "-16384";
    public final String mcc;
    public final String mnc;
    public final int simSlot;
    public int cellId = -16384;
    public String neighbourCells = "[]";
    public String packageNames = "[]";
    public int rsrpLevel = -16384;
    public int cqi = -16384;
    public int rscp = -16384;
    public int cellSinr = -16384;
    public int rssi = -16384;
    public int exportState = RequestTagHolder.NOT_PERFORMED.getValue();
    public int ecNo = -16384;
    public int snr = -16384;
    public int scramblingCode = -16384;
    public int cellRsrq = -16384;
    public int cellRssi = -16384;
    public int timeSlot = -16384;
    public int sampleIndex = -16384;
    public String cellList = "[]";

    /**
     * Timestamp and network type go through CellIdentityRecord checks that take the telephony
     * state; an mcc or mnc that fails its check is stored as "-32768".
     */
    public ConnectionRecord(ResultState telephony, long timestamp, int networkType, String mcc, String mnc, int simSlot) {
        this.telephony = telephony;
        this.timestamp = CellIdentityRecord.validateLongValue(timestamp, telephony);
        this.networkType = CellIdentityRecord.validateIntValue(networkType, telephony);
        this.mcc = !CellIdentityRecord.isValidOperator(mcc) ? "-32768" : mcc;
        this.mnc = !CellIdentityRecord.isValidMnc(mnc) ? "-32768" : mnc;
        this.simSlot = simSlot;
    }

    /**
     * Stores the code of CSG_RESTRICTED or CSG_NOT_RESTRICTED; until this is called,
     * csgRestriction holds the code of CSG_NOT_PERFORMED.
     */
    public void setCsgRestricted(boolean isRestricted) {
        this.csgRestriction = (isRestricted ? CsgState.CSG_RESTRICTED : CsgState.CSG_NOT_RESTRICTED).getCode();
    }

    public void setCarrierCode(String carrierCode) {
        // Null and empty strings both become "-32768".
        if (carrierCode == null || carrierCode.length() == 0) {
            this.carrierCode = "-32768";
        } else {
            this.carrierCode = carrierCode;
        }
    }

    public void setPackageNames(Set<String> packageNames) {
        this.packageNames = CommonUtils.toJsonList(packageNames);
    }

    public void setCellId(int cellId) {
        // Integer.MAX_VALUE is stored as -32768; every other value, negative ones included, is
        // kept.
        if (cellId == Integer.MAX_VALUE) {
            cellId = -32768;
        }
        this.cellId = cellId;
    }

    public void setSignalDbm(int signalDbm) {
        // Accepts -160 to -1 inclusive: -95 is kept, while 0 or -170 become -32768.
        if (!(signalDbm >= -160 && signalDbm <= -1)) {
            signalDbm = -32768;
        }
        this.signalDbm = signalDbm;
    }

    public void setChannel(int channel) {
        // Accepts channels 0 to 1282 inclusive; e.g. 1283 becomes -32768.
        if (!(channel >= 0 && channel <= 1282)) {
            channel = -32768;
        }
        this.channel = channel;
    }

    public void setQuality(int quality) {
        // Accepts 0 to 99 inclusive; e.g. 100 becomes -32768.
        if (!(quality >= 0 && quality <= 99)) {
            quality = -32768;
        }
        this.quality = quality;
    }

    public void setLevel(int level) {
        // Accepts levels 0 to 4, so 5 or -1 become -32768.
        if (level < 0 || level > 4) {
            level = -32768;
        }
        this.level = level;
    }

    public void setRssi(int rssi) {
        // Accepts -120 to -24 inclusive; e.g. -20 becomes -32768.
        if (!(rssi >= -120 && rssi <= -24)) {
            rssi = -32768;
        }
        this.rssi = rssi;
    }

    public void setTxBytes(int txBytes) {
        // Accepts 0 to 134217727 inclusive; negative counts and larger values store -32768.
        if (txBytes >= 0 && txBytes <= 134217727) {
            this.txBytes = txBytes;
        } else {
            this.txBytes = -32768;
        }
    }
}
