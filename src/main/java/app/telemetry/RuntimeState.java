/*
 * Holds SDK-wide state in static fields: the context, database handle, executors, timers, session
 * objects, and assorted counters and flags. The getters create the helper, collector, fallback
 * timer and single-thread executor on demand, and reopen the database through DatabaseHelper while
 * holding a lock. The static initializer sets every starting value.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.PerformState;
import com.tutelatechnologies.sdk.framework.ResultState;
import com.tutelatechnologies.sdk.framework.SessionHelper;
import com.tutelatechnologies.sdk.framework.SessionInfo;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RuntimeState {
   public static SessionInfo sessionInfo = null;
   public static volatile ExecutorService executor = null;
   public static Context context = null;
   public static SQLiteDatabase database = null;
   public static ConfigUpdateManager session = null;
   public static volatile BroadcastReceiver receiver = null;
   public static volatile boolean initialized = false;
   public static volatile BackgroundTracker collector = null;
   public static GoogleLocationService listener = null;
   public static CellInfoData connectionType;
   public static DataNetworkType status;
   public static ResultState phase;
   public static String tag;
   public static String deviceId;
   public static String sessionId;
   public static long lastTime;
   public static int retries;
   public static SessionHelper helper;
   public static int minValue;
   public static volatile int state;
   public static int mode;
   public static int level;
   public static long startTime;
   public static int[] offsets;
   public static int index;
   public static long window;
   public static int count;
   public static long lastSent;
   public static long lastReceived;
   public static volatile boolean stopped;
   public static volatile boolean running;
   /** True while the database is being archived (PrefStore.setArchivingInProgress). */
   public static volatile boolean archiving;
   public static boolean enabled;
   public static volatile ExecutorService singleExecutor;
   public static boolean paused;
   public static Timer timer;
   public static volatile Timer fallbackTimer;
   public static long startedAt;
   public static long endedAt;
   public static long markedAt;
   public static final Object lock;
   public static boolean flagged;
   public static double ratio;
   public static boolean completed;

   /**
    * Recreates fallbackTimer only when it is null, and the static initializer already assigns one.
    * A cancelled Timer is returned as it is.
    */
   public static Timer getTimer() {
      if (fallbackTimer == null) {
         fallbackTimer = new Timer();
      }

      return fallbackTimer;
   }

   /**
    * Created on first call; later calls return the same helper.
    */
   public static SessionHelper getHelper() {
      if (helper == null) {
         helper = new SessionHelper();
      }

      return helper;
   }

   public static Context getContext() {
      return context;
   }

   /**
    * Calls DatabaseHelper.open(true) when the handle is missing or closed. It returns whatever the field
    * holds afterwards, which may still be null or closed.
    */
   public static SQLiteDatabase getDatabase() {
      // The lock makes the null-or-closed check and the reopen a single step for concurrent
      // callers.
      synchronized(lock) {
         if (database == null || !database.isOpen()) {
            DatabaseHelper.open(true);
         }

         return database;
      }
   }

   public static BackgroundTracker getCollector() {
      if (collector == null) {
         collector = new BackgroundTracker();
      }

      return collector;
   }

   /**
    * A shut-down executor is replaced rather than reused, so tasks can still be submitted
    * afterwards. Each replacement gets a fresh factory, so its thread names start again at
    * TUGen-0.
    */
   public static ExecutorService getExecutor() {
      if (singleExecutor == null || singleExecutor.isShutdown()) {
         singleExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUGen"));
      }

      return singleExecutor;
   }

   /**
    * Stores the given time in markedAt and puts startedAt back to -32768, its initial value.
    */
   public static void setStartTime(long time) {
      markedAt = time;
      startedAt = -32768L;
   }

   static {
      connectionType = CellInfoData.UNKNOWN;
      status = DataNetworkType.UNKNOWN;
      phase = ResultState.UNKNOWN;
      tag = "";
      deviceId = "";
      sessionId = "";
      lastTime = 0L;
      retries = 0;
      minValue = -16384;
      startTime = -16384L;
      mode = PerformState.NOT_PERFORMED.getCode();
      level = -1;
      // minValue is assigned earlier in this block, so offsets starts as {-16384, -16384}. If this
      // line were moved above that assignment, both entries would read the default 0.
      offsets = new int[]{minValue, minValue};
      index = -1;
      window = 0L;
      count = -1;
      lastSent = 0L;
      lastReceived = 0L;
      enabled = false;
      paused = false;
      timer = new Timer();
      fallbackTimer = new Timer();
      running = false;
      startedAt = -32768L;
      endedAt = -32768L;
      markedAt = -32768L;
      flagged = false;
      ratio = -32768.0;
      stopped = false;
      initialized = false;
      completed = false;
      lock = new Object();
   }

   /**
    * Names threads prefix-count in creation order, e.g. TUGen-0 then TUGen-1, and installs
    * CrashHandler as each thread's uncaught-exception handler.
    */
   public static class NamedThreadFactory implements ThreadFactory {
      public int count = 0;
      public String prefix;

      public NamedThreadFactory(String prefix) {
         this.prefix = prefix;
      }

      @Override
      public Thread newThread(Runnable r) {
         Thread t = new Thread(r, this.prefix + "-" + this.count++);
         t.setUncaughtExceptionHandler(CrashHandler.getInstance());
         return t;
      }
   }
}
