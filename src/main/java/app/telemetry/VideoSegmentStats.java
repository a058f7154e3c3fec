/*
 * Holds one video segment's fixed properties and the measured values that callers fill in, then
 * renders them as a fixed 15-field bracketed list. The format string, not the field order, defines
 * the output order. The delay fields are derived from samples inside toString; the other metric
 * fields are only printed.
 */
package app.telemetry;

import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Represents video segment's statistics
 *
 */
public class VideoSegmentStats {

    /**
     * Statistics for one video segment. -32768 marks a value not measured and is printed as is.
     */
    public boolean active = true;

    /**
     * startTime, endTime, scoreSum and active are not part of the toString output.
     */
    public final long startTime;
    public final long endTime;

    public final int width;

    public final int height;

    public final int frameRate;
    public final int bitrate;

    /**
     * Raw delay values added by callers; the list is mutable, and toString reorders it.
     */
    public final List<Long> samples = new ArrayList<>();

    public final String codecs;
    public long lastSample = -32768;
    public long minSample = -32768;
    public long maxSample = -32768;
    public int rankLow = -32768;
    public int rankHigh = -32768;
    public double averageDelay = -32768;
    public double firstDelay = -32768;
    public double lastDelay = -32768;
    public int minScore = -32768;
    public int maxScore = -32768;
    public int scoreSum = -32768;

    public VideoSegmentStats(long start, long end, String _codecs, int width, int height, int bitrate, int frameRate) {
        startTime = start;
        endTime = end;
        codecs = _codecs;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    /**
     * Sorts samples in place and overwrites averageDelay, firstDelay and lastDelay, so calling it
     * changes state. Samples are divided by 1000; e.g. 1200 and 1800 give average 1.5, first 1.2
     * and last 1.8. With no samples these fields stay at -32768.
     */
    @Override
    public String toString() {
        if (samples.size() > 0) {
            Collections.sort(samples);
            long total = 0;
            for (Long sample : samples) {
                total += sample;
            }
            // e.g. samples 1000, 2000 and 4500 total 7500, so averageDelay is 7500 / 3 / 1000 =
            // 2.5.
            averageDelay = total / (double) samples.size() / 1000d;
            lastDelay = samples.get(samples.size() - 1).doubleValue() / 1000d;
            // Sorting first makes the last element the largest and the first the smallest.
            firstDelay = samples.get(0).doubleValue() / 1000d;
        }

        // The marker is kept as a string because the codec fills a %s slot.
        String codecFound = "-32768";
        // Picks the first codec whose MIME type is video; if none matches, "-32768" is kept.
        for (String codec : Util.splitCodecs(codecs)) {
            // getMediaMimeType returns null for an unrecognised codec string, which the null check
            // skips.
            String mimeType = MimeTypes.getMediaMimeType(codec);
            if (mimeType != null && MimeTypes.isVideo(mimeType)) {
                codecFound = codec;
                break;
            }
        }
        if (codecFound != null) {
            // A codec containing '[', ',' or ']' would break the bracketed comma list, so it is
            // replaced by the marker.
            codecFound = codecFound.matches(".*[\\[,\\]].*") ? "-32768" : codecFound;
        }
        // Locale.ENGLISH keeps '.' as the decimal separator on any device, so the doubles add no
        // extra commas to the list.
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%d,%d,%s,%s,%s,%d,%s,%d,%s,%d,%d,%d]", maxSample, minSample, lastSample,
                rankLow, rankHigh, averageDelay, firstDelay, lastDelay,
                minScore, codecFound, maxScore, width, height,
                bitrate, frameRate);
    }
}
