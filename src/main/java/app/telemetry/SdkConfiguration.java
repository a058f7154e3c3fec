/*
 * Holds the permission list the SDK requires and writes the soft and hard file size limits, in
 * bytes, to preferences through PrefStore using the runtime context.
 */
package app.telemetry;

import android.Manifest;

/**
 * Stores the file size limits of the SDK system configuration.
 */
public class SdkConfiguration {
    
    public static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET,
        Manifest.permission_group.LOCATION
    };
    
    public static void setSoftFileSizeLimit(long sizeBytes) {
        // RuntimeState.context must be set before this is called; the key string is stored exactly
        // as written.
        PrefStore.setLongPref(RuntimeState.context, "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()", sizeBytes);
    }

    public static void setHardFileSizeLimit(long sizeBytes) {
        PrefStore.setLongPref(RuntimeState.context, "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()", sizeBytes);
    }
}
