package app.telemetry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/**
 * The start command (not a test: its name does not end in Test, so the normal test run skips it).
 * It starts the SDK as a host app does: the Application of the manifest, its permissions granted
 * as a device grants them, the setting telemetry.server pointed at a stand-in server, then
 * SharedInstances.defaultImpl.initialize(apiKey, context). It prints what comes back: the
 * SdkDeploymentKeyBroadcast status and the pref tut_sdk_state.
 * <p>
 * mvn -B -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false -DapiKey=KEY [-Dcontext=activity]
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand
{
	/** How far the SDK's clock is run at most, waiting for the status (ms). */
	private static final long LIMIT_MS = 60000L;
	/**
	 * Each pass moves the paused clock 250 ms, so the printed registration times are multiples of
	 * 0.25 s.
	 */
	private static final long STEP_MS = 250L;
	private static final String REGISTER = "/v1/deploymentkey/register";

	@Test
	public void start() throws Exception
	{
		// With no -DapiKey the SDK is given an empty key.
		String apiKey = System.getProperty("apiKey", "");
		String contextKind = System.getProperty("context", "application");
		StandInServer server = StandInServer.start();
		try
		{
			System.setProperty(RemoteSettings.SERVER_PROPERTY, server.base());
			Application app = RuntimeEnvironment.getApplication();
			// The device grants what the manifest asks for (the user allows the runtime ones).
			String[] requested = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(requested);

			final AtomicReference<Boolean> status = new AtomicReference<>();
			// Registered before initialize, so a status sent during the call is not missed; a
			// broadcast without the extra is read as false.
			LocalBroadcaster.getLooperInstance(app, app.getMainLooper()).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					status.set(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", false));
				}
			}, new IntentFilter("SdkDeploymentKeyBroadcast"));

			// With -Dcontext=activity the SDK gets an Activity that is built but not taken through
			// its lifecycle; otherwise it gets the Application.
			Context context = "activity".equals(contextKind) ? Robolectric.buildActivity(Activity.class).get() : app;
			System.out.println("start: apiKey=\"" + apiKey + "\", context=" + context.getClass().getSimpleName()
					+ ", telemetry.server=" + server.base());
			try
			{
				SharedInstances.defaultImpl.initialize(apiKey, context);
				System.out.println("initialize: returned");
			}
			catch(Throwable thrown)
			{
				System.out.println("initialize: " + thrown.getClass().getSimpleName() + ": " + thrown.getMessage());
			}

			// The SDK's delays run on its dispatcher thread by the paused clock: run it on.
			Looper dispatcher = EventDispatcher.getLooper();
			long waited = 0;
			StringBuilder times = new StringBuilder();
			while(true)
			{
				// Counts requests before each pass, so every request the pass produced gets the
				// time of that pass.
				int before = server.received(REGISTER).size();
				shadowOf(dispatcher).idle();
				shadowOf(Looper.getMainLooper()).idle();
				for(int n = server.received(REGISTER).size(); n > before; n--)
				{
					times.append(times.length() == 0 ? " at " : ", ").append(waited / 1000.0).append(" s");
				}
				// The loop ends on the first status or at LIMIT_MS; the time printed is the clock
				// time run.
				if(status.get() != null || waited >= LIMIT_MS)
				{
					break;
				}
				ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS));
				waited += STEP_MS;
			}

			System.out.println("SdkDeploymentKeyBroadcast: " + (status.get() == null ? "none"
					: "SdkDeploymentKeyStatusExtra=" + status.get()) + " (after " + waited / 1000.0 + " s)");
			System.out.println("tut_sdk_state: " + PrefStore.getStringPrefOrDefault(app, "tut_sdk_state", null));
			System.out.println("stand-in: key registration requests: " + server.received(REGISTER).size() + times
					+ "; key check requests: " + server.received("/v1/deploymentkey/check").size()
					+ " (it answers both with 403)");
		}
		finally
		{
			server.stop();
		}
	}
}
