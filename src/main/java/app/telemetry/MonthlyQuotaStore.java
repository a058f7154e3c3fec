package app.telemetry;

import android.content.Context;

/**
 * Stores period start times and usage counters as decimal strings in the SDK preferences. LOCK
 * guards the check-and-add in tryConsumeQuota.
 */
public class MonthlyQuotaStore {
  public static final Object LOCK = new Object();

  /**
   * Retrieves the start time for the quota from the SDK preferences.
   * Initializes it to the current system time if it doesn't exist.
   */
  public static long getOrInitTimestamp(final Context context, final String key) {
    final String storedValue = SdkPrefs.getGlobalString(context, key);
    final long now = System.currentTimeMillis();
    if (storedValue != null) {
      // Throws NumberFormatException if the stored text is not a number.
      return Long.parseLong(storedValue);
    }

    SdkPrefs.putString(context, null, key, String.valueOf(now));
    return now;
  }

  /**
   * Checks if at least 30 days have passed since the quota start time.
   * If so, it restarts the period and resets the usage counters to zero.
   */
  public static boolean resetQuotaIfExpired(final Context context, final String key) {
    boolean changed = false;
    final long startTime = getOrInitTimestamp(context, key);
    final long now = System.currentTimeMillis();

    // 2592000000 ms is 30 days. The new period starts now rather than at start plus 30 days.
    if (now - startTime >= 2592000000L) {  // 30 * 24 * 60 * 60 * 1000
      SdkPrefs.putString(context, null, key, String.valueOf(System.currentTimeMillis()));
      // Only these two keys reset their counters. Any other key just gets a new start time.
      if ("MonthlyCellQuotaStartTime".equals(key)) {
        SdkPrefs.putString(context, null, "CurrentMonthlyCellUsage", "0");
        SdkPrefs.putString(context, null, "w_limit_0", "0");

      }else if ("MonthlyCellQuotaVidStartTime".equals(key)) {
        SdkPrefs.putString(context, null, "CurrentMonthlyCellUsageVIDEO", "0");
        SdkPrefs.putString(context, null, "w_limit_1", "0");
      }

      changed = true;
    }

    return changed;
  }

  /**
   * Retrieves the current usage quota from the SDK preferences.
   * Initializes it to zero if it doesn't exist.
   */
  public static long getStoredValue(final Context context, final String key) {
    String storedValue = SdkPrefs.getGlobalString(context, key);
    if (storedValue == null) {
      SdkPrefs.putString(context, null, key, "0");
      storedValue = "0";
    }

    return Long.parseLong(storedValue);
  }

  /**
   * Estimates the bytes sent for a payload split into segments of at most 1500 bytes,
   * each carrying 40 bytes of headers, plus three extra segments.
   */
  public static long computeRetryDelay(long size) {
    // Worked example: a size of 3000 gives (1500+40)*(2+1+3) = 9240. A size of 1000 gives
    // (1000+40)*(1+1+3) = 5200.
    if (size == 0) {
      return size;
    }
    long segment = 1500;
    if (size <= 1500) {
      segment = size;
    }

    return (segment + 20 + 20) * (size / segment + 1 + 3);
  }

  /**
   * Estimates the bytes used by a number of packets of a given payload size,
   * counting 8 and 28 bytes of headers per packet.
   *
   * @param packetCount The number of packets.
   * @param payloadSize The payload size of each packet in bytes.
   * @return The estimated size in bytes.
   */
  public static long estimateOverhead(final int packetCount, final int payloadSize) {
    // Worked example: 10 packets of 100 bytes give 108*10 + 128*10 = 2360.
    return (long) (payloadSize + 8) * packetCount + (long) (payloadSize + 20 + 8) * packetCount;
  }

  /**
   * "Spends" bandwidth from the monthly quota if it is available.
   * This method is thread-safe.
   *
   * @param context The context.
   * @param requestSize The size of the request in bytes to be deducted.
   * @param updateQuota If true, the stored usage value is updated.
   * @param quotaLimit The monthly quota limit.
   * @param quotaKey The preference key used to store usage (e.g., "CurrentMonthlyCellUsage").
   * @return True if the quota was sufficient, false otherwise.
   */
  public static boolean tryConsumeQuota(final Context context, final long requestSize, final boolean updateQuota, final long quotaLimit, final String quotaKey) {
    boolean quotaAvailable = false;
    synchronized (MonthlyQuotaStore.LOCK) {
      // The check and the add happen under one lock, so two concurrent calls cannot both pass
      // against the same remaining amount.
      if (MonthlyQuotaStore.remainingQuota(context, quotaLimit, quotaKey) >= requestSize) {
        quotaAvailable = true;
        // With updateQuota false this only checks availability.
        if (updateQuota) {
          // Bandwidth is added to the existing usage.
          SdkPrefs.putString(context, null, quotaKey, String.valueOf(MonthlyQuotaStore.getStoredValue(context, quotaKey) + requestSize));
        }
      }
    }

    return quotaAvailable;
  }

  /**
   * Calculates the remaining data quota for the month.
   *
   * @param context The context.
   * @param quotaLimit The monthly quota limit.
   * @param usageKey The preference key for the current usage.
   * @return The number of bytes remaining.
   */
  public static long remainingQuota(final Context context, final long quotaLimit, final String usageKey) {
    // The result is negative once usage exceeds the limit.
    return quotaLimit - MonthlyQuotaStore.getStoredValue(context, usageKey);
  }
}
