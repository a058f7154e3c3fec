/*
 * Holds the identity and signal values of the serving cell and checks each value as it is set. A
 * rejected value is stored as -32768, and the allowed range often depends on the ResultState
 * derived from telephonyManagerInfo. Fields start at -16384, "[]" or NOT_PERFORMED, so an unset
 * value stays distinct from a rejected one. CellRecord uses the same static validators for its
 * cell id and area code. setCellId and setDataBytes read telephonyManagerInfo at call time, so it
 * must be set correctly by the constructor before they run.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.NrBearerState;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.util.Set;

public class CellIdentityRecord {

    public String mccMnc = "-32768";
    public String operatorName = "-32768";
    public int signalStrength = -16384;
    public int cellId = -32768;
    public int physicalCellId = -16384;
    public int lac = -16384;
    public int tac = -16384;
    public int frequency = -16384;
    public int csi = -16384;
    public long dataBytes = -32768;
    public String neighbours = "[]";
    public String bands = "[]";
    public ResultState resultState = ResultState.UNKNOWN;
    /**
     * This field has no default; it stays null until the constructor assigns it, and setCellId and
     * setDataBytes derive their ResultState from it.
     */
    public DataNetworkType telephonyManagerInfo;
    /**
     * Before a setter runs these hold -16384. A rejected value is stored as -32768, so the two
     * cases stay distinct.
     */
    public String mcc = "-16384";
    public String mnc = "-16384";

    /**
     * Both fields start at their enum's NOT_PERFORMED code, and no setter in this class changes
     * them.
     */
    public int channel = RequestTagHolder.NOT_PERFORMED.getValue();
    public int applicationProtocol = NrBearerState.NOT_PERFORMED.getValue();

    /**
     * Values are stored as given, without validation, so a null replaces the "-32768" defaults.
     */
    public CellIdentityRecord(String mccMnc, String operatorName, DataNetworkType telephonyInfo) {
        this.mccMnc = mccMnc;
        this.operatorName = operatorName;
        this.telephonyManagerInfo = telephonyInfo;
    }

    /**
     * Accepts 0 to 16777215 (2^24-1) for _5G and 0 to 65535 otherwise. Anything else becomes
     * -32768.
     */
    public static int validateIntValue(int value, ResultState resultState) {
        // Example: 70000 under _4G exceeds 65535 and becomes -32768, while under _5G it is kept
        // because the limit there is 16777215.
        int maxValue = resultState == ResultState._5G ? 16777215 : 65535;
        if (value < 0 || value > maxValue) {
            return -32768;
        }
        return value;
    }

    /**
     * Rejects negatives. Per state, it also rejects values above 65535 (2^16-1) for _2G and CDMA,
     * 268435455 (2^28-1) for _3G, _4G, TD_SCDMA and UNKNOWN, and 68719476735 (2^36-1) for _5G.
     * Other states keep any non-negative value.
     */
    public static long validateLongValue(long value, ResultState rs) {
        if (value < 0) {
            return -32768;
        } else if ((rs == ResultState._2G || rs == ResultState.CDMA) && value > 65535L) {
            // Example: 70000 is kept for _4G, where the limit is 268435455, but becomes -32768 for
            // _2G.
            return -32768;
        } else if ((rs == ResultState._3G || rs == ResultState._4G || rs == ResultState.TD_SCDMA || rs == ResultState.UNKNOWN) && value > 268435455L) {
            return -32768;
        } else if (rs == ResultState._5G && value > 68719476735L) {
            return -32768;
        }
        return value;
    }

    /**
     * Rejects null, "0" and both Limits strings. An empty string passes.
     */
    public static boolean isValidOperator(String unverified) {
        return unverified != null
                && !unverified.equals("0")
                && !unverified.equals(Limits.MAX_LIMIT_STRING)
                && !unverified.equals(Limits.MAX_INT_STRING);
    }

    /**
     * Same as isValidOperator, except "0" is accepted.
     */
    public static boolean isValidMnc(String unverified) {
        return unverified != null
                && !unverified.equals(Limits.MAX_LIMIT_STRING)
                && !unverified.equals(Limits.MAX_INT_STRING);
    }

    /**
     * Uses the same per-state limits as validateLongValue, but an over-limit value also resets
     * cellId to -32768. A negative value leaves cellId unchanged, and states not listed have no
     * upper limit.
     */
    public void setDataBytes(long dataBytes) {
        // The state is derived again on every call, so the limit always follows the current
        // telephonyManagerInfo.
        ResultState resultState1 = ResultState.fromDataNetworkType(telephonyManagerInfo);
        if (dataBytes < 0) {
            this.dataBytes = -32768;
        } else if ((resultState1 == ResultState._2G
                || resultState1 == ResultState.CDMA)
                && dataBytes > 65535L) {
            this.dataBytes = -32768;
            cellId = -32768;
        } else if ((resultState1 == ResultState._3G
                || resultState1 == ResultState._4G
                || resultState1 == ResultState.TD_SCDMA
                || resultState1 == ResultState.UNKNOWN)
                && dataBytes > 268435455L) {
            this.dataBytes = -32768;
            cellId = -32768;
        } else if (resultState1 == ResultState._5G
                && dataBytes > 68719476735L) {
            this.dataBytes = -32768;
            cellId = -32768;
        } else {
            this.dataBytes = dataBytes;
        }
    }

    /**
     * The MCC uses the operator rule, so "0" is rejected here.
     */
    public void setMcc(String mcc) {
        if(!isValidOperator(mcc)) {
            // The rejected value is replaced before the single store, so after this setter
            // this.mcc is never null.
            mcc = "-32768";
        }
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        if(!isValidMnc(mnc)) {
            mnc = "-32768";
        }
        this.mnc = mnc;
    }

    public void setNeighbourCells(Set<String> neighbours) {
        // Replaces the "[]" default with the form CommonUtils.joinList produces from the set.
        this.neighbours = CommonUtils.joinList(neighbours);
    }

    /**
     * The bound depends on the state taken from telephonyManagerInfo at call time.
     */
    public void setCellId(int cellId) {
        this.cellId = validateIntValue(cellId, ResultState.fromDataNetworkType(telephonyManagerInfo));
    }

    public void setRssi(int signalStrength) {
        // Unlike the MCC, MNC and cell-id setters, this one leaves the range check to
        // CommonUtils.sanitizeInt.
        this.signalStrength = CommonUtils.sanitizeInt(signalStrength);
    }

    public void setPhysicalCellId(int physicalCellId) {
        // Only 0 to 511 inclusive is kept.
        if(!(physicalCellId >= 0 && physicalCellId <= 511)) {
            physicalCellId = -32768;
        }
        this.physicalCellId = physicalCellId;
    }

    public void setLac(int lac) {
        this.lac = CommonUtils.sanitizeInt(lac);
    }
}
