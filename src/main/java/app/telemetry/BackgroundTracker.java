/*
 * Tracks whether the app is in the foreground or the background. It records each started and
 * stopped activity from the lifecycle callbacks and, when no activity has been recorded, falls
 * back to the process importance that ActivityManager reports. The callbacks hand their work to
 * EventDispatcher, which updates a shared static map and then calls checkBackgroundState, and that
 * calls updateState to store the state, save a timestamp and, when cell collection is on, stop
 * polling and restart or flush the session. registerTracker must run before any callbacks can
 * arrive, and the shutdown receiver it registers stops the session when the device powers off.
 */
package app.telemetry;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SessionController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * Holds an AppState value and starts as UNKNOWN, which isBackgroundState treats as background
   * because only FOREGROUND counts as foreground.
   */
  public static int currentState = AppState.UNKNOWN.getValue();
  /**
   * Set when a stopping activity is being recreated for a configuration change, so that stop and
   * the matching start skip the background check; the next onActivityStarted clears it.
   */
  public static boolean changingConfigurations = false;
  /**
   * Set on a move to the background and cleared by the next foreground check, which is the only
   * point where checkBackgroundState calls updateSession.
   */
  public static boolean wasBackgrounded = false;
  public static String TAG = "TNAT_SDK_BackgroundCheck";

  /**
   * Because registerTracker passes EventDispatcher.handler, onReceive runs on that handler's
   * thread, not the main thread; either shutdown action stops the session.
   */
  public static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

    public String shutdownAction = "android.intent.action.ACTION_SHUTDOWN";

    public String quickbootPowerOffAction = "android.intent.action.QUICKBOOT_POWEROFF";

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(shutdownAction) ||
          intent.getAction().equals(quickbootPowerOffAction)){
        ErrorLogger.logInfoMessage(TAG, "Phone is shutting down");
        SessionController.stopSession(true, false, true, false);
      }

    }
  };

  /**
   * Keys are activity.toString() and values are 1 for started and 0 for stopped. No entry is ever
   * removed, so an activity that has finished stays in the map with 0.
   */
  public static HashMap<String, Integer> activityStates = new HashMap<>();

  public BackgroundTracker() {
    // Replaces the shared static map, which drops every state recorded before this tracker was
    // built.
    activityStates = new HashMap<>();
  }

  /**
   * For example, {A=0, B=1} returns false, {A=0} returns true, and an empty map defers to
   * getProcessState, where UNKNOWN also counts as background.
   */
  public static boolean isAppInBackground(Context context) {
    // Tracked activities decide; without any, fall back to the process importance.
    if(!activityStates.isEmpty()) {
      for (Map.Entry<String, Integer> entry : activityStates.entrySet()) {
        if(entry.getValue() == 1)
          return false;
      }

      return true;
    }

    return getProcessState(context) != AppState.FOREGROUND.getValue();
  }

  /**
   * Registers the tracker for Activity lifecycle events in order to
   * learn of background and foreground transitions.
   *
   * @param context Application context.  A NamedBase exception is thrown
   * if given a context that is not an instance of an Application.
   * @param tracker The tracker to register.
   */
  public static void registerTracker(Context context, BackgroundTracker tracker) throws NamedBase{
    if(!(context instanceof  Application)){
      throw new NamedBase("Context passed into SDK is missing or not an application context.");
    }

    // The flag makes a repeat call do nothing, so the callbacks and the receiver are not added
    // twice before unregisterTracker runs.
    if(RuntimeState.flagged == false){
      ((Application)context).registerActivityLifecycleCallbacks(tracker);
      RuntimeState.flagged = true;

      // Now try to capture the shutdown.
      try {
        final IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        shutdownFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        context.registerReceiver(shutdownReceiver, shutdownFilter, null, EventDispatcher.handler);
      }
      catch (Exception ex){
        // A failed receiver registration is only logged; the lifecycle callbacks stay registered
        // and the flag stays set.
        ErrorLogger.logWarningWithCause(TAG, ex.getMessage(), ex);
      }

    }
  }

  /**
   * A true state means background. When failed is true, only wasBackgrounded can change: the
   * stored state, the timestamp and the session are left as they are.
   */
  public static void updateState(boolean state, boolean failed) {
    if (state) {
      wasBackgrounded = true;
    }

    if ( !failed ) {
      int newState = state ? AppState.BACKGROUND.getValue() : AppState.FOREGROUND.getValue();
      currentState = newState;

      Context context = RuntimeState.context;
      long currentTime = System.currentTimeMillis();
      // Stored in whole seconds: 12345678 ms becomes 12345.
      long currentTimeSeconds = currentTime / 1000;
      SdkPrefs.saveLong(context, "dev_config_3", currentTimeSeconds);

      if (TelemetryFlags.cellEnabled) {
        TelephonyProvider provider = TelephonyProvider.getInstance();

        // Polling stops on every transition. On a move to the foreground an event is recorded and
        // a session is started if none is running, and pending data is flushed in both directions.
        provider.stopPolling();
        if (newState == AppState.FOREGROUND.getValue()) {
          long timestamp = System.currentTimeMillis();
          SessionController.recordEvent(
              timestamp, true, EventType.OnEnteringForeground, RuntimeState.state, null);

          if ( !SessionController.isSessionRunning() ) {
            SessionController.startSession();
          }
        }
        SessionController.flushPending();
      }
    }
  }


  /**
   * Example: BACKGROUND with networkMode 2 is a transition, while BACKGROUND with networkMode 1,
   * background collection on and a connection is not. Any non-BACKGROUND state, UNKNOWN included,
   * returns false.
   */
  public static boolean isBackgroundTransition(int state) {
    // A background state does not count when networkMode is 1, background collection is enabled and
    // the device is connected.
    return (
        (state == AppState.BACKGROUND.getValue())
            && !(
                TelemetryFlags.networkMode == 1 &&
                    RuntimeState.getHelper().backgroundCollectionEnabled &&
                    CommonUtils.isConnected(RuntimeState.context)
            )
    );
  }

  /**
   * Unregisters the tracker if Activity lifecycle events are no longer needed.
   * <p/>
   *
   * @param context Application context.  A NamedBase exception is thrown
   * if given a context that is not an instance of an Application.
   * @param tracker The tracker to unregister.
   */
  public static void unregisterTracker(Context context, BackgroundTracker tracker) throws NamedBase{
    if(!(context instanceof  Application)){
      throw new NamedBase("Context passed into SDK is missing or not an application context.");
    }

    // Runs only after a successful registerTracker. It also clears RuntimeState.collector, so the
    // next registerTracker starts from a clean flag.
    if(RuntimeState.flagged == true){
      ((Application)context).unregisterActivityLifecycleCallbacks(tracker);
      RuntimeState.flagged = false;
      RuntimeState.collector = null;

      // Now try to uncapture the shutdown.
      try {
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when registering it failed, and this catch logs that case.
        context.unregisterReceiver(shutdownReceiver);
      }
      catch (Exception ex){
        ErrorLogger.logWarningWithCause(TAG, "Unregister shutdown: " + ex.getMessage(), ex);
      }
    }
  }

  public static boolean isBackgroundState(){
    return (currentState != AppState.FOREGROUND.getValue());
  }

  public static void checkBackgroundState(){
    try{
      if(isAppInBackground(RuntimeState.context)){
        ErrorLogger.logError(
            LogLevel.INFO.code,
            TAG,
            "Application has entered background",
            null);

        wasBackgrounded = TelemetryFlags.cellEnabled;

        updateState(true, false);
      }
      else{
        // Only the first foreground check after a background one reaches this branch. An empty tag
        // is filled from the saved deployment key before the session is updated.
        if(wasBackgrounded){
          wasBackgrounded = false;
          if(RuntimeState.tag.equals(""))
            RuntimeState.tag = SdkPrefs.getDeploymentKey(RuntimeState.context);

          SessionController.updateSession(
              RuntimeState.context,
              RuntimeState.tag);
        }
      }
    }
    catch (Exception ignore){
      // Any exception is printed and swallowed, so a failed check never escapes the dispatched
      // callback.
      ignore.printStackTrace();
    }

  }

  /**
   * Returns UNKNOWN when ActivityManager is missing or the process list is null or empty.
   */
  public static int getProcessState(Context context){
    int state = AppState.UNKNOWN.getValue();
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procs =
        am != null ? am.getRunningAppProcesses() : null;
    if (procs != null
        && procs.size() > 0) {
      for (ActivityManager.RunningAppProcessInfo procInfo : procs) {
        // On API 23 and above the first listed process is used without checking its name; on older
        // versions only the entry named after the package is used.
        if((Build.VERSION.SDK_INT > 22 || procInfo.processName.equalsIgnoreCase(context.getPackageName()))){
          // 100 is the foreground importance, and 125, the foreground-service value, counts as
          // foreground only from API 23; anything else is background.
          if(procInfo.importance != 100
              && !(Build.VERSION.SDK_INT >= 23 &&
              procInfo.importance == 125)){
            state = AppState.BACKGROUND.getValue();
          }
          else {
            state = AppState.FOREGROUND.getValue();
          }
          break;
        }
      }
    }

    return state;
  }

  public static void refreshState(Context context){
    currentState = getProcessState(context);
    // Passing failed as true keeps the state read just above and sets only wasBackgrounded, and
    // only when that state is not foreground.
    updateState(currentState != AppState.FOREGROUND.getValue(), true);
  }

  @Override
  public void onActivityStarted(final Activity activity) {
    EventDispatcher.dispatch(new Runnable() {
      @Override
      public void run() {
        try{
          BackgroundTracker.activityStates.put(activity.toString(), 1);

          if(!changingConfigurations)
            checkBackgroundState();

          // Cleared after the start that follows a configuration change, so the next stop is
          // checked normally.
          changingConfigurations = false;
        }
        catch(Exception ex){
          ErrorLogger.logWarningWithCause("onActivityStarted", "Error in onActivityStarted: " + ex.getMessage(), ex);
        }
      }
    });
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(final Activity activity) {
    EventDispatcher.dispatch(new Runnable() {
      @Override
      public void run() {
        try{
          BackgroundTracker.activityStates.put(activity.toString(), 0);
          // The activity is still marked 0 here, but the check is skipped so that a rotation does
          // not look like a move to the background.
          if(activity.isChangingConfigurations())
            changingConfigurations = true;

          if(!changingConfigurations)
            checkBackgroundState();
        }
        catch(Exception ex){
          ErrorLogger.logWarningWithCause("onActivityStopped", "Error in onActivityStopped: " + ex.getMessage(), ex);
        }
      }
    });
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
