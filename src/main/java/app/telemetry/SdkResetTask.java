package app.telemetry;

import com.tutelatechnologies.sdk.framework.SdkLifecycle;

/**
 * Runnable form of the SDK stop. DbRecovery posts it when a repair fails.
 */
public class SdkResetTask implements Runnable {
   @Override
   public void run() {
      SdkLifecycle.stop(false, true, true, true);
   }
}
