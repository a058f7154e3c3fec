/*
 * Stops the framework when run, using the same stop arguments as CrashHandler.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.FrameworkController;

public class SdkResetTask implements Runnable {
   @Override
   public void run() {
      FrameworkController.stop(false, true, true, true);
   }
}
