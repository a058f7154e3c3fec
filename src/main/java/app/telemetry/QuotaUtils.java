/*
 * Keeps a per-company data quota in preferences and decides whether a throughput test still fits
 * in it. tryConsumeQuota opens or restarts a 30-day window from its stored start time, prices the
 * test with quotaCost, then, under the shared lock, compares that cost with what is left of
 * config.sizeQuota and, when asked, adds it to the stored total that getCurrentQuota reads.
 */
package app.telemetry;

import android.content.Context;

public class QuotaUtils {
    /**
     * Static, so one monitor guards the stored total for every caller in the process.
     */
    public static final Object lock = new Object();

    /**
     * Estimates the transferred size for a payload, split into packets of at most 1500 bytes
     * with 40 bytes of headers each.
     */
    public static long quotaCost(long payloadSize) {
        // Returning early also keeps the division below from dividing by zero.
        if (payloadSize == 0) {
            return payloadSize;
        }
        long udpPayloadSize = payloadSize > 1500
            ? 1500
            : payloadSize;
        // per-packet header size
        long ipHeaders = 40;
        // Size of an IP packet
        long ipPacketSize = ipHeaders + udpPayloadSize;
        // Full packets, plus one for a remainder, plus three more: 3000 bytes gives 2 + 1 + 3 = 6
        // packets of 1540, or 9240, and 100 bytes gives 5 packets of 140, or 700.
        long numberOfIpPackets = (payloadSize / udpPayloadSize) + 1 + 3;
        return numberOfIpPackets * ipPacketSize;
    }

    /**
     * Returns true when no quota is set or the test's cost fits; with consume false it only checks
     * and stores nothing.
     */
    public static boolean tryConsumeQuota(Context context, ThroughputTestConfig config, boolean consume) {
        if (config.sizeQuota == 0) {
            return true; // Unlimited
        }
        final TestTypeParams typeParams = new TestTypeParams(config.testParameters);
        final long testDuration = typeParams.duration;
        final long packetCount = typeParams.packetCount;
        long currentTime = System.currentTimeMillis();

        // Read test start time

        long testStartTime = QoSPreferences.getPreferenceLong(
            context,
            "TestSizeQuotaStartTime:" + config.companyCode,
            currentTime);
        // Getting the default back means no start time was stored, so saving it now opens the
        // first window.
        if (testStartTime == currentTime) {
            QoSPreferences.putPreferenceLong(
                context,
                "TestSizeQuotaStartTime:" + config.companyCode,
                testStartTime);
        }

        // Reset the test size every 30 days
        if (System.currentTimeMillis() - testStartTime >= 2592000000L) {
            testStartTime = System.currentTimeMillis();
            QoSPreferences.putPreferenceLong(
                context,
                "TestSizeQuotaStartTime:" + config.companyCode,
                testStartTime);
            QoSPreferences.putPreferenceLong(
                context,
                "TestSizeCurrentQuota:" + config.companyCode,
                0L);
        }

        // The download cost comes from packetCount and the upload cost from duration, each passed
        // in as a payload size.
        long downSize = quotaCost(packetCount);
        long upSize = quotaCost(testDuration);
        long size = downSize + upSize;

        synchronized (lock) {
            // Comparing and adding inside one lock lets concurrent callers in this process see
            // each other's additions before they compare.
            long quotaAvailable = config.sizeQuota - getCurrentQuota(context, config.companyCode);
            if (quotaAvailable < size) {
                return false;
            }
            if (consume) {
                long currentQuota = getCurrentQuota(context, config.companyCode);
                long quotaAlreadyAccumulated = currentQuota + size;

                // Store it back
                QoSPreferences.putPreferenceLong(
                    context,
                    "TestSizeCurrentQuota:"
                        + config.companyCode,
                    quotaAlreadyAccumulated);
            }
        }
        return true;
    }

    public static long getCurrentQuota(Context context, String companyCode) {
        return QoSPreferences.getPreferenceLong(
            context,
            "TestSizeCurrentQuota:" + companyCode,
            0L);
    }

}
