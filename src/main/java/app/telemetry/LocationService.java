/*
 * Starts and stops location tracking. connectLocationServices registers a local broadcast receiver
 * and configures the shared GoogleLocationService with intervals from the runtime helper, and
 * stopLocationUpdates undoes both. Each location broadcast that arrives after a ten-second warm-up
 * schedules a LocationChange collection. All state is static, so the registration flag and the
 * deadline are shared by every caller, and connect must run before any broadcast can trigger a
 * collection.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.LocationPriorityMapper;
import com.tutelatechnologies.sdk.framework.CollectionTrigger;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.LocationPriority;
import com.tutelatechnologies.sdk.framework.CommonUtils;

public class LocationService {

    private static final String TOKEN = "TNAT_LISTENER_Location";


    /**
     * Epoch milliseconds before which received locations are dropped. It is set only when the
     * receiver is first registered.
     */
    public static long receiverDeadline;

    /**
     * Guards registration so the receiver is added once and removed only while registered.
     */
    public static boolean locationRegistered = false;

    public static BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.logInfoMessage(TOKEN, "new Location Received");

            long currentTime = System.currentTimeMillis();
            // Locations received before the deadline has passed are ignored
            if (currentTime <= receiverDeadline) {
                return;
            }
            try {
                // Failures while scheduling are logged, so a failed broadcast does not escape the
                // receiver.
                q0_2.scheduleCollection(CollectionTrigger.LocationChange, 0L);
            } catch (Exception e) {
                ErrorLogger.logWarningWithCause(TOKEN, "NEW Location Received Error.", e);
            }
        }
    };


    public static String describeLocationConfig() {
        // Builds a bracketed, comma-separated list of the last rounded latitude and longitude,
        // altitude, accuracy and vertical accuracy, such as [lat,lng,alt,acc,vacc]. The char
        // commas append as text because the left operand is already a String.
        return "[" + GoogleLocationService.lastRoundedLat + "," +
                GoogleLocationService.lastRoundedLng + ',' + GoogleLocationService.lastAltitude + ',' +
                GoogleLocationService.lastAccuracy + ',' + GoogleLocationService.lastVerticalAccuracy + ']';
    }

    public static void stopLocationUpdates() {
        ErrorLogger.logInfoMessage(TOKEN, "Removing location services");
        // Unregistering only when the flag is set avoids removing a receiver that was never added,
        // and clearing the flag lets the next connect register again.
        if (locationRegistered && locationReceiver != null) {
            LocalBroadcaster.getInstance(RuntimeState.context).unregisterReceiver(locationReceiver);
            locationRegistered = false;
        }
        // Make sure the helper isn't null
        if (RuntimeState.listener != null) {
            RuntimeState.listener.stopLocationUpdates();

        }
    }


    public static void connectLocationServices(boolean background) {
        ErrorLogger.logInfoMessage(TOKEN, "connect To Location Services ");
        // During a background transition the method loads the stale location, tears everything
        // down and returns. The two log branches differ only in their text.
        if (BackgroundTracker.isBackgroundTransition(BackgroundTracker.currentState)) {

            if (CommonUtils.hasBackgroundLocationPermission(RuntimeState.context)) {
                ErrorLogger.logWarningMessage(TOKEN,
                        "STOPPING LOCATION RECEIVER: BG LOCATION RESTRICTION allowBGLocation: " +
                                TelemetryFlags.networkMode + " turnOffBackgroundCollection : " + !RuntimeState.getHelper().backgroundCollectionEnabled);
            } else {
                ErrorLogger.logInfoMessage(TOKEN, "STOPPING LOCATION RECEIVER: BG LOCATION RESTRICTION");
            }

            GoogleLocationService.loadStaleLocation();
            stopLocationUpdates();

            return;
        }
        if (!background) {
            int status = GoogleLocationService.getAvailability();
            // A measuring state is reset when connecting in the foreground
            if (status == 3) {
                GoogleLocationService.availabilityState = 0;
            }
        }

        if (!locationRegistered) {
            // Sets the warm-up window: registering at time t means broadcasts up to t + 10000 ms
            // are ignored.
            receiverDeadline = System.currentTimeMillis() + 10 * 1000L;//Start timeout
            IntentFilter locationFilter = new IntentFilter("tusdk_10");
            LocalBroadcaster.getInstance(RuntimeState.context).registerReceiver(locationReceiver, locationFilter);
            locationRegistered = true;
        }

        // Helper intervals are in seconds, and multiplying by 1000L converts them to milliseconds
        // in long arithmetic, so 30 becomes 30000.
        long A = RuntimeState.getHelper().activeLocationInterval * 1000L;
        long P = RuntimeState.getHelper().passiveLocationInterval * 1000L;
        if (background) {
            // In the background on API 23 and later, the background interval replaces the active
            // one, while the passive interval is unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                A = RuntimeState.getHelper().backgroundLocationInterval * 1000L;
            }
        }

        ErrorLogger.logDebugMessage(TOKEN, "Init GooglePlayServ - BG:" + background + ",A:" + A + ", P:" + P);

        // The listener is created once and reused on later connects.
        if (RuntimeState.listener == null) {
            RuntimeState.listener = new GoogleLocationService();
        }

        GoogleLocationService service = RuntimeState.listener;
        if (service != null) {
            Context context = RuntimeState.context;
            long minDisplacement = RuntimeState.getHelper().locationMinDisplacement;
            LocationPriority priority = LocationPriorityMapper.fromConfigured(
                    RuntimeState.getHelper().locationPriority);
            boolean useFastInterval = RuntimeState.getHelper().useFastLocationInterval;
            int minIntervalSeconds = background ?
                    RuntimeState.getHelper().backgroundMinLocationInterval :
                    RuntimeState.getHelper().foregroundMinLocationInterval;

            // These flags are set before the connection attempt and stay set if it throws below.
            GoogleLocationService.connectionPending = true;
            GoogleLocationService.stopped = false;

            try {
                service.context = context;
                // Drop clients left from an earlier connection
                if (service.fusedClient != null || service.apiClient != null) {
                    service.stopLocationUpdates();
                }
                // The passive interval becomes the fastest interval, and the active one becomes
                // the regular interval.
                service.fastestInterval = P;
                service.interval = A;
                service.minDisplacement = minDisplacement;
                service.priority = priority;
                service.useFastInterval = useFastInterval;
                service.minIntervalSeconds = minIntervalSeconds;

                // Without location permission no client is created, and only the stale location is
                // loaded.
                if (!CommonUtils.isLocationGranted(context)) {
                    AppLogger.log(LogLevel.WARNING.code, "TUGoogleLocationService",
                            "No Location permissions enabled.", null);
                    GoogleLocationService.loadStaleLocation();
                } else {
                    service.createClient();
                    // Compares the Play Services version constant compiled into the app. At or
                    // above the threshold, updates start right away.
                    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                        service.startLocationUpdates();
                    } else {
                        // On the older path, a disconnected client is asked to connect and the
                        // method returns without starting updates. Updates start here only when
                        // already connected and a client exists.
                        if (!GoogleLocationService.connected) {
                            GoogleApiClient apiClient = service.apiClient;
                            if (apiClient != null) {
                                apiClient.connect();
                                return;
                            }
                        }
                        if (GoogleLocationService.connected && service.apiClient != null) {
                            service.startLocationUpdates();
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.ERROR.code, "TUGoogleLocationService",
                        "Failed connect to Google Play Services", e);
            }
        }
    }
}
