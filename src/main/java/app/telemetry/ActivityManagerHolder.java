/*
 * Static instance slot, plus the RuntimeState context captured at construction and an
 * ActivityManager that starts null.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.content.Context;

public class ActivityManagerHolder {

    public static ActivityManagerHolder instance;

    public final Context context = RuntimeState.context;

    public ActivityManager activityManager = null;
}
