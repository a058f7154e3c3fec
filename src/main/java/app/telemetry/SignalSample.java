/*
 * Holds one test measurement's identity and statistics, each statistic starting at a fixed
 * placeholder until set. The five-argument constructor uses -32768 and the no-argument one -16384.
 * setSeries replaces the encoded series only while series collection is on, so with it off the
 * default series stays.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.Constants;
import com.tutelatechnologies.sdk.framework.TestStatus;

/**
 * Holds the values of one measurement and its encoded series.
 */
public class SignalSample {

    /**
     * Series encoded by setSeries when series collection is enabled.
     */
    public String encodedSeries;

    public boolean started = false;
    public boolean finished = false;
    public double minValue;
    public double maxValue;
    public double meanValue;
    public double medianValue;
    public double deviation;
    public double variance;
    public int sampleCount;
    public int errorCount;
    public double rate;
    public long duration;
    public double score;
    public int testType;
    public int networkType;
    public int serverId;
    public int resultCode;
    public String serverName;
    public String resultText;
    public int status;

    public SignalSample(int testType, int networkType, int serverId, String serverName, int status) {
        // resultText and status are both assigned twice here; the later -32768 text and the passed
        // status win.
        this.resultText = "-16384";
        this.status = TestStatus.NOT_PERFORMED.getCode();
        this.encodedSeries = Constants.DEFAULT_SERIES;
        this.testType = testType;
        this.networkType = networkType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.status = status;
        this.minValue = -32768;
        this.maxValue = -32768;
        this.meanValue = -32768;
        this.medianValue = -32768;
        this.deviation = -32768;
        this.variance = -32768;
        this.sampleCount = -32768;
        this.errorCount = -32768;
        this.rate = -32768;
        this.duration = -32768;
        this.score = -32768;
        this.resultCode = -32768;
        this.resultText = "-32768";
        // With collection on, the sample starts with the encoded default rather than the plain
        // one.
        if (RuntimeState.getHelper().collectSeries) {
            this.encodedSeries = Constants.DEFAULT_ENCODED_SERIES;
        }
    }

    /**
     * E.g. index 2 with null second and int arrays gives "[2,A,B,C]", where A is joinLongs of
     * firstSeries and B and C are the joins of empty arrays; firstSeries is passed on even when
     * null.
     */
    public void setSeries(int index, long[] firstSeries, long[] secondSeries, int[] intSeries) {
        if (RuntimeState.getHelper().collectSeries) {
            if (secondSeries == null) {
                secondSeries = new long[0];
            }
            long[] secondValues = secondSeries;
            if (intSeries == null) {
                intSeries = new int[0];
            }
            String str = "[%d,%s,%s,%s]";
            Object[] objArr = new Object[4];
            objArr[0] = Integer.valueOf(index);
            objArr[1] = CommonUtils.joinLongs(firstSeries);
            objArr[2] = CommonUtils.joinLongs(secondValues);
            objArr[3] = CommonUtils.joinInts(intSeries);
            this.encodedSeries = String.format(str, objArr);
        }
    }

    /**
     * Identity fields and both strings also get -16384 placeholders, and the series always keeps
     * the plain default whatever the collection setting.
     */
    public SignalSample() {
        double d = -16384;
        this.minValue = d;
        this.maxValue = d;
        this.meanValue = d;
        this.medianValue = d;
        this.deviation = d;
        this.variance = d;
        this.sampleCount = -16384;
        this.errorCount = -16384;
        this.rate = d;
        this.duration = -16384;
        this.score = d;
        this.testType = -16384;
        this.networkType = -16384;
        this.serverId = -16384;
        this.resultCode = -16384;
        this.serverName = "-16384";
        this.resultText = "-16384";
        this.status = TestStatus.NOT_PERFORMED.getCode();
        this.encodedSeries = Constants.DEFAULT_SERIES;
    }
}
