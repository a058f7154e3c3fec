/*
 * Checks that LocalBroadcaster delivers an intent only to receivers whose filter matches its
 * action, and that it delivers on the thread of EventDispatcher's looper. Delivery is posted
 * rather than immediate, so the test idles that looper before asserting.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcasterTest
{
	@Test
	public void registeredReceiverGetsIntentOnDispatcherThread()
	{
		// The lists are filled by the receiver, so the test can check what arrived and on which
		// thread.
		final List<String> actions = new ArrayList<>();
		final List<Thread> threads = new ArrayList<>();
		LocalBroadcaster bus = LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication());
		bus.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction());
				threads.add(Thread.currentThread());
			}
		}, new IntentFilter("tusdk_7"));

		bus.sendBroadcast(new Intent("tusdk_7"));
		bus.sendBroadcast(new Intent("other"));
		// Nothing is delivered until the dispatcher looper runs its queued work; without idling,
		// both lists would be empty.
		shadowOf(EventDispatcher.getLooper()).idle();

		// Only "tusdk_7" matches the filter, so the "other" broadcast never reaches the receiver.
		assertEquals(List.of("tusdk_7"), actions);
		// The callback ran on the dispatcher's looper thread, not on the test thread that sent the
		// broadcast.
		assertEquals(EventDispatcher.getLooper().getThread(), threads.get(0));
	}
}
