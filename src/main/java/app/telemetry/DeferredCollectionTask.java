package app.telemetry;

import android.content.Context;

/**
 * Captures its arguments at construction and passes them unchanged to
 * SdkInitializer.sendStartBroadcast when run, so the broadcast can happen later.
 */
public class DeferredCollectionTask implements Runnable {
    public final SdkInitializer initializer;

    public final boolean flag;
    public final Context ctx;

    public final String sim;
    public final String tag;

    public DeferredCollectionTask(SdkInitializer initializer, Context context, String sim, String tag, boolean flag) {
        this.initializer = initializer;
        ctx = context;
        this.sim = sim;
        this.tag = tag;
        this.flag = flag;
    }

    @Override
    public void run() {
        SdkInitializer.sendStartBroadcast(initializer, ctx, sim, tag, flag);
    }
}
