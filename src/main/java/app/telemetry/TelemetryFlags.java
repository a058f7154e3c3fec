/*
 * Holds process-wide feature switches as mutable statics. setNetworkMode stores 1 for
 * cellular-only and 2 otherwise.
 */
package app.telemetry;

public class TelemetryFlags {

  public static int networkMode = 0;
  public static boolean reportingEnabled = false;
  public static boolean cellEnabled = false;

  public static boolean videoEnabled = false;
  public static boolean debugEnabled = false;

  public static void setNetworkMode(boolean isCellularOnly) {
    networkMode = isCellularOnly ? 0x00000001 : 0x00000002;
  }
}
