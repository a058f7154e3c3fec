/*
 * Records one ExoPlayer video Format with its start time and duration, and tells whether another
 * format has the same bitrate, frame rate, size and codecs.
 */
package app.telemetry;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoTrackInfo {
    public final String codecs;
    public final int frameRate;
    public final int height;
    public long remaining;
    public final int width;
    public long baseTime;
    public int minWidth = -32768;
    public int minHeight = -32768;
    public int minBitrate = -32768;
    public final long startTime;
    public final long duration;
    public final int bitrate;
    public List<Long> timestamps = new ArrayList<>();

    public VideoTrackInfo(long startTime, Format format, long currentOffsetUs, long baseTime) {
        this.baseTime = baseTime;
        this.startTime = startTime;
        this.codecs = format.codecs;
        this.bitrate = format.bitrate;
        // The float frame rate is truncated, e.g. 29.97 becomes 29.
        this.frameRate = (int) format.frameRate;
        this.width = format.width;
        this.height = format.height;
        // Duration is the offset minus baseTime, e.g. 5000000 - 2000000 = 3000000, and remaining
        // starts at that full value.
        this.duration = currentOffsetUs - baseTime;
        this.remaining = this.duration;
    }

    public boolean matches(int bitrate, int frameRate, int width, int height, String codecs) {
        // A null codecs string equals only another null one.
        return this.bitrate == bitrate && this.frameRate == frameRate && this.width == width && this.height == height && Objects.equals(this.codecs, codecs);
    }
}
