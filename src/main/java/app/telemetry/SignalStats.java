/*
 * Holds one process-wide set of signal readings and sample times in static fields, each starting
 * at -16384 except networkCode. All of them can be printed as one bracketed, comma-separated list.
 */
package app.telemetry;

import java.util.Locale;


public class SignalStats
{
    /**
     * Not set in the static block, so it starts at 0, unlike the other fields.
     */
    public static int networkCode;
    public static int signalStrength;
    public static int signalQuality;
    public static int cellPower;
    public static float ratio;
    public static long lastUpdateMs;
    public static int channel;
    public static long sampleTimeA;
    public static long sampleTimeB;
    public static long sampleTimeC;
    public static long sampleTimeD;
    public static long sampleTimeE;
    public static long sampleTimeF;
    public static long sampleTimeG;
    public static long sampleTimeH;
    
    static {
        SignalStats.signalStrength = -16384;
        SignalStats.signalQuality = -16384;
        SignalStats.cellPower = -16384;
        SignalStats.ratio = -16384.0f;
        SignalStats.lastUpdateMs = -16384L;
        SignalStats.channel = -16384;
        SignalStats.sampleTimeE = -16384L;
        SignalStats.sampleTimeA = -16384L;
        SignalStats.sampleTimeB = -16384L;
        SignalStats.sampleTimeC = -16384L;
        SignalStats.sampleTimeD = -16384L;
        SignalStats.sampleTimeF = -16384L;
        SignalStats.sampleTimeG = -16384L;
        SignalStats.sampleTimeH = -16384L;
    }
    
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]", SignalStats.signalStrength, SignalStats.signalQuality, SignalStats.cellPower, SignalStats.ratio, SignalStats.lastUpdateMs, SignalStats.channel, SignalStats.networkCode, SignalStats.sampleTimeE, SignalStats.sampleTimeA, SignalStats.sampleTimeB, SignalStats.sampleTimeC, SignalStats.sampleTimeD, SignalStats.sampleTimeF, SignalStats.sampleTimeG, SignalStats.sampleTimeH);
    }
}
