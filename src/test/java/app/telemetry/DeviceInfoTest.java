/*
 * Checks that device ids are generated, kept or rotated, and how the other device attributes are
 * reported. The id is stored through DeviceIdStore, its creation time as milliseconds in the
 * SdkPrefs key "DeviceCreationDate", and the rotation interval as tutDeviceIdRotationMinutes in
 * the "deviceSettings" JSON. The tests also cover root state caching, standby bucket codes,
 * two-letter language and country, and the app version string. reset() runs before and after every
 * test to clear the static caches these calls fill.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;


import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Device id rotation and persistence, and the device attributes the reports carry (DeviceInfo,
 * AppVersion).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	/**
	 * One day in milliseconds, used to find the last UTC midnight.
	 */
	private static final long DAY = 86400000L;
	private Application app;
	/**
	 * Captured when the test is constructed so that reset() can restore the default locale that
	 * the language tests change.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	@After
	public void reset() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		RuntimeState.context = app;
		RuntimeState.helper = null;
		// The cached root state and version are overwritten so that each test computes them
		// afresh.
		DeviceInfo.rootState = -16384;
		AppVersion.versionCache = "-32768";
		Locale.setDefault(locale);
		// the remote settings keep the first context they were asked with
		Field instance = RemoteSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the static singleton makes the next access build new remote settings with the
		// current context and the settings the test has just written.
		instance.set(null, null);
	}

	private void rotateEvery(int minutes)
	{
		// Writes the rotation interval in minutes into the stored device settings JSON.
		new SharedPreferencesStore(app).saveString("deviceSettings", "{\"tutDeviceIdRotationMinutes\":" + minutes + "}");
	}

	private void stored(String id, long created)
	{
		// Stores an id together with its creation time in milliseconds, written as a string.
		DeviceIdStore.storeDeviceId(app, id);
		SdkPrefs.putString(app, null, "DeviceCreationDate", String.valueOf(created));
	}

	private static void assertFresh(String id)
	{
		// A generated id is exactly 16 uppercase hex characters; the id itself is the failure
		// message.
		assertTrue(id, id.matches("[0-9A-F]{16}"));
	}

	@Test
	public void withoutRotationTheStoredIdIsKept()
	{
		// With no rotation configured, the first call generates an id and stores it, and later
		// calls return the same one.
		String generated = DeviceInfo.getDeviceId(app);
		assertFresh(generated);
		assertEquals(generated, DeviceIdStore.getDeviceId(app));
		assertEquals(generated, DeviceInfo.getDeviceId(app));

		// Even a creation time of 1 ms is kept, because without a rotation interval age does not
		// matter.
		stored("ABCDEF0123456789", 1L);
		assertEquals("ABCDEF0123456789", DeviceInfo.getDeviceId(app));
	}

	@Test
	public void rotationReplacesAnExpiredMissingOrFutureId()
	{
		rotateEvery(60);
		long now = System.currentTimeMillis();
		// Ten minutes old against a 60-minute interval, so the stored id is kept.
		stored("KEEP", now - 10 * 60000L);
		assertEquals("KEEP", DeviceInfo.getDeviceId(app));

		// Two hours old against 60 minutes, so a new id is generated, stored and dated at or after
		// now.
		stored("OLD", now - 2 * 3600000L);
		String rotated = DeviceInfo.getDeviceId(app);
		assertFresh(rotated);
		assertEquals(rotated, DeviceIdStore.getDeviceId(app));
		assertTrue(Long.parseLong(SdkPrefs.getGlobalString(app, "DeviceCreationDate")) >= now);
		assertEquals(rotated, DeviceInfo.getDeviceId(app));

		// A creation time one hour in the future is treated as invalid and replaced.
		stored("FUTURE", now + 3600000L);
		assertNotEquals("FUTURE", DeviceInfo.getDeviceId(app));

		DeviceIdStore.storeDeviceId(app, "NODATE");
		// A creation date that is not a number also forces a new id.
		SdkPrefs.putString(app, null, "DeviceCreationDate", "x");
		assertNotEquals("NODATE", DeviceInfo.getDeviceId(app));
	}

	@Test
	public void dayIntervalsCountUtcCalendarDaysRoundedToWholeDays()
	{
		// Integer division by DAY drops the time of day, giving the last UTC midnight in epoch
		// milliseconds.
		long midnight = System.currentTimeMillis() / DAY * DAY;
		// With 1440 minutes, age is counted in calendar days: an id dated at today's midnight is
		// kept, and one dated 1 ms earlier belongs to yesterday and is replaced.
		rotateEvery(1440);
		stored("TODAY", midnight);
		assertEquals("TODAY", DeviceInfo.getDeviceId(app));
		stored("YESTERDAY", midnight - 1);
		assertNotEquals("YESTERDAY", DeviceInfo.getDeviceId(app));

		// 2000 minutes round down to one day, 2200 up to two
		rotateEvery(2000);
		// 2000 / 1440 is about 1.39 and rounds to one day, so yesterday's id has already expired.
		stored("ONEDAY", midnight - 1);
		assertNotEquals("ONEDAY", DeviceInfo.getDeviceId(app));
		rotateEvery(2200);
		// 2200 / 1440 is about 1.53 and rounds to two days, so yesterday's id is still valid.
		stored("TWODAYS", midnight - 1);
		assertEquals("TWODAYS", DeviceInfo.getDeviceId(app));
	}

	@Test
	public void disabledRetrievalGivesNotApplicableAndForcesANewIdLater()
	{
		rotateEvery(60);
		stored("ABCDEF0123456789", System.currentTimeMillis());
		// With id retrieval switched off, "_NOT_APPLICABLE_" is both returned and stored, and the
		// creation date is set to "0".
		RuntimeState.getHelper().retrieveDeviceId = false;
		assertEquals("_NOT_APPLICABLE_", DeviceInfo.getDeviceId(app));
		assertEquals("_NOT_APPLICABLE_", DeviceIdStore.getDeviceId(app));
		assertEquals("0", SdkPrefs.getGlobalString(app, "DeviceCreationDate"));

		RuntimeState.getHelper().retrieveDeviceId = true;
		// Once retrieval is back on, a creation date of 0 is far past the 60 minutes, so a fresh
		// id replaces the placeholder.
		assertFresh(DeviceInfo.getDeviceId(app));
	}

	@Test
	public void emulatorsGetTheFixedId()
	{
		// An emulator model name gives the fixed id "ANDROID_EMULATOR", which is stored as well.
		ShadowBuild.setModel("sdk_gphone64_arm64");
		assertEquals("ANDROID_EMULATOR", DeviceInfo.getDeviceId(app));
		assertEquals("ANDROID_EMULATOR", DeviceIdStore.getDeviceId(app));
	}

	@Test
	public void rootStateIsCountedOnceAndCached()
	{
		// Test-keys build tags together with an installed root-manager package give root state 2.
		ShadowBuild.setTags("test-keys");
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(app.getPackageManager()).installPackage(su);
		assertEquals(2, DeviceInfo.getRootState(app));

		ShadowBuild.setTags("release-keys");
		shadowOf(app.getPackageManager()).removePackage("eu.chainfire.supersu");
		// Both signs are removed, yet the state stays 2, which shows the first result is cached.
		assertEquals(2, DeviceInfo.getRootState(app));
	}

	@Test
	public void standbyBucketsMapToTheirCodes()
	{
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// Each pair is a bucket and its expected code; 5 is not a bucket and maps to 0.
		int[][] cases = {
				{UsageStatsManager.STANDBY_BUCKET_ACTIVE, 10}, {UsageStatsManager.STANDBY_BUCKET_WORKING_SET, 20},
				{UsageStatsManager.STANDBY_BUCKET_FREQUENT, 30}, {UsageStatsManager.STANDBY_BUCKET_RARE, 40},
				{UsageStatsManager.STANDBY_BUCKET_RESTRICTED, 45}, {5, 0}};
		for (int[] c : cases)
		{
			shadowOf(usm).setCurrentAppStandbyBucket(c[0]);
			assertEquals(c[1], DeviceInfo.getAppStandbyBucket(app));
		}
		// A null context gives -16384 instead of a bucket code.
		assertEquals(-16384, DeviceInfo.getAppStandbyBucket(null));
	}

	@Test
	public void languageAndCountryAreTwoLettersOrUnknown()
	{
		// Two-letter codes pass through. "fil" has three letters and a numeric region such as
		// "419" is not two letters, so each gives "-32768".
		Locale.setDefault(new Locale("he", "IL"));
		assertEquals("he", DeviceInfo.getLanguage2());
		assertEquals("IL", DeviceInfo.getCountry2());
		Locale.setDefault(new Locale("fil", "PH"));
		assertEquals("-32768", DeviceInfo.getLanguage2());
		Locale.setDefault(new Locale("es", "419"));
		assertEquals("es", DeviceInfo.getLanguage2());
		assertEquals("-32768", DeviceInfo.getCountry2());
	}

	@Test
	public void appVersionIsNameAndBuildNumber()
	{
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "2.5";
		info.setLongVersionCode(42);
		// The version is the version name followed by the long version code in parentheses.
		assertEquals("2.5(42)", AppVersion.getVersion(app));
	}
}
