/*
 * Keeps the device's latest location fix in static fields shared by all instances, passes each
 * accepted fix to an event recorder and, when periodic updates are on, sends throttled local
 * broadcasts. createClient picks a client by the Google Play services version code, then
 * updateRequest copies the interval, displacement and priority fields into the LocationRequest.
 * startLocationUpdates must run after createClient, because the newer path returns at once without
 * a client. Every fix, whether from a last-location lookup or from locationCallback, goes through
 * handleLocation under stateLock, which filters mock fixes, validates and rounds coordinates and
 * stamps the change time. On the older path the connection callbacks drive startup: onConnected
 * starts updates, and onConnectionFailed resets most stored values.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.location.zzn;
import com.google.android.gms.internal.location.zzt;
import com.google.android.gms.internal.location.zzz;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.zzad;
import com.google.android.gms.tasks.OnSuccessListener;
import com.opensignal.sdk.common.EventRecorderFactory;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.ExportScheduler;
import com.tutelatechnologies.sdk.framework.LocationPriority;
import com.tutelatechnologies.sdk.framework.LogLevel;
import app.util.ExceptionLogger;

import java.math.BigDecimal;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocationService implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {


    // creating lock for locking logic using this object
    public static final Object LOCK = new Object();

    /**
     * Built by createClient when the version code is below 11717000; stopLocationUpdates sets it
     * back to null so the next createClient builds a new one.
     */
    public com.google.android.gms.common.api.GoogleApiClient apiClient = null;
    /**
     * Built by createClient when the version code is at least 11717000; while it stays null,
     * startLocationUpdates returns without doing anything.
     */
    public FusedLocationProviderClient fusedClient = null;
    /**
     * Created lazily by startLocationUpdates and then reused; it posts task callbacks onto
     * EventDispatcher, so last-location and availability results are handled there.
     */
    public Executor executor = null;
    public Context context = null;
    /**
     * Reconfigured by updateRequest from interval, fastestInterval, minDisplacement and priority,
     * so changes to those fields take effect only after updateRequest runs.
     */
    public com.google.android.gms.location.LocationRequest locationRequest = new com.google.android.gms.location.LocationRequest();
    /**
     * Stops the older client path from requesting updates twice; set in startLocationUpdates and
     * cleared in stopLocationUpdates.
     */
    public boolean requestingUpdates = false;
    /**
     * Smallest displacement in metres given to the request; a negative value makes updateRequest
     * throw.
     */
    public long minDisplacement = 20;
    /**
     * Milliseconds; also the broadcast period in handleLocation when useFastInterval is set, e.g.
     * 10000 lets a broadcast through once 9000 ms have passed.
     */
    public long fastestInterval = 10000;
    /**
     * Milliseconds (900000 is 15 minutes); the default broadcast period in handleLocation.
     */
    public long interval = 900000;
    /**
     * Counts fixes dropped in a row for lying within 500 m of lastMockLocation; reset whenever a
     * new mock fix arrives.
     */
    public int mockSkipCount = 0;
    public LocationPriority priority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Selects fastestInterval instead of interval as the broadcast period in handleLocation.
     */
    public boolean useFastInterval = false;
    /**
     * When above zero, a broadcast also needs more than this many whole seconds since the previous
     * one.
     */
    public int minIntervalSeconds = 0;


    /**
     * Coordinate after rounding to the helper's precision; lastLat holds the raw value used to
     * measure the rounding offset.
     */
    public static double lastRoundedLat;
    public static double lastLat;
    public static double lastRoundedLng;
    public static double lastLng;

    /**
     * Speed, bearing and accuracy hold -16384 when the fix lacks the value and -32768 when the
     * value read is NaN or otherwise unusable; altitude only takes the -16384 case, and vertical
     * accuracy keeps its previous value when a fix has none.
     */
    public static double lastAltitude;
    public static double lastSpeed;
    public static double lastBearing;
    public static double lastAccuracy;
    public static double lastVerticalAccuracy;

    public static boolean connectionPending = false;
    /**
     * True once a client is usable: createClient sets it directly on the newer path or from
     * isConnected on a reused older client, and onConnected sets it after an older client
     * connects; stopLocationUpdates, onConnectionSuspended and a failed createClient clear it.
     */
    public static boolean connected = false;

    /**
     * Fix time from Location.getElapsedRealtimeNanos; elapsedSeconds falls back to it when
     * lastChangeMillis is zero.
     */
    public static long lastChangeNanos = 0;
    /**
     * Wall-clock milliseconds when the last fix was stored; a saved stale location may lack it.
     */
    public static long lastChangeMillis = 0;

    /**
     * 0 before any report, 1 when the provider reports location available, 2 when not, 3 after
     * loadStaleLocation.
     */
    public static int availabilityState = 0;
    /**
     * Set by handleLocation when periodic updates are off; being static, from then on every fix is
     * ignored by all instances.
     */
    public static boolean stopped = false;
    /**
     * Most recent mock fix; later real fixes near it are filtered in handleLocation.
     */
    public static Location lastMockLocation = null;
    /**
     * Guards the static fix fields, lastMockLocation, stopped and the broadcast time inside
     * handleLocation; createClient locks LOCK instead.
     */
    public static final Object stateLock = new Object();
    /**
     * SystemClock.elapsedRealtime of the last broadcast, or of the first fix when none has been
     * sent; zero until the first fix handled with periodic updates on.
     */
    public static long lastBroadcastElapsed = 0;

    static {
        // Every stored value starts at -32768, the value hasLastLocation treats as no location.
        double d = -32768;
        lastRoundedLat = d;
        lastLat = d;
        lastRoundedLng = d;
        lastLng = d;
        lastAltitude = d;
        lastSpeed = d;
        lastBearing = d;
        lastAccuracy = d;
        lastVerticalAccuracy = d;
        connectionPending = false;
        connected = false;
        lastChangeNanos = 0;
        lastChangeMillis = 0;
    }

    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Uses the same 1 and 2 encoding as the availability read in startLocationUpdates, so
            // both sources write one shared state.
            GoogleLocationService.availabilityState = locationAvailability.isLocationAvailable() ? 1 : 2;
            AppLogger.log(LogLevel.DEBUG.code, "TUGoogleLocationService", new StringBuilder("Location up to date = ").append(GoogleLocationService.availabilityState).toString(), (Exception) null);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest fix of a batch is handled; earlier locations in the result are
            // dropped.
            GoogleLocationService.this.handleLocation(locationResult.getLastLocation());
        }
    };

    public static int elapsedSeconds() {
        // Prefers wall-clock time when lastChangeMillis is set, else elapsed-realtime nanoseconds
        // divided by 1e9; e.g. a fix stored 12500 ms ago by the clock gives 12.
        int i = (int) (lastChangeMillis > 0 ? (System.currentTimeMillis() - lastChangeMillis) / 1000 : (SystemClock.elapsedRealtimeNanos() - lastChangeNanos) / 1000000000);
        // A negative difference, such as after the device clock moves back, yields -32768.
        return i < 0 ? -32768 : i;
    }

    /**
     * False before any fix, after onConnectionFailed, or while either rounded coordinate holds
     * -32768; the -16384 stored for out-of-range values counts as present.
     */
    public static boolean hasLastLocation() {
        return lastRoundedLat != -32768 && lastRoundedLng != -32768;
    }

    /**
     * Bounds are inclusive: 90 and -180 pass, 90.0001 fails.
     */
    public static boolean isValidLatLng(double lat, double lng) {
        return -90.0d <= lat && lat <= 90.0d && -180.0d <= lng && lng <= 180.0d;
    }

    public static int getAvailability() {
        // Returns 3 while the app is in the background and RuntimeState.context is non-null;
        // otherwise the last state from the callbacks or loadStaleLocation.
        return (!BackgroundTracker.isBackgroundState() || CommonUtils.isNull(RuntimeState.context)) ? availabilityState : 3;
    }

    public static void loadStaleLocation() {
        // The state becomes 3 even when no saved location exists or it fails to parse.
        availabilityState = 3;
        // A null string from prefs key loc_8 leaves every stored value untouched.
        String stringPrefOrDefault = PrefStore.getStringPrefOrDefault(RuntimeState.context, "loc_8", null);
        if (stringPrefOrDefault != null) {
            try {
                JSONObject jsonObject = new JSONObject(stringPrefOrDefault);
                // Only the rounded coordinates are restored; lastLat and lastLng keep their
                // previous values.
                lastRoundedLat = jsonObject.getDouble("lastKnownLat");
                lastRoundedLng = jsonObject.getDouble("lastKnownLng");
                lastSpeed = jsonObject.getDouble("lastKnownSpeed");
                lastAltitude = jsonObject.getDouble("lastKnownAltitude");
                lastBearing = jsonObject.getDouble("lastKnownBearing");
                lastAccuracy = jsonObject.getDouble("lastKnownHorizontalAccuracy");
                lastVerticalAccuracy = jsonObject.getDouble("lastKnownVerticalAccuracy");
                lastChangeNanos = jsonObject.getLong("lastLocationChange");
                // Without the device-time key, lastChangeMillis keeps its value, and if that is
                // zero elapsedSeconds uses the restored nanosecond stamp.
                if (jsonObject.has("lastLocationChangeInDeviceTime")) {
                    lastChangeMillis = jsonObject.getLong("lastLocationChangeInDeviceTime");
                }
            } catch (JSONException e) {
                // Keys are read in order, so a missing or bad key leaves the fields read before it
                // updated and the later ones at their old values.
                ErrorLogger.logWarningMessage("TUGoogleLocationService", new StringBuilder("Error retrieving stale location: ").append(e.getMessage()).toString());
            }
        }
    }

    public final double roundCoordinate(double value) {
        try {
            // Rounds to the helper's precision in decimal places with rounding mode 4 (HALF_UP);
            // e.g. precision 3 turns 51.50049 into 51.5 and 51.5005 into 51.501.
            return BigDecimal.valueOf(value).setScale(RuntimeState.getHelper().precision, 4).doubleValue();
        } catch (Exception unused) {
            // An invalid scale or any other error returns the value unrounded.
            return value;
        }
    }


    /**
     * Runs under stateLock so the static fields are written as one set; a null fix, or any call
     * after stopped is set, returns with no change, and an exception is logged with the fields
     * left partly updated.
     */
    public final void handleLocation(Location location) {
        synchronized (stateLock) {
            if (!stopped) {
                if (location != null) {
                    try {
                        // A mock fix is remembered and not reported
                        if (location.isFromMockProvider()) {
                            lastMockLocation = location;
                            this.mockSkipCount = 0;
                            return;
                        }
                        // Fixes close to the last mock fix are skipped, at most five in a row
                        if (lastMockLocation != null && location.distanceTo(lastMockLocation) < 500.0f) {
                            // Counter values 0 through 4 each drop one fix, so five nearby fixes
                            // are skipped and the sixth clears lastMockLocation and is processed.
                            if (this.mockSkipCount < 5) {
                                this.mockSkipCount++;
                                return;
                            }
                            lastMockLocation = null;
                        }
                        // Taken before any processing, so the broadcast throttle measures from
                        // when the fix was handled.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (!(location.getLatitude() >= -90.0d && location.getLatitude() <= 90.0d)) {
                            // An out-of-range latitude stores -16384 in both fields; NaN also
                            // fails the range test and ends up here.
                            lastLat = -16384;
                            lastRoundedLat = -16384;
                        } else {
                            lastLat = location.getLatitude();
                            // A negative precision disables rounding, so the raw value is stored
                            // in both fields.
                            lastRoundedLat = RuntimeState.getHelper().precision >= 0 ? roundCoordinate(lastLat) : lastLat;
                        }
                        if (!(location.getLongitude() >= -180.0d && location.getLongitude() <= 180.0d)) {
                            lastLng = -16384;
                            lastRoundedLng = -16384;
                        } else {
                            lastLng = location.getLongitude();
                            lastRoundedLng = RuntimeState.getHelper().precision >= 0 ? roundCoordinate(lastLng) : lastLng;
                        }
                        if (location.hasAltitude()) {
                            lastAltitude = location.getAltitude();
                        } else {
                            lastAltitude = -16384;
                        }
                        if (location.hasSpeed()) {
                            lastSpeed = location.getSpeed();
                            if (Double.isNaN(lastSpeed)) {
                                lastSpeed = -32768;
                            }
                        } else {
                            lastSpeed = -16384;
                        }
                        if (location.hasBearing()) {
                            lastBearing = (double) location.getBearing();
                            if (Double.isNaN(lastBearing)) {
                                lastBearing = -32768;
                            }
                        } else {
                            lastBearing = -16384;
                        }
                        if (location.hasAccuracy()) {
                            lastAccuracy = (double) location.getAccuracy();
                            // Negative or NaN accuracy becomes -32768, which also skips the
                            // rounding adjustment below.
                            if (!(lastAccuracy >= 0.0d)) {
                                lastAccuracy = -32768;
                            }
                            // With rounded coordinates, the rounding offset is added to the accuracy
                            if (!(RuntimeState.getHelper().precision < 0 || !(lastAccuracy >= 0.0d) || !hasLastLocation())
                                    && lastRoundedLat != -16384 && lastRoundedLng != -16384) {
                                // The offset is the distance between the raw and rounded points;
                                // e.g. accuracy 10 m with latitude 51.50049 rounded to 51.5 adds
                                // roughly 54 m, giving about 64.
                                Location actualLocation = new Location("Actual Loc");
                                actualLocation.setLatitude(lastLat);
                                actualLocation.setLongitude(lastLng);
                                Location roundedLocation = new Location("Rounded Loc");
                                roundedLocation.setLatitude(lastRoundedLat);
                                roundedLocation.setLongitude(lastRoundedLng);
                                lastAccuracy = lastAccuracy + ((double) actualLocation.distanceTo(roundedLocation));
                            }
                        } else {
                            lastAccuracy = -16384;
                        }
                        // Vertical accuracy needs API 26 (SDK_INT above 25); on older devices, or
                        // when the fix lacks it, the previous value stays.
                        if (Build.VERSION.SDK_INT > 25 && location.hasVerticalAccuracy()) {
                            lastVerticalAccuracy = (double) location.getVerticalAccuracyMeters();
                            if (lastVerticalAccuracy == 0.0d || Double.isNaN(lastVerticalAccuracy)) {
                                lastVerticalAccuracy = -32768;
                            }
                        }
                        // The nanosecond stamp comes from the fix itself, while the millisecond
                        // stamp is when it was handled.
                        lastChangeNanos = location.getElapsedRealtimeNanos();
                        lastChangeMillis = System.currentTimeMillis();
                        // Each accepted fix is recorded here, whether or not a broadcast follows.
                        EventRecorderFactory.a(lastRoundedLat, lastRoundedLng, lastAltitude, lastSpeed, lastBearing, lastAccuracy, lastVerticalAccuracy, lastChangeNanos, lastChangeMillis);
                        // periodicUpdates counts as false when unset, which leads to the stop
                        // branch below.
                        if (CommonUtils.orDefault(RuntimeState.getHelper().periodicUpdates, false)) {
                            long updateInterval = this.useFastInterval ? this.fastestInterval : this.interval;
                            // The first fix only starts the throttle clock and is not broadcast.
                            if (lastBroadcastElapsed == 0) {
                                lastBroadcastElapsed = elapsedRealtime;
                                return;
                            }
                            long sinceLast = elapsedRealtime - lastBroadcastElapsed;
                            // Allows 1000 ms of slack; e.g. interval 900000 broadcasts once 899000
                            // ms have passed, while with the 10000 ms fast interval and
                            // minIntervalSeconds 30 a fix 20000 ms later still fails, since 20 is
                            // not above 30.
                            boolean shouldBroadcast = sinceLast >= updateInterval - 1000;
                            if (shouldBroadcast && this.minIntervalSeconds > 0) {
                                shouldBroadcast = sinceLast / 1000 > ((long) this.minIntervalSeconds);
                            }
                            if (shouldBroadcast) {
                                lastBroadcastElapsed = elapsedRealtime;
                                // Sends tusdk_10 through LocalBroadcaster for this.context.
                                LocalBroadcaster.getInstance(this.context).sendBroadcast(new Intent().setAction("tusdk_10"));
                                return;
                            }
                            return;
                        }
                        // With periodic updates off, the first accepted fix stops all later
                        // handling and calls ExportScheduler.schedule(false, true).
                        stopped = true;
                        ExportScheduler.schedule(false, true);
                    } catch (Exception e) {
                        AppLogger.log(LogLevel.WARNING.code, "TUGoogleLocationService", "Error during updating location: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
    /**
     * Sets up the location client under LOCK and then rebuilds the request; any exception,
     * including a null dispatcher handler or a negative displacement from updateRequest, is logged
     * and leaves connected false.
     */
    public final void createClient() {
        synchronized (LOCK) {
            try {
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                    if (this.fusedClient == null) {
                        this.fusedClient = new FusedLocationProviderClient(this.context);
                    }
                    // The newer client has no connect step, so it is marked usable at once.
                    connectionPending = false;
                    connected = true;
                } else if (this.apiClient == null) {
                    // The older client is not usable until onConnected runs.
                    connected = false;
                    com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this.context);
                    builder.zaq.add(this);
                    builder.zar.add(this);
                    builder.addApi(LocationServices.API);
                    // The older client's callbacks run on the looper of EventDispatcher's handler;
                    // a null handler makes checkNotNull throw into the catch below.
                    Handler serviceHandler = EventDispatcher.handler;
                    Preconditions.checkNotNull(serviceHandler, "Handler must not be null");
                    builder.zan = serviceHandler.getLooper();
                    this.apiClient = builder.build();
                } else {
                    // A reused older client reports its live connection state.
                    connected = this.apiClient.isConnected();
                }
                // Runs on each branch so the request matches the current fields before
                // startLocationUpdates uses it.
                updateRequest();
            } catch (Exception e) {
                AppLogger.log(LogLevel.WARNING.code, "TUGoogleLocationService", "Failed to retrieve Google Play Service client", e);
                connected = false;
            }
        }
    }


    /**
     * Copies interval, fastestInterval, minDisplacement and priority into locationRequest,
     * creating it first if null; it takes no lock of its own.
     */
    public final void updateRequest() {
        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
        }
        this.locationRequest.setInterval(this.interval);
        this.locationRequest.setFastestInterval(this.fastestInterval);
        com.google.android.gms.location.LocationRequest request = this.locationRequest;
        float displacement = (float) this.minDisplacement;
        if (displacement < 0.0f) {
            // Thrown before the priority is set, so the request keeps the new intervals but its
            // old priority; createClient catches it.
            throw new IllegalArgumentException("invalid displacement: " + displacement);
        } else {
            request.zzg = displacement;
            this.locationRequest.setPriority(this.priority.getCode());
        }
    }

    @SuppressLint("MissingPermission")
    public final void startLocationUpdates() {
        try {
            Looper myLooper = Looper.myLooper();
            if (myLooper == null) {
                myLooper = EventDispatcher.getLooper();
            }
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                FusedLocationProviderClient fusedLocationProviderClient = this.fusedClient;
                if (fusedLocationProviderClient != null) {
                    if (this.executor == null) {
                        this.executor = new Executor() {
                            @Override
                            public void execute(Runnable runnable) {
                                try {
                                    EventDispatcher.post(runnable);
                                } catch (Exception e) {
                                    AppLogger.log(LogLevel.ERROR.code, "TUGoogleLocationService", new StringBuilder("Error getting last location: ").append(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE).append(", ").append(e.getMessage()).toString(), e);
                                }
                            }
                        };
                    }
                    // The result arrives on EventDispatcher through the executor; a null location
                    // is ignored by handleLocation.
                    fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this.executor, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            GoogleLocationService.this.handleLocation(location);
                        }
                    });
                    // Reads the current location availability
                    TaskApiCall.Builder builder = new TaskApiCall.Builder<>();
                    builder.zaa = zzad.zza;
                    builder.zad = 2416;
                    this.fusedClient.doRead(builder.build()).addOnSuccessListener(this.executor, new OnSuccessListener<LocationAvailability>() {
                        @Override
                        public void onSuccess(LocationAvailability locationAvailability) {
                            GoogleLocationService.availabilityState = locationAvailability.isLocationAvailable() ? 1 : 2;
                            AppLogger.log(LogLevel.DEBUG.code, "TUGoogleLocationService", new StringBuilder("Location up to date = ").append(GoogleLocationService.availabilityState).toString(), (Exception) null);
                        }
                    });
                    // Without a looper no updates are requested, though the last-location and
                    // availability reads still run.
                    if (myLooper != null) {
                        this.fusedClient.requestLocationUpdates(this.locationRequest, this.locationCallback, myLooper);
                    }
                } else {
                    // No client yet, so createClient must run first.
                    return;
                }
            } else {
                FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
                // The older API returns the last location synchronously; a null result is ignored
                // by handleLocation.
                handleLocation(((zzz) fusedLocationProviderApi).getLastLocation(this.apiClient));
                // Updates are requested once per connection; requestingUpdates blocks repeats
                // until stopLocationUpdates clears it.
                if (connected && !this.requestingUpdates && myLooper != null) {
                    com.google.android.gms.common.api.GoogleApiClient googleApiClient = this.apiClient;
                    com.google.android.gms.location.LocationRequest request = this.locationRequest;
                    LocationCallback callback = this.locationCallback;
                    googleApiClient.execute(new zzt(googleApiClient, request, callback, myLooper));
                    this.requestingUpdates = true;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Error start location updates: "), LogLevel.ERROR.code, "TUGoogleLocationService", e);
        }
    }


    /**
     * Unsubscribes locationCallback; on the older path it also disconnects and drops apiClient so
     * the next createClient builds a new client, and connected is cleared on both paths unless an
     * exception comes first.
     */
    public void stopLocationUpdates() {

        try {
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                if (this.fusedClient != null) {
                    this.fusedClient.removeLocationUpdates(this.locationCallback);
                }
            } else if (connected && this.requestingUpdates) {
                com.google.android.gms.common.api.GoogleApiClient googleApiClient = this.apiClient;
                googleApiClient.execute(new zzn(googleApiClient, this.locationCallback));
                this.apiClient.disconnect();
                this.apiClient = null;
                this.requestingUpdates = false;
            }
            connected = false;
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Error remove location updates: "), LogLevel.WARNING.code, "TUGoogleLocationService", e);
        }
    }

    /**
     * On the older path, marks the client usable, broadcasts tusdk_11 and starts updates; ignored
     * when apiClient is null, such as after stopLocationUpdates.
     */
    @Override
    @Deprecated
    public void onConnected(Bundle bundle) {
        try {
            if (this.apiClient == null) {
                return;
            }
            connectionPending = false;
            connected = true;
            LocalBroadcaster.getInstance(this.context).sendBroadcast(new Intent().setAction("tusdk_11"));
            startLocationUpdates();
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Error in GooglePlay onConnected: "), LogLevel.WARNING.code, "TUGoogleLocationService", e);
        }
    }

    /**
     * Resets connectionPending and the rounded coordinates, altitude, accuracy, speed and bearing
     * to -32768, so hasLastLocation turns false, while lastLat, lastLng and vertical accuracy
     * stay. A resolution is launched with request code 9000 only when one exists and context is an
     * Activity; otherwise the outcome is just logged.
     */
    @Override
    @Deprecated
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.log(LogLevel.INFO.code, "TUGoogleLocationService", new StringBuilder("Connection failed: ConnectionResult.getErrorCode() = ").append(connectionResult.zzb).toString(), (Exception) null);
        connectionPending = false;
        lastRoundedLat = -32768;
        lastRoundedLng = -32768;
        lastAltitude = -32768;
        lastAccuracy = -32768;
        lastSpeed = -32768;
        lastBearing = -32768;
        if (connectionResult.hasResolution()) {
            try {
                if (this.context instanceof Activity) {
                    AppLogger.log(LogLevel.INFO.code, "TUGoogleLocationService", "Failed but starting resolution", (Exception) null);
                    ((Activity) this.context).startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), 9000, (Intent) null, 0, 0, 0);
                } else {
                    AppLogger.log(LogLevel.INFO.code, "TUGoogleLocationService", "Failed and not starting resolution", (Exception) null);
                }
            } catch (Exception e) {
                AppLogger.log(LogLevel.INFO.code, "TUGoogleLocationService", "Failed and error trying to find resolution:", e);
            }
        } else {
            AppLogger.log(LogLevel.INFO.code, "TUGoogleLocationService", "Failed and no resolution.", (Exception) null);
        }
    }

    /**
     * Marks the client unusable and asks the older client to reconnect, which calls onConnected
     * again on success.
     */
    @Override
    @Deprecated
    public void onConnectionSuspended(int cause) {
        connected = false;
        if (this.apiClient != null) {
            this.apiClient.connect();
        }
    }
}
