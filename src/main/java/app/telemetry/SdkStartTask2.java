/*
 * Starts the SDK when SdkStatus is enabled, requesting a key or, when forced, reusing the stored
 * one. Otherwise it records NOT_STARTED and clears the status.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.SdkStatus;

import java.util.Objects;

public class SdkStartTask2 implements Runnable {
  public final SdkInitializer sdkService;
  public final boolean forceStart;
  public final String configKey;
  public final Context context;

  public SdkStartTask2(SdkInitializer sdk, boolean force, String key, Context ctx) {
    this.sdkService = sdk;
    this.forceStart = force;
    this.configKey = key;
    this.context = ctx;
  }

  @Override
  public void run() {
    try {
      if (SdkStatus.enabled) {
        // Without force, a null apiConfig makes requireNonNull throw, and that exception, like any
        // requestKey failure, clears SdkStatus.
        if (!forceStart) {
          try {
            SdkInitializer sdk = sdkService;
            String key = this.configKey;
            Objects.requireNonNull(sdk.apiConfig);
            SdkInitializer.requestKey(sdk, key, "thecrowd", context);
          } catch (Exception ex) {
            Class sourceClass = SdkInitializer.serviceClass;
            String logTag = SdkInitializer.TAG;
            ex.getMessage();
            SdkStatus.clear(context);
          }
        } else {
          SdkInitializer.useStoredKey(sdkService, context, configKey);
        }
      } else {
        Class sourceClass = SdkInitializer.serviceClass;
        String logTag = SdkInitializer.TAG;
        PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
        SdkStatus.clear(context);
      }
      // started is set only when no exception escapes the branches above; the outer handler
      // instead stores NOT_STARTED in the tut_sdk_state preference.
      SdkStatus.started = true;
    } catch (Exception ex2) {
      PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
      Class sourceClass = SdkInitializer.serviceClass;
      String logTag = SdkInitializer.TAG;
    }
  }
}
