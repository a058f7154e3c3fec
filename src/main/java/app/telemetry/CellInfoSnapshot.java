/*
 * Plain holder of one cell-info reading. Callers assign its public fields directly; it has no
 * methods and no checks, so any value assigned is kept as given.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

public class CellInfoSnapshot {

	/**
	 * Fields start at -16384, "[]" or NOT_PERFORMED until they are filled in.
	 */
	public long timeMillis = -16384;
	public int cellCode = -16384;
	public int areaCode = -16384;
	public int signal = -16384;
	public String rawCells = "[]";
	public String rawInfo = "[]";
  public RequestTagHolder dataType = RequestTagHolder.NOT_PERFORMED;
	public ResultState nrStatus = ResultState.NOT_PERFORMED;
	public String operatorCode = "-16384";
	public String operatorName = "-16384";
}
