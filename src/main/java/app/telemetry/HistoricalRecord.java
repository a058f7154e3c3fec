/*
 * Plain mutable holder for one throughput history row; the constructor copies its five arguments
 * into the public fields in order and checks none of them.
 */
package app.telemetry;

/**
 * One stored throughput measurement of the throttling-detection history (HistoricalStore): its
 * time in epoch seconds, the download throughput, the bytes moved, the days active and the
 * throughput test's status.
 */
public class HistoricalRecord
{
	public long timeStamp;
	public double dltp;
	public long transBytesSum;
	public int numOfActiveDays;
	public int dltpStatus;

	public HistoricalRecord(long timeStamp, double dltp, long transBytesSum, int numOfActiveDays, int dltpStatus)
	{
		this.timeStamp = timeStamp;
		this.dltp = dltp;
		this.transBytesSum = transBytesSum;
		this.numOfActiveDays = numOfActiveDays;
		this.dltpStatus = dltpStatus;
	}
}
