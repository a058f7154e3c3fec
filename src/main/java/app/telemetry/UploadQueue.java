/*
 * Shares one static list of pending network tasks and an enabled flag, initially true.
 */
package app.telemetry;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadQueue
{
    public static final LinkedList<NetworkTask> pendingItems = new LinkedList<NetworkTask>();
    public static AtomicBoolean enabled = new AtomicBoolean(true);
}
