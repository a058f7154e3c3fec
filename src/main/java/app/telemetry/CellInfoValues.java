/*
 * Flattens one ConnectionRecord, plus a caller-supplied count and timestamp, into a ContentValues
 * row. Its keys are "CV" followed by an index from 0 to 41. The index fixes each column's
 * position, so code reading these rows must use the same numbering.
 */
package app.telemetry;

import android.content.ContentValues;

public class CellInfoValues {
	
	 public static final String TABLE_NAME = "SCI";
	  public static final String DATABASE_NAME = "SCI";

	  /**
	   * count goes to CV0 and timeStamp to CV30. Every other column copies one field of cellInfo,
	   * and telephony is stored through its toValue result. A null cellInfo would throw on the
	   * first field access.
	   */
	  public static ContentValues toContentValues(ConnectionRecord cellInfo, int count, long timeStamp) {
		    final ContentValues v = new ContentValues();
		    // The key is built by string concatenation, so "CV" + 0 gives the key CV0 and "CV" +
		    // 41 gives CV41.
		    v.put("CV" + 0,  count);
		    v.put("CV" + 1,  cellInfo.simSlot);
			v.put("CV" + 2,  cellInfo.telephony.toValue());
		    v.put("CV" + 3,  cellInfo.timestamp);
			v.put("CV" + 4,  cellInfo.networkType);
			v.put("CV" + 5,  cellInfo.mcc);
			v.put("CV" + 6,  cellInfo.mnc);
			v.put("CV" + 7,  cellInfo.rsrpLevel);
			v.put("CV" + 8,  cellInfo.cellId);
			v.put("CV" + 9,  cellInfo.cellLac);
			v.put("CV" + 10, cellInfo.cellTac);
			v.put("CV" + 11, cellInfo.cellRat);
			v.put("CV" + 12, cellInfo.dataState);
			v.put("CV" + 13, cellInfo.signalDbm);
			v.put("CV" + 14, cellInfo.quality);
			v.put("CV" + 15, cellInfo.level);
			v.put("CV" + 16, cellInfo.ecNo);
			v.put("CV" + 17, cellInfo.snr);
			v.put("CV" + 18, cellInfo.rscp);
			v.put("CV" + 19, cellInfo.cqi);
			v.put("CV" + 20, cellInfo.channel);
			v.put("CV" + 21, cellInfo.timingAdvance);
			v.put("CV" + 22, cellInfo.bitErrorRate);
			v.put("CV" + 23, cellInfo.scramblingCode);
			v.put("CV" + 24, cellInfo.cellRssi);
			v.put("CV" + 25, cellInfo.cellRsrq);
			v.put("CV" + 26, cellInfo.cellSinr);
			v.put("CV" + 27, cellInfo.dataUsage);
			v.put("CV" + 28, cellInfo.roaming);
			v.put("CV" + 29, cellInfo.timeSlot);
			// The caller's timeStamp is stored here, separate from the record's own timestamp in
			// CV3.
			v.put("CV" + 30, timeStamp);
			v.put("CV" + 31, cellInfo.bandwidth);
			v.put("CV" + 32, cellInfo.neighbourCells);
			v.put("CV" + 33, cellInfo.packageNames);
			v.put("CV" + 34, cellInfo.rssi);
			v.put("CV" + 35, cellInfo.txBytes);
			v.put("CV" + 36, cellInfo.csgRestriction);
			v.put("CV" + 37, cellInfo.carrierCode);
			v.put("CV" + 38, cellInfo.sampleCount);
			v.put("CV" + 39, cellInfo.sampleIndex);
			v.put("CV" + 40, cellInfo.cellList);
			v.put("CV" + 41, cellInfo.exportState);

	    return v;
	  }
	
}
