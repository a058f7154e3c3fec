/*
 * Controls the shared pending list of UploadQueue by tag. offer appends a task unless a task with
 * that tag is running or already queued. pushFirst replaces any queued task with that tag at the
 * front. poll pops the head only while the queue is enabled. Adding a task starts
 * NetworkQueueExecutor when the queue is enabled. After five rejected duplicate offers in a row,
 * the next offer clears the whole list.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A queue of network tasks with methods to remove and insert tasks by tag.
 */

public class NetworkRequestQueue {
  /**
   * Counts offers rejected in a row because their tag was running or queued. A queued duplicate is
   * not counted while the video tag is running.
   */
  public static int consecutiveCount = 0;

  public static boolean isCurrentTag(final String tag) {
    String currentTag = NetworkQueueExecutor.currentTag;
    return currentTag != null && tag.equals(currentTag);
  }
  
  /**
   * Scans the whole list with no lock of its own, so the caller should hold the list lock, as
   * offer does.
   */
  public static boolean containsTag(final String tag) {
    boolean result = false;

    LinkedList<NetworkTask> pendingItems = UploadQueue.pendingItems;
    for(int i = 0; i < pendingItems.size(); i++){
      final NetworkTask task = pendingItems.get(i);
      if(tag.equals(task.tag)) {
        result = true;
      }
    }

    return result;
  }

  public static void removeByTag(final String tag) {
    synchronized (UploadQueue.pendingItems) {
      try {
        // The bound is re-read on each pass, and i steps back after a removal so the element
        // shifted into slot i is checked next. Null entries are dropped too.
        for(int i = 0; i < size(); i++) {
          LinkedList<NetworkTask> pendingItems = UploadQueue.pendingItems;
          if(pendingItems.size() == 0) return;
          final NetworkTask task = pendingItems.get(i);
          if(task == null || tag.equals(task.tag))
            pendingItems.remove(i--);
        }

        // Clears the running tag so the same tag can be offered again, unless the video task is
        // the one running.
        if(isCurrentTag(tag) && !isVideoTag()) {
          NetworkQueueExecutor.currentTag = null;
        }
      } catch (final Exception e) {
        AppLogger.log(LogLevel.WARNING.code, "TUNetworkQueue_Controller", "Error while removing Object from Q: size:" + UploadQueue.pendingItems.size() + " tag:" + tag, e);
      }
    }
  }

  /**
   * Inserts a Runnable into the queue.
   * The runnable might not be directly run, but
   * wait for its turn until the current task will be finished
   * @param task the runnable to be run
   */
  public static boolean offer(Runnable task, String tag) {
    synchronized (UploadQueue.pendingItems) {
      boolean ifNotVideo = true;

      // Dropping every task and the running tag means neither check below can match, so the
      // counter also resets to zero on this call.
      if (consecutiveCount >= 5) {
        NetworkQueueExecutor.currentTag = null;
        clearQueue();
      }

      // Example: with tag "A" running, offering "A" raises the count and returns false without
      // queueing anything.
      if (isCurrentTag(tag)) {
        consecutiveCount += 1;
        ifNotVideo = false;
      } else if (containsTag(tag)) {
        if (!isVideoTag()) {
          consecutiveCount += 1;
        }
        ifNotVideo = false;
      } else {
        consecutiveCount = 0;
      }

      // Despite its name, the flag is true only when the tag was neither running nor queued.
      if (!ifNotVideo) {
        return false;
      } else {
        synchronized (UploadQueue.pendingItems) {
          UploadQueue.pendingItems.add(new NetworkTask(task, tag));

          if (UploadQueue.enabled.get()) {
            NetworkQueueExecutor.startQueue();
          }
        }

        return true;
      }
    }
  }

  /**
   * Similar to offer, but will place the task in front of the queue
   */
  public static boolean pushFirst(Runnable task, String tag) {
    synchronized (UploadQueue.pendingItems) {
      if (isCurrentTag(tag)) {
        return false;
      } else {
        // Unlike offer, a queued duplicate is replaced rather than rejected. Only a running tag
        // blocks the insert.
        removeByTag(tag);

          synchronized (UploadQueue.pendingItems) {
            UploadQueue.pendingItems.push(new NetworkTask(task, tag));
            if (UploadQueue.enabled.get()) {
              NetworkQueueExecutor.startQueue();
            }
          }
      }
      return true;
    }
  }

  public static NetworkTask poll() {
      AtomicBoolean queueEnabled = UploadQueue.enabled;
    NetworkTask newTask = null;

    try {
      synchronized (UploadQueue.pendingItems) {
          // Returns null when the list is empty or the queue is disabled, so a disabled queue
          // keeps its tasks.
          if (!UploadQueue.pendingItems.isEmpty() && UploadQueue.enabled.get()) {
              newTask = UploadQueue.pendingItems.pop();
          }
      }
    } catch(final Exception e) {
      AppLogger.log(LogLevel.WARNING.code, "TUNetworkQueue", "Error retrieve first element from queue:", e);
    }
    return newTask;
  }

  public static void clearQueue() {
    synchronized (UploadQueue.pendingItems) {
      synchronized (UploadQueue.pendingItems) {
          UploadQueue.pendingItems.clear();
      }
    }
  }

  public static int size() {
    return UploadQueue.pendingItems.size();
  }

  public static boolean isVideoTag() {
    String currentTag = NetworkQueueExecutor.currentTag;
    // The video task is identified by the tag "_V".
    return currentTag != null && currentTag.equals("_V");
  }
}
