package app.telemetry;

import com.tutelatechnologies.sdk.framework.CollectionTrigger;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.util.TimerTask;

/**
 * Timer task that starts the periodic data collections
 */
public class DataCollectionTask extends TimerTask {
    public final boolean requestedPassive;

    public final boolean requestedThroughput;

    public final boolean requestedServer;

    public final boolean requestedVideo;

    /**
     * Accepts milestone-flags used in the task execution
     */
    public DataCollectionTask(boolean requestedThroughput, boolean requestedServer, boolean requestedPassive, boolean requestedVideo) {
        this.requestedThroughput = requestedThroughput;
        this.requestedServer = requestedServer;
        this.requestedPassive = requestedPassive;
        this.requestedVideo = requestedVideo;
    }

    @Override
    public void run() {
        try {
            //handles possible overflow
            if (q0_2.throughputTicks == Integer.MAX_VALUE - 1) {
                q0_2.throughputTicks = 0;
            }
            if (q0_2.serverResponseTicks == Integer.MAX_VALUE - 1) {
                q0_2.serverResponseTicks = 0;
            }
            if (q0_2.videoTicks == Integer.MAX_VALUE - 1) {
                q0_2.videoTicks = 0;
            }
            if (q0_2.passiveTicks == Integer.MAX_VALUE - 1) {
                q0_2.passiveTicks = 0;
            }


            // At most one of throughput, server and passive fires per tick, in that priority
            // order; video is checked separately. On a hit, counter and interval both take a new
            // value from CommonUtils.randomInRange over the helper's min and max. With the increment below, the next
            // hit comes one full interval later: e.g. r=5 sets b=5, the increment makes 6, and b
            // next reaches 10 five ticks on.
            if (requestedThroughput && q0_2.throughputTicks % q0_2.throughputInterval == 0) {
                q0_2.throughputTicks = q0_2.throughputInterval = CommonUtils.randomInRange(
                        RuntimeState.getHelper().throughputIntervalMin,
                        RuntimeState.getHelper().throughputIntervalMax);

                q0_2.scheduleCollection(true, false, 0L, CollectionTrigger.OnThroughputTimer);
            } else if (requestedServer && q0_2.serverResponseTicks % q0_2.serverResponseInterval == 0) {
                q0_2.serverResponseTicks = q0_2.serverResponseInterval = CommonUtils.randomInRange(
                        RuntimeState.getHelper().serverResponseIntervalMin,
                        RuntimeState.getHelper().serverResponseIntervalMax);

                q0_2.scheduleCollection(false, false, 0L, CollectionTrigger.OnServerResponseTimer);
            } else if (requestedPassive && q0_2.passiveTicks % q0_2.passiveInterval == 0) {
                q0_2.passiveTicks = q0_2.passiveInterval = CommonUtils.randomInRange(
                        RuntimeState.getHelper().passiveIntervalMin,
                        RuntimeState.getHelper().passiveIntervalMax);

                q0_2.scheduleCollection(false, false, 0L, CollectionTrigger.OnPassiveTimer);
            }

            if (requestedVideo && q0_2.videoTicks % q0_2.videoInterval == 0) {
                // Video keeps its current interval; setting the counter to it makes the next start
                // s ticks later.
                int videoTestRand = q0_2.videoInterval;

                q0_2.videoTicks = videoTestRand;

                q0_2.scheduleCollection(false, true, 0L, CollectionTrigger.VideoStart);
            }

            // All four counters advance every tick, including those not requested.
            ++q0_2.throughputTicks;
            ++q0_2.serverResponseTicks;
            ++q0_2.videoTicks;
            ++q0_2.passiveTicks;
        } catch (Exception e) {
            ErrorLogger.logWarningWithCause("AutomatedCollection", "Error inside data collection loop", e);
        }
    }
}
