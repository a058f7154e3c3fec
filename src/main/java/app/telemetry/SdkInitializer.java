/*
 * Starts the bundled measurement service only after a chain of checks and a deployment-key
 * handshake. initialize checks the context, the manifest entry and the permissions, then queues
 * InitTask. InitTask's canStart call works out with other SDKs on the device, through the shared
 * multi-SDK preferences, whether this SDK (id 16) may take the initializing slot. If it may,
 * requestKey either reuses the stored deployment key or registers keyReceiver and asks
 * DeploymentKeyRegistration for one. keyReceiver retries on failure; on success applyKey stores
 * the key, registers natReceiver and hands the key to q0_2.i, and natReceiver then starts or
 * schedules the service and reports through sendKeyStatus. The receivers' registered flags and the
 * initializing flag are shared state that keeps each receiver registered at most once and only one
 * key request in flight.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.q0_2;
import com.tutelatechnologies.sdk.framework.Constants;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.SdkStatus;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance owns keyReceiver, packageReceiver, their flags and the initializing flag.
 * natReceiver and serviceClass are static, so every instance in the process shares them.
 */
public class SdkInitializer implements SdkModule {

    /**
     * The service class the SDK runs in
     */
    public static Class<?> serviceClass = TutelaSDKService.class;

    public static final String TAG = SdkInitializer.class.getName();

    /**
     * Receives and broadcasts proper status of the NAT SDK
     */
    public static final BroadcastReceiver natReceiver = new BroadcastReceiver() {
        // Handles the NAT_6 local broadcast that registerNatReceiver subscribes to. If extra NAT_7
        // is true it launches the service and waits for it to show up; otherwise it resets the
        // start state. In both cases the outcome goes out through sendKeyStatus.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver one-shot, and it clears
            // TelemetryFlags.reportingEnabled so that a later applyKey can register it again.
            unregisterInitReceiver(context);
            try {
                final String SDK_STATE = "tut_sdk_state";
                boolean running = intent.getBooleanExtra("NAT_7", false);
                if (running) {
                    // Below API 26 the service is started directly. From API 26 background service
                    // starts are restricted, so the service class is scheduled as a periodic
                    // JobScheduler job instead.
                    if (Build.VERSION.SDK_INT < 26) {
                        try {
                            context.startService(new Intent(context.getApplicationContext(), serviceClass));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    } else {
                        // Schedule the service as a periodic job
                        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                        if (jobScheduler != null) {
                            // Cancelling the same job id before scheduling replaces any earlier
                            // schedule instead of adding a second job.
                            jobScheduler.cancel(11195028);
                            ComponentName component = new ComponentName(context, serviceClass);
                            JobInfo.Builder builder = new JobInfo.Builder(11195028, component);
                            // 900000 ms is 15 minutes, the shortest period JobScheduler accepts
                            // for a periodic job.
                            builder.setPeriodic(900000L);
                            jobScheduler.schedule(builder.build());
                        }
                    }

                    // SDK might not be fully initialized yet so waiting for it.
                    long timeout = System.currentTimeMillis() + 5000;
                    // Polls every 250 ms with isServiceRunning, requiring both the package and the
                    // full class name to match, until a five-second deadline. Example: the service
                    // appears 700 ms in, so the checks at about 0, 250 and 500 ms fail and the
                    // check at about 750 ms succeeds, leaving running true. If the deadline passes
                    // first, CommonUtils.onServiceStartFailed is called and running stays false.
                    do {
                        running = isServiceRunning(context, true, true);
                        if (!running) {
                            if (System.currentTimeMillis() > timeout) {
                                CommonUtils.onServiceStartFailed(context, false);
                                break;
                            }
                            Thread.sleep(250);
                        }
                    } while (!running);
                } else {
                    // When NAT_7 is false, the initializing-SDK slot is released (-1) so another
                    // SDK can claim it, SdkStatus is cancelled and the state preference is marked
                    // NOT_STARTED.
                    SdkPrefs.saveInitializingSdk(context, -1);
                    SdkStatus.cancel(context);
                    PrefStore.setStringPref(context, SDK_STATE, "NOT_STARTED");
                }
                // running now holds the polled result, so a start that timed out is reported as
                // false even though the start was attempted.
                sendKeyStatus(context, running);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, skips sendKeyStatus, so no status
                // broadcast goes out in that case.
                e.printStackTrace();
            }
        }
    };

    /**
     * Whether the key receiver is currently registered
     */
    public boolean receiverRegistered = false;

