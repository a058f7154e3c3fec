/*
 * Adapts a Task to Runnable, so run() simply calls the task's execute() on whichever thread runs
 * it.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.Task;
import com.tutelatechnologies.sdk.framework.TaskScheduler;

public class DeferredTask implements Runnable {
   public final Task _Task;

   public DeferredTask(TaskScheduler scheduler, Task task) {
      this._Task = task;
   }

   public void run() {
      this._Task.execute();
   }
}
