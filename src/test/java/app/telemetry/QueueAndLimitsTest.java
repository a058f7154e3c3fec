/*
 * Drives the SDK's limits through its real entry points under Robolectric and checks each outcome
 * by its side effects. A report counts as sent when DataQuota's used count rises. An export is
 * seen through requests captured by SdkRun and through the local "tusdk_6" broadcast. The kill
 * switch is seen through preference flags and running fields. Each test starts the SDK with
 * SdkRun.start and changes static state such as BackgroundTracker.currentState or the helper's
 * limits, so the @After hook stops the SDK after every test. The helpers wait for the network
 * queue to go idle before reading a result, so each check sees a finished job rather than a queued
 * one.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.CommonUtils;
import com.tutelatechnologies.sdk.framework.ExportScheduler;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.ExportBackoff;
import com.tutelatechnologies.sdk.framework.q0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the running SDK's jobs rest on: the report intervals and budget, the export back-off,
 * the error kill switch, the key expiry and the network queue's tag rules.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueAndLimitsTest
{
	/**
	 * One minute in milliseconds; every time offset in this class is a multiple of it.
	 */
	private static final long MINUTE = 60000L;

	@After
	public void stop() throws Exception
	{
		// JUnit runs this after every test, including failed ones, so each test begins from a
		// stopped SDK.
		SdkRun.stop();
	}

	@Test
	public void reportsWaitForTheirIntervalByAppState() throws Exception
	{
		Application app = SdkRun.start();
		QosSnapshot snapshot = ConnectivityReceiver.buildRecord(app, System.currentTimeMillis(), CellInfoCollector.getConnectionType(app));
		// Ten days ahead (10 × 24 × 60 = 14,400 minutes), far enough that the first report at t is
		// expected to pass.
		long t = System.currentTimeMillis() + 10L * 24L * 60L * MINUTE;
		// Set before the first call because the interval a report must wait depends on the state
		// at the moment of each call.
		BackgroundTracker.currentState = AppState.BACKGROUND.getValue();

		// Traced: the Wi-Fi report at t passes. At t+20 only 20 of the 60 background minutes have
		// gone, so the Wi-Fi report is refused, while the cell report passes because it is timed
		// on its own. In the foreground, 20 ≥ 15 lets Wi-Fi through. At t+30 only 10 minutes have
		// passed since that report.
		assertTrue(reported(app, snapshot, true, t));
		assertFalse("background Wi-Fi interval is an hour", reported(app, snapshot, true, t + 20 * MINUTE));
		assertTrue("the cell reports keep their own time", reported(app, snapshot, false, t + 20 * MINUTE));
		BackgroundTracker.currentState = AppState.FOREGROUND.getValue();
		assertTrue("foreground Wi-Fi interval is 15 minutes", reported(app, snapshot, true, t + 20 * MINUTE));
		assertFalse("10 minutes after the last", reported(app, snapshot, true, t + 30 * MINUTE));
	}

	@Test
	public void reportsStopAtTheirBudget() throws Exception
	{
		Application app = SdkRun.start();
		QosSnapshot snapshot = ConnectivityReceiver.buildRecord(app, System.currentTimeMillis(), CellInfoCollector.getConnectionType(app));
		long t = System.currentTimeMillis() + 10L * 24L * 60L * MINUTE;
		DataQuota.isActive();
		DataQuota.countReport();
		// The limit is set to the count already used, so the report at t passes with used equal to
		// the limit and lifts the count one past it; the next call is then refused.
		RuntimeState.getHelper().maxReportCount = (int) DataQuota.getUsedCount();

		assertTrue("a report at the count limit", reported(app, snapshot, true, t));
		assertFalse("over the count limit", reported(app, snapshot, true, t + 120 * MINUTE));
		// Zero turns the count limit off, so the next refusal can only come from the data budget:
		// 5000 used against 4000 allowed.
		RuntimeState.getHelper().maxReportCount = 0;
		DataQuota.usedData = 5000L;
		RuntimeState.getHelper().maxDataUsage = 4000L;
		assertFalse("over the data budget", reported(app, snapshot, true, t + 120 * MINUTE));
		RuntimeState.getHelper().maxDataUsage = 0L;
		// With both limits off, Wi-Fi-only alone refuses the mobile report; once it is cleared, a
		// Wi-Fi report passes again.
		RuntimeState.getHelper().wifiOnly = true;
		assertFalse("Wi-Fi only, on mobile", reported(app, snapshot, false, t + 120 * MINUTE));
		RuntimeState.getHelper().wifiOnly = false;
		assertTrue(reported(app, snapshot, true, t + 120 * MINUTE));
	}

	@Test
	public void exportBacksOffAfterAFailure() throws Exception
	{
		Application app = SdkRun.start();
		// Registered before any export so that both later results are recorded, in the order they
		// are broadcast.
		List<Boolean> results = exportResults(app);
		// Records one failure. Later calls return -32768 while the back-off window is still open
		// and the failure count once it has passed.
		assertEquals("a failed export, no archive left", 1, ExportBackoff.checkOrRecordFailure(0L));

		// The scheduled export falls within 15 minutes of the recorded failure, so nothing reaches
		// the upload path.
		ExportScheduler.schedule(false, true);
		SdkRun.drainExecutor();
		assertTrue("no export within 15 minutes of the failure", SdkRun.received("/v1/upload").isEmpty());
		long failedAt = PrefStore.getLongPref(app, "tut:EXPORT_FAILURE_TIME");
		// Backdating the stored failure time by 16 minutes moves it past the one-failure window
		// without waiting in real time.
		PrefStore.setLongPref(app, "tut:EXPORT_FAILURE_TIME", failedAt - 16 * MINUTE);
		ExportScheduler.schedule(false, true);
		SdkRun.drainExecutor();
		assertEquals(1, SdkRun.received("/v1/upload").size());
		SdkRun.until("the two results", () -> results.size() == 2);
		// One broadcast for each scheduled export: the blocked run reports false and the run that
		// uploaded reports true.
		assertEquals(List.of(false, true), results);
		assertFalse("a success ends the back-off", ExportBackoff.isBackingOff());

		ExportBackoff.checkOrRecordFailure(0L);
		ExportBackoff.checkOrRecordFailure(0L);
		failedAt = PrefStore.getLongPref(app, "tut:EXPORT_FAILURE_TIME");
		// Two failures wait 30 minutes, so a check at 20 minutes is refused and one at 31 minutes
		// returns the count, 2. With the count forced to 20, a day is already enough, so the wait
		// is capped at a day.
		assertEquals("two failures wait 30 minutes", -32768, ExportBackoff.checkOrRecordFailure(failedAt + 20 * MINUTE));
		assertEquals(2, ExportBackoff.checkOrRecordFailure(failedAt + 31 * MINUTE));
		PrefStore.setIntPref(app, "tut:EXPORT_FAILURE_COUNT", 20);
		assertEquals("never more than a day", 20, ExportBackoff.checkOrRecordFailure(failedAt + 24 * 60 * MINUTE));
	}

	@Test
	public void errorsOfADayTripTheKillSwitch() throws Exception
	{
		Application app = SdkRun.start();
		// Backdating the period start by 25 hours makes the first error open a new period, so the
		// count restarts at 1.
		PrefStore.setLongPref(app, "tut_Error_Period_StartTime", System.currentTimeMillis() - 25 * 60 * MINUTE);

		assertFalse(ErrorLogger.logError(LogLevel.ERROR.code, "QueueAndLimitsTest", "error 1", null));
		assertEquals("a day later the count starts again", 1, PrefStore.getErrorCountInPeriod(app));
		assertFalse(ErrorLogger.logError(LogLevel.ERROR.code, "QueueAndLimitsTest", "error 2", null));
		assertTrue(q0_2.running);

		// The third error in the period returns true and trips the switch. The preference is set,
		// both running fields drop and canStartSdk refuses. Later errors still return true, but
		// the count stays at 3.
		assertTrue(ErrorLogger.logError(LogLevel.ERROR.code, "QueueAndLimitsTest", "error 3", null));
		assertTrue(PrefStore.getBooleanPref(app, "tut_Kill_Switch_Activated"));
		assertFalse(q0_2.running);
		assertFalse("the lifecycle tracker is unregistered", RuntimeState.flagged);
		assertFalse(CommonUtils.canStartSdk());
		assertTrue(ErrorLogger.logError(LogLevel.ERROR.code, "QueueAndLimitsTest", "error 4", null));
		assertEquals(3, PrefStore.getErrorCountInPeriod(app));
	}

	@Test
	public void expiredKeyStopsReportsAndExport() throws Exception
	{
		Application app = SdkRun.start();
		QosSnapshot snapshot = ConnectivityReceiver.buildRecord(app, System.currentTimeMillis(), CellInfoCollector.getConnectionType(app));
		List<Boolean> results = exportResults(app);
		// The expiry is in seconds and lies one minute in the past.
		DeploymentKeyRegistration.setExpirationTime(app, System.currentTimeMillis() / 1000L - 60L);

		// The report job still runs off the queue and counts against the budget, but neither the
		// /v3/ report paths nor the upload path receive a request. The export still broadcasts its
		// result, false.
		assertTrue("queued, it runs and sends nothing", reported(app, snapshot, true, System.currentTimeMillis() + 10L * 24L * 60L * MINUTE));
		ExportScheduler.schedule(false, true);
		SdkRun.drainExecutor();

		SdkRun.until("the export result", () -> results.size() == 1);
		assertEquals(List.of(false), results);
		assertTrue(SdkRun.received("/v1/upload").isEmpty());
		assertTrue(SdkRun.received("/v3/").isEmpty());
	}

	@Test
	public void queueKeepsOneTaskATag() throws Exception
	{
		// The first task blocks on release, so tag A stays running while the rules are probed. The
		// started latch shows it has left the queue.
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		assertTrue(NetworkRequestQueue.offer(() ->
		{
			started.countDown();
			await(release);
		}, "A"));
		assertTrue(started.await(10, TimeUnit.SECONDS));

		// An offer is refused while its tag is running (A) or already queued (B). pushFirst
		// refuses a running tag, but for C it leaves a single C task at the front, ahead of B.
		assertFalse("a running tag", NetworkRequestQueue.offer(note(ran, "A2"), "A"));
		assertTrue(NetworkRequestQueue.offer(note(ran, "B"), "B"));
		assertFalse("a queued tag", NetworkRequestQueue.offer(note(ran, "B2"), "B"));
		assertTrue(NetworkRequestQueue.offer(note(ran, "C"), "C"));
		assertFalse("pushFirst of a running tag", NetworkRequestQueue.pushFirst(note(ran, "A3"), "A"));
		assertTrue(NetworkRequestQueue.pushFirst(note(ran, "C2"), "C"));
		assertEquals("moved to the front, once", List.of("C", "B"), queuedTags());

		// Two X tasks are added under the list's lock, the same monitor queuedTags holds.
		// Inserting them directly skips the one-per-tag rule, which shows that removeByTag drops
		// every task with the tag.
		synchronized (UploadQueue.pendingItems)
		{
			UploadQueue.pendingItems.add(new NetworkTask(note(ran, "X"), "X"));
			UploadQueue.pendingItems.add(0, new NetworkTask(note(ran, "X"), "X"));
		}
		NetworkRequestQueue.removeByTag("X");
		assertEquals(List.of("C", "B"), queuedTags());

		// Five refused offers in a row, then an offer with a new tag: the queue is emptied before
		// D is added, so neither C nor B ever runs.
		for (int i = 0; i < 5; i++)
		{
			assertFalse(NetworkRequestQueue.offer(note(ran, "B3"), "B"));
		}
		assertTrue("the sixth offer after five rejects in a row clears the queue", NetworkRequestQueue.offer(note(ran, "D"), "D"));
		assertEquals(List.of("D"), queuedTags());

		release.countDown();
		// The wait ends once one task has run and no tag is current. The blocking A task writes
		// nothing to ran, so ran holds D alone.
		SdkRun.until("the queue to run", () -> ran.size() == 1 && NetworkQueueExecutor.currentTag == null);
		assertEquals(List.of("D"), ran);
	}

	/**
	 * Whether reportConnectionDetails queued a report (counted against the budget) for the time.
	 */
	private static boolean reported(Context app, QosSnapshot snapshot, boolean wifi, long time) throws Exception
	{
		long used = DataQuota.getUsedCount();
		CellInfoCollector.reportConnectionDetails(app, snapshot, wifi, false, time);
		// Both the current tag and the queue must be empty, so a report queued by the call has
		// finished before the count is compared.
		SdkRun.until("the queue to run", () -> NetworkQueueExecutor.currentTag == null && NetworkRequestQueue.size() == 0);
		return DataQuota.getUsedCount() > used;
	}

	private static List<Boolean> exportResults(Context app)
	{
		List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
		// Listens on the SDK's local broadcaster. Each "tusdk_6" broadcast adds its "tusdk_3"
		// extra to the list, or false when the extra is absent.
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getBooleanExtra("tusdk_3", false));
			}
		}, new IntentFilter("tusdk_6"));
		return results;
	}

	private static List<String> queuedTags()
	{
		List<String> tags = new ArrayList<>();
		// The copy is taken under the list's monitor, the same lock the queue test holds for its
		// direct edits.
		synchronized (UploadQueue.pendingItems)
		{
			for (NetworkTask task : UploadQueue.pendingItems)
			{
				tags.add(task.tag);
			}
		}
		return tags;
	}

	private static Runnable note(List<String> ran, String name)
	{
		// The task only records its name, so ran shows which tasks ran and in what order.
		return () -> ran.add(name);
	}

	private static void await(CountDownLatch latch)
	{
		try
		{
			// Waits at most 10 seconds, so a release that never comes cannot hold the queue thread
			// forever. An interrupt is put back on the thread's flag instead of being lost.
			latch.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