    /**
     * Values in milliseconds for how often we should retry a registration
     * If the preference value exceeds the length of this array we will stop retrying.
     */
    public final int[] retryDelays = {2000, 4000};

    /**
     * The configuration with which you intend to start the SDK.
     */
    public SessionConfig apiConfig = new SessionConfig("thecrowd", null);

    /**
     * Flag indicating a deployment key request is in progress
     */
    public volatile boolean initializing = false;

    /**
     * Receiver that helps us retry getting registered if a registration fails.
     */
    public final BroadcastReceiver keyReceiver = new BroadcastReceiver() {

        // Receives the outcome of a deployment-key request, which requestKey subscribes to under
        // action tusdk_14, as a PhoneRequest in extra tusdk_15.
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable serializable = intent.getExtras().getSerializable("tusdk_15");
            try {
                if (serializable instanceof PhoneRequest) {
                    final PhoneRequest realRequest = (PhoneRequest) serializable;
                    // On success the retry counter is reset and the validated key is cleared. The
                    // API key in description is saved as lastApiKey, which lets requestKey skip
                    // registration next time for the same key, and the deployment key in label is
                    // applied.
                    if (realRequest.getEnabled()) {
                        SdkPrefs.putString(realRequest.context, null, "GetDKFromKeyRetryAttempts", "0");
                        DeploymentKeyRegistration.validatedKey = "";
                        SdkPrefs.putString(context, null, "lastApiKey", realRequest.description);
                        applyKey(context, realRequest.label);
                    } else {
                        // On failure the persisted attempt count decides the next step. While it
                        // is below retryDelays.length (2), a delayed retry is scheduled and the
                        // method returns early, leaving keyReceiver registered to hear the retry's
                        // answer. Example: a count of "0" retries after 2000 ms, "1" after 4000
                        // ms, and "2" gives up.
                        int retryCount = getRetryCount(realRequest.context);
                        if (retryCount < retryDelays.length) {
                            retry(realRequest);
                            return;
                        }

                        // Giving up resets the counter and the validated key and clears
                        // initializing, so a new requestKey can run. It then marks the state
                        // NOT_STARTED, broadcasts a false status and releases the initializing
                        // slot.
                        SdkPrefs.putString(realRequest.context, null, "GetDKFromKeyRetryAttempts", "0");
                        DeploymentKeyRegistration.validatedKey = "";
                        initializing = false;
                        PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
                        sendKeyStatus(context, realRequest.getEnabled());
                        SdkPrefs.saveInitializingSdk(context, -1);
                    }
                } else {
                    // A payload that is not a PhoneRequest ends the attempt. keyReceiver and
                    // natReceiver are unregistered and the slot is released, with no status
                    // broadcast.
                    try {
                        if (receiverRegistered) {
                            LocalBroadcaster.getInstance(context).unregisterReceiver(keyReceiver);
                            receiverRegistered = false;
                        }
                    } catch (Exception e) {
                    }
                    SdkPrefs.saveInitializingSdk(context, -1);
                    if (TelemetryFlags.reportingEnabled) {
                        unregisterInitReceiver(context);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Remove the receiver from memory aka garbage collection
            try {
                if (receiverRegistered) {
                    LocalBroadcaster.getInstance(context).unregisterReceiver(keyReceiver);
                    receiverRegistered = false;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Helper method to help us retry registration.
         */
        public final void retry(PhoneRequest req) {
            // Copies the request into a new PhoneRequest and schedules DkRetryTask with the delay
            // indexed by the current retry count. onReceive calls this only while that count is
            // below retryDelays.length, so the index stays in range.
            try {
                EventDispatcher.schedule(
                        new DkRetryTask(
                                SdkInitializer.this,
                                new PhoneRequest(
                                        req.context,
                                        req.label,
                                        req.description,
                                        req.secure,
                                        req.prefix,
                                        req.verbose)),
                        retryDelays[getRetryCount(req.context)]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True while packageReceiver is registered with the context. canStart sets it, and the
     * receiver clears it when it handles a matching broadcast.
     */
    public boolean sdkReceiverRegistered = false;
    /**
     * Listens for the tusdk_45 broadcast that canStart subscribes to when another SDK's service is
     * already running. The broadcast names a target package in tusdk_49, and only broadcasts
     * naming this app's package are acted on.
     */
    public final BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String packageName = intent.getStringExtra("tusdk_49");
                //if extra is not ment for us then don't do anything.
                if (!packageName.equals(context.getPackageName())) {
                    return;
                }
                // Unregistering on the first matching broadcast makes this receiver one-shot.
                if (sdkReceiverRegistered) {
                    if (packageReceiver != null) {
                        context.unregisterReceiver(packageReceiver);
                    }
                    sdkReceiverRegistered = false;
                }
                // NAT_12 picks the path. True applies the supplied key directly through
                // useStoredKey; false runs a full deployment-key request through requestKey.
                final boolean nfc = intent.getBooleanExtra("NAT_12", false);
                final String key = intent.getStringExtra("NAT_10");
                final String sdkName = intent.getStringExtra("NAT_11");

                // Clear pref files if another SDK ran last
                if (16 != SdkPrefs.getLastRunningSdkId(context)) {
                    clearPrefs(context);
                }

                // The chosen path runs one second later on EventDispatcher, and any exception it
                // throws is swallowed.
                long delay = 1000L;
                EventDispatcher.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!nfc) {
                                requestKey(SdkInitializer.this, key, sdkName, context);
                            } else {
                                useStoredKey(SdkInitializer.this, context, key);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, delay);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Requests a deployment key unless the stored one belongs to this API key
    public static void requestKey(SdkInitializer sdkInitializer, String key, String sdkName, Context context) {
        // If a package-matched service is already running there is nothing to request, so only the
        // initializing slot is released.
        if (isServiceRunning(context, true, false)) {
            SdkPrefs.saveInitializingSdk(context, -1);
        } else {
            // Registration is skipped only when the stored lastApiKey equals key and a non-empty
            // deployment key is stored; that stored key is then applied. Example: lastApiKey "A",
            // key "A" and stored key "d1" call applyKey with "d1", while key "B" starts a new
            // registration.
            String lastKnownApiKey = SdkPrefs.getGlobalString(context, "lastApiKey");
            String lastKnownDKKey = SdkPrefs.getDeploymentKey(context);
            if (lastKnownApiKey == null || !lastKnownApiKey.equals(key) || lastKnownDKKey == null || lastKnownDKKey.equals("")) {
                // initializing keeps a second request from starting while one is in flight; until
                // it is cleared, calls that need a new key do nothing. It is cleared by applyKey,
                // by keyReceiver when it gives up, and by the canStartSdk failure just below.
                if (!sdkInitializer.initializing) {
                    sdkInitializer.initializing = true;
                    // DK registration
                    if (!CommonUtils.canStartSdk()) {
                        sdkInitializer.initializing = false;
                        PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
                        sendKeyStatus(context, false);
                    } else {
                        // Start key validation, and start collecting when receives callback
                        if (!sdkInitializer.receiverRegistered) {
                            // register key receiver
                            IntentFilter keyIntentFilter = new IntentFilter("tusdk_14");
                            LocalBroadcaster.getInstance(context).registerReceiver(sdkInitializer.keyReceiver, keyIntentFilter);
                            sdkInitializer.receiverRegistered = true;
                        }

                        if (sdkName != null) {
                            DeploymentKeyRegistration.registerDeploymentKey(context, key, sdkName);
                        } else {
                            DeploymentKeyRegistration.registerDeploymentKey(context, key, null);
                        }
                    }
                }
            } else {
                // Run continuous collection with last key
                sdkInitializer.applyKey(context, lastKnownDKKey);
            }
        }
    }

    /**
     * Applies the key as given, without a registration round trip, unless the service is already
     * running; in that case only the slot is released.
     */
    public static void useStoredKey(SdkInitializer sdkInitializer, Context context, String key) {
        if (isServiceRunning(context, true, false)) {
            SdkPrefs.saveInitializingSdk(context, -1);
        } else {
            sdkInitializer.applyKey(context, key);
        }
    }

    /**
     * Decides whether this SDK (id 16) may start, using the multi-SDK preferences it shares with
     * other SDKs. Besides returning true or false it may claim or release the initializing slot,
     * record the behaviour time, reset the id lists, clear another SDK's preferences, or register
     * packageReceiver and schedule a deferred task while another service runs. It returns true
     * only on the final branch, when no matching service is running.
     */
    public static boolean canStart(SdkInitializer sdkInitializer, Context context, String key, String sdkName, boolean installCarrierBuild) {
        boolean shouldStart = false;
        // Starting is skipped when TNAT_SDK is present but has no getSdkId method
        boolean coreMetricsRemoved = false;
        // The reflection probe turns the whole check off only when the TNAT_SDK class loads but
        // has no public method whose name contains getSdkId. If the class is absent, the exception
        // leaves the flag false and the checks go ahead.
        try {
            Class<?> c = Class.forName("com.tutelatechnologies.nat.sdk.TNAT_SDK");
            coreMetricsRemoved = true;
            Method[] methods = c.getMethods();
            for (Method m : methods) {
                if (m.getName().contains("getSdkId")) {
                    coreMetricsRemoved = false;
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        if (!coreMetricsRemoved) {
            final String LAST_RUNNING_SDK_NAME = "LastRunningSDKNamePref";
            String lastRunningSDKname = SdkPrefs.getPrefString(context, SdkPrefs.getMultiSdkPrefsName(context),
                    LAST_RUNNING_SDK_NAME);

            // A stored last-running SDK class name that no longer loads causes the initialization
            // id list to be reset to the joined form of an empty list and the stored name to be
            // cleared.
            if (lastRunningSDKname != null && !lastRunningSDKname.equals("")) {
                try {
                    Class.forName(lastRunningSDKname);
                } catch (Exception e) {
                    ArrayList<String> startupSDKList = new ArrayList<String>();

                    String sdkIDlist = SdkPrefs.joinIds(startupSDKList);
                    SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context),
                            "InitializationSDKIdList", sdkIDlist);
                    SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context),
                            LAST_RUNNING_SDK_NAME, "");
                }
            }

            // The slot is claimed with id 16 only when it is free (-1), so another SDK's claim is
            // left alone.
            if (SdkPrefs.getInitializingSdkPref(context) == -1) {
                SdkPrefs.saveInitializingSdk(context, 16);
            }

            String lastSDKFailTimeString = SdkPrefs.getPrefString(context, SdkPrefs.getMultiSdkPrefsName(context),
                    "com.tutelatechnologies.Last_SDK_Fail_Time");

            // Fail-time back-off: a failure recorded less than two days ago blocks the start, and
            // this SDK's hold on the slot is released. Example: with a failure at time T, a call
            // at T plus one day returns false, while a call at T plus three days clears the fail
            // time and continues.
            if (lastSDKFailTimeString != null && !lastSDKFailTimeString.equals("")) {

                long l = Long.parseLong(lastSDKFailTimeString);

                // add backoff time of two days to last failed time to generate next available start time
                l = l + 172800000L;

                if (System.currentTimeMillis() < l) {
                    String errorMessage = "API key failure, next available init: " + l;
                    System.out.println(errorMessage);
                    if (SdkPrefs.getInitializingSdkPref(context) == 16) {
                        SdkPrefs.saveInitializingSdk(context, -1);
                    }

                    return shouldStart;
                } else {
                    String value = "";
                    SdkPrefs.saveLastFailTime(context, value);
                }

            }

            // addSdkId makes sure 16 is in the initialization list and refreshes the sorted
            // priority list before that list is read below.
            sdkInitializer.addSdkId(context, 16);
            int initializingSdkID = SdkPrefs.getInitializingSdkPref(context);
            String priorityList = SdkPrefs.getPrefString(context, SdkPrefs.getMultiSdkPrefsName(context),
                    "SortedPriorityIdList");
            ArrayList<String> priorityIdList = SdkPrefs.parseIdList(priorityList);

            // Another SDK comes first when the priority list is empty but a different id holds the
            // slot, or when the list's first entry is not "16". Example: ["12","16"] blocks, and
            // so does an empty list with slot 12. An empty list with slot 16 or -1 does not block.
            if ((priorityIdList.isEmpty() && initializingSdkID != -1
                    && !String.valueOf(16).equals(String.valueOf(initializingSdkID)))
                    || (!priorityIdList.isEmpty() && !priorityIdList
                    .get(0).equals(String.valueOf(16)))) {

                String lastRunningSDKBehaviorTimeString = SdkPrefs.getPrefString(
                        context, SdkPrefs.getMultiSdkPrefsName(context),
                        "LAST_RUNNING_SDK_BEHAVIOR_TIME");
                // The block holds while no behaviour time is stored or the stored one is less than
                // 259200000 ms (three days) old. After that the initialization list is reset to
                // empty, 16 is re-added, and this SDK goes ahead.
                long l = (lastRunningSDKBehaviorTimeString == null) ? -1 :
                        (Long.parseLong(lastRunningSDKBehaviorTimeString));

                if (l == -1 || System.currentTimeMillis() < (l + 259200000L)) {

                    if (SdkPrefs.getInitializingSdkPref(context) == 16) {
                        SdkPrefs.saveInitializingSdk(context, -1);
                    }

                    return shouldStart;
                } else {
                    priorityIdList = new ArrayList<String>();
                    String sdkIDlist = SdkPrefs.joinIds(priorityIdList);
                    SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context),
                            "InitializationSDKIdList", sdkIDlist);
                    sdkInitializer.addSdkId(context, 16);
                }
            }

            // Read again because the steps above may have claimed or released the slot.
            initializingSdkID = SdkPrefs.getInitializingSdkPref(context);
            // Goes ahead only if this SDK holds the slot or the slot is free. Recording the
            // current time as the behaviour time and claiming the slot restarts the three-day
            // window that other SDKs check.
            if (16 == initializingSdkID || initializingSdkID == -1) {
                long currentTimeStamp = System.currentTimeMillis();
                SdkPrefs.putString(
                        context, SdkPrefs.getMultiSdkPrefsName(context),
                        "LAST_RUNNING_SDK_BEHAVIOR_TIME",
                        String.valueOf(currentTimeStamp));
                SdkPrefs.saveInitializingSdk(context, 16);

                //check if sdk.service is running
                if (isServiceRunning(context, false, false)) {
                    // if SDK is running and it was this SDK that last started
                    if (SdkPrefs.getLastRunningSdkId(context) == 16) {
                        // A service from this SDK is already running, so nothing is started and
                        // the slot is released.
                        SdkPrefs.saveInitializingSdk(context, -1);
                    } else {
                        // Another SDK's service is running. If a priority list exists,
                        // packageReceiver is registered on EventDispatcher.handler to catch a
                        // tusdk_45 broadcast, and a task is scheduled: PrefWriteTask after 3200 ms
                        // on API 26 and above, or DeferredCollectionTask after 50 ms below.
                        // shouldStart stays false on this path.
                        priorityIdList = SdkPrefs.parseIdList(SdkPrefs.getPrefString(context,
                                SdkPrefs.getMultiSdkPrefsName(context), "SortedPriorityIdList"));
                        if (!priorityIdList.isEmpty()) {
                            try {
                                IntentFilter sdkIntentFilter = new IntentFilter("tusdk_45");
                                context.registerReceiver(sdkInitializer.packageReceiver, sdkIntentFilter, null, EventDispatcher.handler);
                                sdkInitializer.sdkReceiverRegistered = true;
                            } catch (Exception e) {
                                System.out.println("Unexpected exception during BroadcastReceiver registration.");
                            }
                            if (Build.VERSION.SDK_INT > 25) {
                                long delay = 3200L;
                                EventDispatcher.schedule(new PrefWriteTask(sdkInitializer, context, key, sdkName, installCarrierBuild), delay);
                            } else {
                                long delay = 50L;
                                EventDispatcher.schedule(new DeferredCollectionTask(sdkInitializer, context, key, sdkName, installCarrierBuild), delay);
                            }
                        } else {
                            // With no priority list there is nothing to wait for, so the slot is
                            // simply released.
                            SdkPrefs.saveInitializingSdk(context, -1);

                        }
                    }
                } else { //if sdk.service is not running
                    // No service is running. If another SDK (anything but -1 or 16) ran last, its
                    // preferences are cleared before this SDK is allowed to start.
                    int lastRunningSDKid = SdkPrefs.getLastRunningSdkId(context);
                    if (16 != lastRunningSDKid
                            && lastRunningSDKid != -1) {
                        clearPrefs(context);
                    }
                    shouldStart = true;
                }
            }
        }
        return shouldStart;
    }

    //Helper to send an Intent broadcasting that the SDK will start!
    public static void sendStartBroadcast(SdkInitializer sdkInitializer, Context context, String key, String sdkName, boolean installCarrierBuild) {
        // Goes out as a context-wide broadcast, unlike the local key and status broadcasts.
        // tusdk_49 carries this package's name, which is the extra packageReceiver compares with
        // its own package.
        Intent intent = new Intent("tusdk_44");
        intent.putExtra("tusdk_46", key);
        intent.putExtra("tusdk_47", sdkName);
        intent.putExtra("tusdk_48", installCarrierBuild);
        intent.putExtra("tusdk_49", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Single point to register NAT receiver
     */
    public static void registerNatReceiver(Context context) {
        // TelemetryFlags.reportingEnabled doubles as natReceiver's registered flag, so repeated
        // applyKey calls register it only once.
        if (!TelemetryFlags.reportingEnabled) {

            IntentFilter natIntentFilter = new IntentFilter("NAT_6");
            LocalBroadcaster.getInstance(context).registerReceiver(natReceiver, natIntentFilter);
            TelemetryFlags.reportingEnabled = true;
        }
    }

    /**
     * Single point to unregister NAT receiver
     */
    public static void unregisterInitReceiver(Context context) {
        try {
            // Unregisters only when the flag says the receiver is registered, so calls from both
            // natReceiver and keyReceiver are harmless if it is already gone.
            if (TelemetryFlags.reportingEnabled) {
                LocalBroadcaster.getInstance(context).unregisterReceiver(natReceiver);
                TelemetryFlags.reportingEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties three preference files, one of them named by SdkPrefs.getConfigPrefsName; commit()
     * writes synchronously, so the files are already cleared when the method returns.
     */
    public static void clearPrefs(Context context) {
        //Clear existing prefs
        context.getSharedPreferences("com.Tutela.NAT.SDK", 0).edit().clear().commit();
        context.getSharedPreferences(SdkPrefs.getConfigPrefsName(context), 0).edit().clear().commit();
        context.getSharedPreferences("TUCPPSharedPreferences", 0).edit().clear().commit();
    }

    /**
     * Check to see if the NAT service is already running
     *
     * @param context
     * @return true if running, else false
     */
    public static boolean isServiceRunning(Context context, boolean shouldCheckPackageName, boolean fullClassNameMatch) {
        // Below API 26 the running services are read from ActivityManager; from API 26 on the
        // answer comes from SdkStatus.isServiceRunning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Class<?> serviceClass = SdkInitializer.serviceClass;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningServiceInfo> activeSystemServices;
                try {
                    // If getRunningServices throws, the method answers true, so callers treat the
                    // service as running and do not start it.
                    activeSystemServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                } catch (Exception e) {
                    // getRunningServices may throw; treat the service as running
                    return true;
                }
                if (activeSystemServices != null) {
                    if (Build.VERSION.SDK_INT > 25) {
                        if (!activeSystemServices.isEmpty()) {
                            for (ActivityManager.RunningServiceInfo service : activeSystemServices) {
                                if (fullClassNameMatch) {
                                    if (!(service.service.getClassName().contains(serviceClass.getName())
                                            && service.service.getPackageName()
                                            .contains(context.getPackageName()))) {
                                        continue;
                                    }
                                    return true;
                                } else if (!(service.service.getClassName().contains(serviceClass.getSimpleName())
                                        || service.service.getClassName().contains(Constants.SERVICE_NAME))) {
                                    continue;
                                }
                                if (!shouldCheckPackageName
                                        || service.service.getPackageName().contains(context.getPackageName())) {
                                    return true;
                                }
                            }
                            return false;

                        }
                        return false;
                    } else {
                        // An empty list also answers true, and a missing ActivityManager or a null
                        // list falls through to true at the end. Only a full scan that finds no
                        // match returns false.
                        if (activeSystemServices.isEmpty()) {
                            return true;
                        }
                        for (ActivityManager.RunningServiceInfo service : activeSystemServices) {
                            // With fullClassNameMatch, a service counts only if its class name
                            // contains serviceClass's full name and its package contains this
                            // app's package. Without it, the class name must contain the simple
                            // name or Constants.SERVICE_NAME, and the package is checked only when
                            // shouldCheckPackageName is set. Example: canStart passes (false,
                            // false), so a matching service from any app counts.
                            if (fullClassNameMatch) {
                                if (!(service.service.getClassName().contains(serviceClass.getName())
                                        && service.service.getPackageName()
                                        .contains(context.getPackageName()))) {
                                    continue;
                                }
                                return true;
                            } else if (!(service.service.getClassName().contains(serviceClass.getSimpleName())
                                    || service.service.getClassName().contains(Constants.SERVICE_NAME))) {
                                continue;
                            }
                            if (!shouldCheckPackageName
                                    || service.service.getPackageName().contains(context.getPackageName())) {
                                return true;
                            }
                        }
                        return false;

                    }
                }
            }
            return true;
        } else {
            return SdkStatus.isServiceRunning(context, shouldCheckPackageName);
        }
    }

    /**
     * Helper method to send the key status broadcast.
     *
     * @param context The context with which we will send the broadcast
     * @param valid   Whether the key is valid
     */
    public static void sendKeyStatus(Context context, boolean valid) {
        // The status goes out on the main-looper LocalBroadcaster; when getLooperInstance returns
        // null, no broadcast is sent.
        Intent intent = new Intent("SdkDeploymentKeyBroadcast");
        intent.putExtra("SdkDeploymentKeyStatusExtra", valid);
        LocalBroadcaster lb = LocalBroadcaster.getLooperInstance(context, context.getMainLooper());
        if (lb != null) {
            lb.sendBroadcast(intent);
        }
    }

    /**
     * Helper function to retry sending a request for a deployment key request. It will return the
     * current retry count as defined in the preferences or initialize the preference to 0 if it has
     * not been yet.
     *
     * @param context The context we can manipulate Shared Preferences with
     * @return The current value of the number of retires attempted. In other words the nth retry.
     */
    public final int getRetryCount(Context context) {
        // A missing preference is initialized to "0" and saved, so the first failure is retried
        // after retryDelays[0] (2000 ms).
        int retryCount;
        final String RETRY_PREF = "GetDKFromKeyRetryAttempts";
        String retryPref = SdkPrefs.getGlobalString(context, RETRY_PREF);
        if (retryPref == null) {
            retryCount = 0;
            SdkPrefs.putString(context, null, RETRY_PREF, String.valueOf(retryCount));
        } else {
            retryCount = Integer.parseInt(retryPref);
        }
        return retryCount;
    }

    /**
     * Try to the start the sdk if it isn't already running
     */
    public final void applyKey(Context context, String newKey) {
        // Clearing initializing first means that even the early failure return leaves room for a
        // new key request.
        initializing = false;
        if (!CommonUtils.canStartSdk()) {
            PrefStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
            sendKeyStatus(context, false);
            return;
        }
        // set the SDK key to shared pref
        if (newKey != null && !newKey.equals("")) {
            SdkPrefs.putString(context, null, "lastKnownDKKey", newKey);
        }
        // Register NAT receiver
        registerNatReceiver(context);

        // natReceiver is registered just above, before the stored key is handed on.
        q0_2.i(SdkPrefs.getLastKnownDeploymentKey(context), context, true);
    }

    /**
     * Adds the SDK id to the stored initialization list if it is missing.
     *
     * @param sdkId The ID of the SDK you wish to add
     */
    public final void addSdkId(Context context, int sdkId) {
        // The priority list is re-sorted only when the id was missing; a duplicate call changes
        // nothing.
        ArrayList<String> list = SdkPrefs.getInitializationSdkIds(context);

        if (!list.contains(String.valueOf(sdkId))) {
            list.add(String.valueOf(sdkId));

            String tempString = SdkPrefs.joinIds(list);

            SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "InitializationSDKIdList", tempString);

            SdkPrefs.saveSortedPriorityIdList(context);
        }
    }

    /**
     * Initialize the SDK.
     * Checks the context, the API key, the manifest and the permissions, then starts
     * acquiring a deployment key for the SDK.
     *
     * @param apiKey      The API key to initialize with
     * @param application The application context
     * @throws NamedBase If the context is not an Application context, the API key is invalid,
     *                   the service is not declared or a permission is missing.
     */
    public void initialize(String apiKey, Context application) {
        // Checks run in order: Application context, placeholder key, manifest service entry, then,
        // unless a key request is in flight, permissions and the location API. A failed check
        // throws NamedBase, and every throwable, checked or not, is rethrown unchanged through
        // sneakyThrow.
        try {
            if (!(application instanceof Application))
                throw new NamedBase(
                        "Context passed into SDK is missing or not an application context.");
            if (!TutelaSDKService.class.isAssignableFrom(TutelaSDKService.class))
                throw new NamedBase(
                        "The Service passed is NULL or is not extending TutelaSDKService.class.");
            serviceClass = TutelaSDKService.class;
            // The placeholder key broadcasts a false key status before throwing.
            if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
                sendKeyStatus(application, false);
                throw new NamedBase(
                        "Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
            }
            // Register our required entries in the manifest or throw an exception!
            Class<?> serviceClass = SdkInitializer.serviceClass;
            final Intent serviceIntent = new Intent(application, serviceClass);
            // queryIntentServices with MATCH_DEFAULT_ONLY returns an empty list when the service
            // class is not declared in the manifest, which is reported as a missing declaration.
            final List<ResolveInfo> results = application.getPackageManager()
                    .queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Service is missing from the manifest, we have a problem!
            if (results.size() == 0) {
                sendKeyStatus(application, false);
                throw new NamedBase(String.format(Locale.ENGLISH,
                        "Missing %s declaration. "
                                + "Please add the '%s' to your app manifest.",
                        serviceClass.getSimpleName(), serviceClass.getName()));
            }
            // While a key request is in flight, a second initialize passes the checks above but
            // neither checks permissions nor queues any task.
            if (!initializing) {
                //Check for permissions - needed to work.
                for (String permission : SdkPermissions.REQUIRED_PERMISSIONS) {
                    // The location permission group is satisfied by either coarse or fine
                    // location. Any exception during the check counts as not granted.
                    if (permission.equals("android.permission-group.LOCATION")) {
                        boolean hasPermissions;
                        try {
                            if (Build.VERSION.SDK_INT > 22) {
                                hasPermissions = CommonUtils.hasAnyPermission(application,
                                        new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                                                "android.permission.ACCESS_FINE_LOCATION"});
                            } else if (CommonUtils.isPermissionGranted(application,
                                    "android.permission.ACCESS_COARSE_LOCATION")
                                    || CommonUtils.isPermissionGranted(application,
                                    "android.permission.ACCESS_FINE_LOCATION")) {
                                hasPermissions = true;
                            } else {
                                hasPermissions = false;
                            }
                        } catch (Exception e) {
                            hasPermissions = false;
                        }
                        if (!hasPermissions) {
                            throw new NamedBase(
                                    "Missing Permission: "
                                            + "<uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/> or "
                                            + "<uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/> "
                                            + "Please add it to the AndroidManifest.xml");
                        }
                    } else if (!CommonUtils.isPermissionGranted(application, permission)) {
                        throw new NamedBase("Missing Permission: "
                                + "<uses-permission android:name=\""
                                + permission
                                + "\" />"
                                + " Please add it to the AndroidManifest.xml");
                    }

                }
                // Location services must be available
                boolean hasFusedLocation = false;
                try {
                    // Touching LocationServices.API raises a LinkageError when the location
                    // library is not on the classpath. Catching it leaves hasFusedLocation false,
                    // and then nothing is queued and no exception reaches the caller.
                    Api<Api.ApiOptions.NoOptions> ApiClient = LocationServices.API;
                    hasFusedLocation = true;
                } catch (Exception | LinkageError e) {
                    System.out.println("com.google.android.gms.location.LocationServices NOT AVAILABLE.");
                }

                boolean checksPassed = hasFusedLocation;
                if (checksPassed) {
                    TelemetryFlags.setNetworkMode(true);

                    // SdkPrepareTask is submitted before InitTask, which then runs canStart and
                    // the key request.
                    EventDispatcher.execute(new SdkPrepareTask(application, true));

                    EventDispatcher.execute(new InitTask(application, "thecrowd", apiKey, false));
                }

            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as it is. The
        // RuntimeException return type only lets callers write it after throw.
        throw (T) thrown;
    }

    /**
     * Runnable that checks whether the SDK may start and then starts it.
     */
    public class InitTask implements Runnable {

        /**
         * Our context to work with
         */
        public Context context;
        /**
         * Our key to use
         */
        public String apiKey;

        public InitTask(Context context, String applicantSdkName, String rapplicantKey, boolean isCarrierCall) {
            this.context = context;
            this.apiKey = rapplicantKey;
        }

        @Override
        public void run() {
            // Returns quietly when canStart refuses. Otherwise the state is marked STARTING. On
            // API 25 and below the key is requested at once; above that, SdkStatus is prepared and
            // marked not started, and SdkStartTask2 is scheduled after 3000 ms.
            try {
                //step 1: check and Block if needed
                boolean canStart = canStart(SdkInitializer.this, context, apiKey, "thecrowd", false);
                if (!canStart) {
                    //request tells us do not start, return
                    return;
                }

                PrefStore.setStringPref(context, "tut_sdk_state", "STARTING");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    requestKey(SdkInitializer.this, apiKey, "thecrowd", context);
                } else {

                    SdkStatus.prepare(context);
                    SdkStatus.started = false;
                    SdkStatus.update(context);
                    EventDispatcher.schedule(new SdkStartTask2(SdkInitializer.this, false, apiKey, context), 3000L);

                }

            } catch (Exception e) {
                // Exceptions from canStart, such as a malformed stored time, end the run here
                // without starting anything.
                e.printStackTrace();
            }

        }
    }
}
