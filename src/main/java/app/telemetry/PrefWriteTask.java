package app.telemetry;

import android.content.Context;

/**
 * Carries the arguments of SdkInitializer.sendStartBroadcast so the broadcast can run later on
 * whichever thread executes this task.
 */
public class PrefWriteTask implements Runnable {
	public final SdkInitializer parent;
	public final Context context;
	public final String key;
	public final String value;
	public final boolean long_key;

	public PrefWriteTask(SdkInitializer parent, Context context, String key,
			String value, boolean long_key) {
		this.parent = parent;
		this.context = context;
		this.key = key;
		this.value = value;
		this.long_key = long_key;
	}

	@Override
	public void run() {
		// All fields are fixed at construction, so the broadcast uses the values captured then.
		SdkInitializer.sendStartBroadcast(parent, context, key, value, long_key);
	}
}
