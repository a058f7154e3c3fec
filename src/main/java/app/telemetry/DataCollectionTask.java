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
            if (q0_2.b == Integer.MAX_VALUE - 1) {
                q0_2.b = 0;
            }
            if (q0_2.c == Integer.MAX_VALUE - 1) {
                q0_2.c = 0;
            }
            if (q0_2.d_4 == Integer.MAX_VALUE - 1) {
                q0_2.d_4 = 0;
            }
            if (q0_2.e == Integer.MAX_VALUE - 1) {
                q0_2.e = 0;
            }


            // At most one of throughput, server and passive fires per tick, in that priority
            // order; video is checked separately. On a hit, counter and interval both take a new
            // value from CommonUtils.randomInRange over the helper's min and max. With the increment below, the next
            // hit comes one full interval later: e.g. r=5 sets b=5, the increment makes 6, and b
            // next reaches 10 five ticks on.
            if (requestedThroughput && q0_2.b % q0_2.r == 0) {
                q0_2.b = q0_2.r = CommonUtils.randomInRange(
                        RuntimeState.getHelper().throughputIntervalMin,
                        RuntimeState.getHelper().throughputIntervalMax);

                q0_2.l(true, false, 0L, CollectionTrigger.OnThroughputTimer);
            } else if (requestedServer && q0_2.c % q0_2.q == 0) {
                q0_2.c = q0_2.q = CommonUtils.randomInRange(
                        RuntimeState.getHelper().serverResponseIntervalMin,
                        RuntimeState.getHelper().serverResponseIntervalMax);

                q0_2.l(false, false, 0L, CollectionTrigger.OnServerResponseTimer);
            } else if (requestedPassive && q0_2.e % q0_2.t == 0) {
                q0_2.e = q0_2.t = CommonUtils.randomInRange(
                        RuntimeState.getHelper().passiveIntervalMin,
                        RuntimeState.getHelper().passiveIntervalMax);

                q0_2.l(false, false, 0L, CollectionTrigger.OnPassiveTimer);
            }

            if (requestedVideo && q0_2.d_4 % q0_2.s == 0) {
                // Video keeps its current interval; setting the counter to it makes the next start
                // s ticks later.
                int videoTestRand = q0_2.s;

                q0_2.d_4 = videoTestRand;

                q0_2.l(false, true, 0L, CollectionTrigger.VideoStart);
            }

            // All four counters advance every tick, including those not requested.
            ++q0_2.b;
            ++q0_2.c;
            ++q0_2.d_4;
            ++q0_2.e;
        } catch (Exception e) {
            ErrorLogger.logWarningWithCause("AutomatedCollection", "Error inside data collection loop", e);
        }
    }
}
