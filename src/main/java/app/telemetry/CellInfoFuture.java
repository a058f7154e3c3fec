/*
 * Requests a fresh cell info list from the telephony service and blocks the caller until the
 * callback delivers it or one second passes. The task's callable returns nothing. The callback
 * stores the list in a public field and then runs the task, which completes it so that get
 * returns. Below API level 29 no request is made and null is returned.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits up to one second for the result of a cell info update request.
 */
public final class CellInfoFuture extends FutureTask {

  /**
   * Written by the callback just before the task runs, so it is readable once get returns.
   */
  public  List<CellInfo> cellInfos = null;

  public CellInfoFuture(){
    super(new Callable() {
      @Override
      public Object call() throws Exception {
        return null;
      }
    });
  }

  @SuppressLint("MissingPermission")
  public static List<CellInfo> requestCellInfos(final TelephonyManager manager) {
    List<CellInfo> cellInfos = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        final CellInfoFuture future = new CellInfoFuture();

        // This executor runs the callback directly on whatever thread delivers it, with no
        // hand-off.
        manager.requestCellInfoUpdate(new Executor() {
          @Override
          public void execute(Runnable command) {
            command.run();
          }
        }, new TelephonyManager.CellInfoCallback() {
          @Override
          public void onCellInfo(List<CellInfo> cell) {
            future.cellInfos = cell;
            future.run();
          }
        });
        // The value returned by get is ignored because the callable yields null. On timeout, get
        // throws and the local list stays null.
        future.get(1, TimeUnit.SECONDS);
        cellInfos = future.cellInfos;
      } catch (TimeoutException ex) {
        AppLogger.log(LogLevel.WARNING.code, "TUFutureCellInfo", "TimeoutEx thrown in get cell: " + ex.getMessage(), ex);
      } catch (Exception ex) {
        int level = LogLevel.ERROR.code;
        StringBuilder errorBuf = new StringBuilder("Ex thrown in get cell infos #2: ");
        AppLogger.log(level, "TUFutureCellInfo", errorBuf.append(ex.getMessage()).toString(), ex);
      }
    }

    return cellInfos;
  }
}
