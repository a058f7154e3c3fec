package app.telemetry;


/**
 * Holds cell signal readings and thresholds. -16384 marks a field not yet filled in; -32768 is
 * what a threshold setter stores for rejected input.
 */
public class SignalConfig {
   public String cellInfo;   // starts as "-16384"
   public String cellList;   // starts as "[]"

   /** Int fields initialized to -16384. */
   public int signalLevel;
   public int signalQuality;
   public int cellBandwidth;
   public int cellChannel;
   public int cellPci;
   public int cellTac;
   public int cellEarfcn;
   public int cellBandRank;
   public int neighborCount;
   public int timingAdvance;
   public int txPower;
   public int bitErrorRate;
   public int dataState;

   /**
    * Threshold values; the setters use −32768 as the null/invalid sentinel.
    */
   public int rsrpThreshold;
   public int rsrqThreshold;
   public int sinrThreshold;
   public int rssiThreshold;
   public int snrThreshold;
   public int rscpThreshold;

   public int rsrqSample;
   public int sinrSample;
   public int ecNoSample;
   public int ecIoSample;
   // -------------------------------------------------------------------------
   // Constructor — every field starts at the -16384 default
   // -------------------------------------------------------------------------
   public SignalConfig() {
      // Every int field, including the samples and thresholds, starts at this value. cellInfo
      // holds the same number as text, "-16384".
      final int notPerformed = -16384;
      signalLevel = notPerformed;
      signalQuality = notPerformed;
      cellBandwidth = notPerformed;
      cellChannel = notPerformed;
      cellPci = notPerformed;
      cellTac = notPerformed;
      cellEarfcn = notPerformed;
      cellBandRank = notPerformed;
      neighborCount = notPerformed;
      timingAdvance = notPerformed;
      txPower = notPerformed;
      bitErrorRate = notPerformed;
      dataState = notPerformed;

      int defaultState = notPerformed;

      // No setter range includes -16384, so a threshold still holding -16384 has never been
      // through its setter since construction.
      rsrpThreshold = defaultState;
      rsrqSample = defaultState;
      rsrqThreshold = defaultState;
      sinrSample = defaultState;
      sinrThreshold = defaultState;
      rssiThreshold = defaultState;
      snrThreshold = defaultState;

      cellInfo = Integer.toString(notPerformed);

      rscpThreshold = defaultState;

      ecNoSample = defaultState;
      ecIoSample = defaultState;

      // cellList starts as the text "[]", so it is never null after construction.
      cellList = "[]";
   }

   // -------------------------------------------------------------------------
   // Threshold setters
   // Each setter accepts only values that are *within* the valid range for
   // that metric; anything outside (including the sentinel) resets to −32768.
   // -------------------------------------------------------------------------

   /* LTE RSRP: valid range −140 … −44 dBm */
   public void setRsrpThreshold(int rsrpThreshold) {
      // Out-of-range input is overwritten with -32768 before the store below. The field therefore
      // holds either an in-range value or the sentinel, never a rejected value.
      if (!isRsrpInRange(rsrpThreshold)) {
         rsrpThreshold = -32768;
      }

      this.rsrpThreshold = rsrpThreshold;
   }

   /* LTE RSRQ: valid range −23 … 23 dB */
   public void setRsrqThreshold(int rsrqThreshold) {
      // Bounds are inclusive: -23 and 23 are kept, while 24 is stored as -32768.
      boolean inRange = rsrqThreshold >= -23 && rsrqThreshold <= 23;
      if (!inRange) {
         rsrqThreshold = -32768;
      }

      this.rsrqThreshold = rsrqThreshold;
   }

   /* LTE SINR: valid range −43 … 20 dB */
   public void setSinrThreshold(int sinrThreshold) {
      // Inclusive bounds: -43 and 20 are kept, while 21 is stored as -32768.
      boolean inRange = sinrThreshold >= -43 && sinrThreshold <= 20;
      if (!inRange) {
         sinrThreshold = -32768;
      }

      this.sinrThreshold = sinrThreshold;
   }

   /* RSSI: valid range −23 … 40 */
   public void setRssiThreshold(int rssiThreshold) {
      boolean inRange = rssiThreshold >= -23 && rssiThreshold <= 40;
      if (!inRange) {
         rssiThreshold = -32768;
      }

      this.rssiThreshold = rssiThreshold;
   }

   /* SNR: valid range −24 … 1 dB */
   public void setSnrThreshold(int snrThreshold) {
      // This is the negated out-of-range test, with inclusive bounds: -24 and 1 are kept, while 2
      // is stored as -32768.
      boolean inRange = !(snrThreshold < -24 || snrThreshold > 1);
      if (!inRange) {
         snrThreshold = -32768;
      }

      this.snrThreshold = snrThreshold;
   }

   /* UMTS RSCP: valid range −120 … −24 dBm */
   public void setRscpThreshold(int rscpThreshold) {
      // Inclusive bounds: -120 and -24 are kept, while -23 is stored as -32768.
      boolean inRange = rscpThreshold >= -120 && rscpThreshold <= -24;
      if (!inRange) {
         rscpThreshold = -32768;
      }

      this.rscpThreshold = rscpThreshold;
   }

   // -------------------------------------------------------------------------
   // Validation helpers
   // -------------------------------------------------------------------------

   /* Returns true when {@code level} is a valid signal-strength bar level (0–15). */
   public static boolean isValidLevel(int level) {
      // Both ends are inclusive, giving 16 accepted values.
      return level >= 0 && level <= 15;
   }

   /* Returns true when {@code rsrp} is a valid LTE RSRP value (−140 … −44 dBm). */
   public static boolean isRsrpInRange(int rsrp) {
      return rsrp >= -140 && rsrp <= -44;
   }

   /* Returns true when {@code snr} is within −20 … −3 dB. */
   public static boolean isSnrInRange(int snr) {
      // Both ends are inclusive: -20 and -3 return true, while -2 returns false.
      return snr >= -20 && snr <= -3;
   }
}
