package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.SdkStatus;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/**
 * The start through SharedInstances.defaultImpl against the stand-in server, and the rules it
 * rests on: multi-SDK arbitration in canStart, the 48-hour back-off, the registration's retry
 * count and the deployment key's expiry gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest
{
	/**
	 * One hour in milliseconds, used for the pref timestamps that the back-off and arbitration
	 * rules compare with now.
	 */
	private static final long HOUR = 3600000L;
	private static final String REGISTER = "/v1/deploymentkey/register";

	private Application app;
	private SdkInitializer sdk;
	private StandInServer server;
	/**
	 * Name of the multi-SDK prefs file, where the priority list and last-running SDK id are kept.
	 */
	private String multi;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		multi = SdkPrefs.getMultiSdkPrefsName(app);
		server = StandInServer.start();
		System.setProperty(RemoteSettings.SERVER_PROPERTY, server.base());
		// Grants every permission the manifest requests, as a device would after the user allows
		// them.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Robolectric keeps one process for all tests: what a new process would have fresh is
		// made fresh here (the broadcasters hold the Application of an earlier test).
		sdk = (SdkInitializer) SharedInstances.defaultImpl;
		// Clears the default instance's flags, so an earlier test's start or receiver registration
		// does not make initialize return early or skip registering.
		sdk.initializing = false;
		sdk.receiverRegistered = false;
		TelemetryFlags.reportingEnabled = false;
		LocalBroadcaster.instance = null;
		LocalBroadcaster.looperInstance = null;
		RuntimeState.context = null;
		RuntimeState.tag = "";
		DeploymentKeyRegistration.validatedKey = "";
		DeploymentKeyRegistration.cachedExpiration = -16384;
		DeploymentKeyRegistration.expired = false;
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Runs the SDK's loopers by the paused clock until done (or limitMs); gives the time run. */
	private static long runUntil(BooleanSupplier done, long limitMs)
	{
		// Moves in 100 ms steps, and the loopers run before each check, so the result is the first
		// step at which the condition held: a request due at 3000 ms gives 3000. A step past
		// limitMs ends the loop even if the condition never held.
		long waited = 0;
		while(true)
		{
			shadowOf(EventDispatcher.getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean() || waited >= limitMs)
			{
				return waited;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			waited += 100;
		}
	}

	/**
	 * Registers on the SDK's looper broadcaster and keeps the last status sent; it stays null
	 * until a broadcast arrives.
	 */
	private AtomicReference<Boolean> keyStatus()
	{
		final AtomicReference<Boolean> status = new AtomicReference<>();
		LocalBroadcaster.getLooperInstance(app, app.getMainLooper()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A missing extra reads as true, so an asserted FALSE can only come from the extra
				// itself.
				status.set(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", true));
			}
		}, new IntentFilter("SdkDeploymentKeyBroadcast"));
		return status;
	}

	@Test
	public void madeUpKeyIsRefusedAfterThreeRegistrations()
	{
		AtomicReference<Boolean> status = keyStatus();
		SharedInstances.defaultImpl.initialize("made-up-key", app);

		// The times (on the SDK's clock) at which registrations reach the stand-in.
		List<Long> times = new ArrayList<>();
		long waited = 0;
		while(status.get() == null && waited < 30000)
		{
			// Each call runs until the count of register requests grows or a status arrives, and
			// adds its time to the running total, which is then the SDK clock time of that
			// request.
			waited += runUntil(() -> server.received(REGISTER).size() > times.size() || status.get() != null, 30000);
			if(server.received(REGISTER).size() > times.size())
			{
				times.add(waited);
			}
		}

		// The three registrations come at 3 s, then 2 s and 4 s after the one before; after the
		// third the SDK stops and broadcasts false.
		assertEquals(List.of(3000L, 5000L, 9000L), times);
		// The request body is form-encoded and starts with the key, the package name and the
		// referrer "thecrowd".
		assertTrue(server.received(REGISTER).get(0).bodyText()
				.startsWith("apiKey=made-up-key&packageName=" + app.getPackageName() + "&referrer=thecrowd&"));
		assertEquals(Boolean.FALSE, status.get());
		assertEquals("NOT_STARTED", PrefStore.getStringPrefOrDefault(app, "tut_sdk_state", null));
		// The licence servers refuse: no key is kept and none is checked.
		assertNull(SdkPrefs.getLastKnownDeploymentKey(app));
		assertNull(SdkPrefs.getDeploymentKey(app));
		assertEquals(0, server.received("/v1/deploymentkey/check").size());
	}

	@Test
	public void storedRetryCountLimitsRetriesAndIsResetOnGivingUp()
	{
		AtomicReference<Boolean> status = keyStatus();
		// One retry already made (DkRetryTask counts this way): one more is left.
		SdkPrefs.putString(app, null, "GetDKFromKeyRetryAttempts", "1");
		// requestKey is posted to the dispatcher, so it runs on the SDK's thread when runUntil
		// idles that looper.
		EventDispatcher.execute(() -> SdkInitializer.requestKey(sdk, "made-up-key", "thecrowd", app));

		long waited = runUntil(() -> status.get() != null, 30000);

		// Two requests in 4000 ms of SDK clock: the first and the single retry left, after which
		// the SDK gives up.
		assertEquals(2, server.received(REGISTER).size());
		assertEquals(4000L, waited);
		assertEquals(Boolean.FALSE, status.get());
		// Giving up resets the stored count to "0", so the next start gets the full number of
		// retries again.
		assertEquals("0", SdkPrefs.getGlobalString(app, "GetDKFromKeyRetryAttempts"));
		// -1 in the initializing-SDK pref means no SDK is marked as starting.
		assertEquals(-1, SdkPrefs.getInitializingSdkPref(app));
		assertFalse(sdk.initializing);
	}

	@Test
	public void anotherSdkFirstInPriorityHoldsTheStartForThreeDays()
	{
		long now = System.currentTimeMillis();
		// null (no behaviour time stored) and 71 hours ago both fall inside the three-day hold.
		for(Long behaviourTime : new Long[] {null, now - 71 * HOUR})
		{
			otherSdkHasPriority(behaviourTime);
			assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
			assertEquals(-1, SdkPrefs.getInitializingSdkPref(app));
		}

		// After 3 days the other SDK's claim is dropped and this one starts.
		otherSdkHasPriority(now - 73 * HOUR);
		// At 73 hours the hold has passed: the list is re-sorted without SDK 7, leaving "16", and
		// this SDK (16) marks itself as initialising.
		assertTrue(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
		assertEquals("16", SdkPrefs.getPrefString(app, multi, "SortedPriorityIdList"));
		assertEquals(16, SdkPrefs.getInitializingSdkPref(app));
	}

	/** Prefs as a passed key check (priority "7,16") and SDK 7's start leave them. */
	private void otherSdkHasPriority(Long behaviourTime)
	{
		// commit writes the clear synchronously, so each pass starts from empty multi-SDK prefs.
		app.getSharedPreferences(multi, 0).edit().clear().commit();
		SdkPrefs.putString(app, multi, "PrioritySDKIdList", "7,16");
		// Marks SDK 7, first in the priority list, as already initialising.
		SdkPrefs.saveInitializationSdkIds(app, new ArrayList<>(List.of("7")));
		SdkPrefs.saveSortedPriorityIdList(app);
		if(behaviourTime != null)
		{
			SdkPrefs.putString(app, multi, "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(behaviourTime));
		}
	}

	@Test
	public void runningServiceGivesUpOrAsksTheOtherSdk()
	{
		JobScheduler jobs = app.getSystemService(JobScheduler.class);
		// A periodic job under the SDK's job id (900000 ms, fifteen minutes) is what the SDK takes
		// as its service already running.
		jobs.schedule(new JobInfo.Builder(SdkStatus.JOB_ID, new ComponentName(app, TutelaSDKService.class))
				.setPeriodic(900000L).build());

		// No priority list: give up.
		SdkPrefs.putString(app, multi, "LastRunningSDKIdPref", "7");
		assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
		assertEquals(-1, SdkPrefs.getInitializingSdkPref(app));
		// This SDK ran last: give up, too.
		SdkPrefs.putString(app, multi, "PrioritySDKIdList", "16");
		SdkPrefs.saveSortedPriorityIdList(app);
		SdkPrefs.putString(app, multi, "LastRunningSDKIdPref", "16");
		assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
		assertEquals(-1, SdkPrefs.getInitializingSdkPref(app));

		// Another SDK ran last and the priority list is set: ask it (tusdk_44) after 3.2 s.
		SdkPrefs.putString(app, multi, "LastRunningSDKIdPref", "7");
		assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
		// The question goes out as a broadcast 3200 ms after canStart, by the paused clock, not
		// during the call.
		assertEquals(3200L, runUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 10000));
		Intent ask = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("tusdk_44", ask.getAction());
		assertEquals("k", ask.getStringExtra("tusdk_46"));
		assertEquals(app.getPackageName(), ask.getStringExtra("tusdk_49"));
		// Removes the receiver this case registered, so it does not stay attached to the
		// Application for later tests.
		app.unregisterReceiver(sdk.packageReceiver);
		sdk.sdkReceiverRegistered = false;
	}

	@Test
	public void keyFailureBacksOffFor48Hours()
	{
		// A refused key check, with two SDK ids initialising, stamps the fail time.
		SdkPrefs.saveInitializationSdkIds(app, new ArrayList<>(List.of("7", "16")));
		assertFalse(DeploymentKeyRegistration.checkDeploymentKey(app, "a-b-c"));
		// Right after the stamp, the 48-hour back-off blocks the start.
		assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));

		// 47 hours since the failure is still within the 48-hour window.
		SdkPrefs.saveLastFailTime(app, String.valueOf(System.currentTimeMillis() - 47 * HOUR));
		assertFalse(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));

		// 49 hours since the failure is past the window, so the start is allowed.
		SdkPrefs.saveLastFailTime(app, String.valueOf(System.currentTimeMillis() - 49 * HOUR));
		assertTrue(SdkInitializer.canStart(sdk, app, "k", "thecrowd", false));
	}

	@Test
	public void expiredKeyIsRefusedOnEveryCall()
	{
		long nowSeconds = System.currentTimeMillis() / 1000L;
		// The expiry is in seconds; 60 s in the past counts as expired.
		DeploymentKeyRegistration.setExpirationTime(app, nowSeconds - 60);
		for(int call = 0; call < 3; call++)
		{
			assertTrue(DeploymentKeyRegistration.checkExpired(app));
		}
		// One hour ahead clears it, so the result follows the stored expiry and is not fixed by an
		// earlier expired answer.
		DeploymentKeyRegistration.setExpirationTime(app, nowSeconds + 3600);
		assertFalse(DeploymentKeyRegistration.checkExpired(app));
		assertFalse(DeploymentKeyRegistration.checkExpired(app));
	}
}
