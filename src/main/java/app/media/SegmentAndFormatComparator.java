/*
 * Orders either ExoPlayer Formats by bitrate or slow-motion Segments by start, end and speed
 * divisor, choosing the rule from the type given at construction. BY_BITRATE is the shared bitrate
 * instance.
 */
package app.media;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

public final class SegmentAndFormatComparator implements Comparator
{
    public static final SegmentAndFormatComparator BY_BITRATE;
    public final int type;
    
    static {
        BY_BITRATE = new SegmentAndFormatComparator(1);
    }
    
    public SegmentAndFormatComparator(final int type) {
        this.type = type;
    }
    
    @Override
    public final int compare(final Object o, final Object o2) {
        switch (this.type) {
            default: {
                // Every type except 0 lands here. Subtracting o's bitrate from o2's puts higher
                // bitrates first: with bitrates 500 and 800, compare(500, 800) returns 300, so 800
                // sorts earlier.
                return ((Format)o2).bitrate - ((Format)o).bitrate;
            }
            case 0: {
                final SlowMotionData.Segment segment = (SlowMotionData.Segment)o;
                final SlowMotionData.Segment segment2 = (SlowMotionData.Segment)o2;
                return ComparisonChain.start().compare(segment.startTimeMs, segment2.startTimeMs).compare(segment.endTimeMs, segment2.endTimeMs).compare(segment.speedDivisor, segment2.speedDivisor).result();
            }
        }
    }
}
