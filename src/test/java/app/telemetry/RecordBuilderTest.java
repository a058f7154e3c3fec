/*
 * Builds each record type from fixed inputs and compares what it produces, whether ContentValues,
 * JSON or bracketed strings, field by field. Many of the expected values are the -32768 or -16384
 * markers that the builders write in place of the input given. An assertion on one of them
 * therefore checks which inputs a builder keeps and which it replaces. Some builders read
 * RuntimeState's context and helper flags, so the shared reset gives each test the Robolectric
 * application and a null helper. Tests that switch a flag through RuntimeState.getHelper() rely on
 * that reset to undo it.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.exoplayer2.Format;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The record builders: the SCI row of a ConnectionRecord, the app-exit JSON, the Wi-Fi visibility
 * row, the video segment and signal lists, the measurement series, NetworkState and the codec names.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordBuilderTest
{
	/**
	 * Runs both before and after each test, so helper flags changed here never reach another test
	 * that shares the static RuntimeState.
	 */
	@Before
	@After
	public void reset()
	{
		RuntimeState.context = RuntimeEnvironment.getApplication();
		RuntimeState.helper = null;
	}

	@Test
	public void sciRowColumnsComeFromTheValidatedRecord()
	{
		// A 4G record whose two identities, 123456789 and 4321, fit its limits and reappear as CV3
		// and CV4. The technology itself becomes 4 in CV2.
		ConnectionRecord lte = new ConnectionRecord(ResultState._4G, 123456789L, 4321, "310", "260", 1);
		lte.setSignalDbm(-95);
		lte.setQuality(50);
		lte.setLevel(5);
		lte.setChannel(1283);
		lte.setRssi(-20);
		// The setters below get out-of-range or empty inputs: -1 bytes, Integer.MAX_VALUE and an
		// empty string. The row shows the markers written in their place.
		lte.setTxBytes(-1);
		lte.setCellId(Integer.MAX_VALUE);
		lte.setCarrierCode("");
		lte.setCsgRestricted(true);
		lte.setPackageNames(Collections.singleton("com.example"));
		// The two extra arguments reappear as CV0 (7) and CV30 (the timestamp); the row has 42
		// columns in all.
		ContentValues v = CellInfoValues.toContentValues(lte, 7, 1700000000000L);
		assertEquals(42, v.size());
		assertEquals(7, (int) v.getAsInteger("CV0"));
		assertEquals(1, (int) v.getAsInteger("CV1"));
		assertEquals(4, (int) v.getAsInteger("CV2"));
		assertEquals(123456789L, (long) v.getAsLong("CV3"));
		assertEquals(4321, (int) v.getAsInteger("CV4"));
		assertEquals("310", v.getAsString("CV5"));
		assertEquals("260", v.getAsString("CV6"));
		assertEquals(-32768, (int) v.getAsInteger("CV8"));
		assertEquals(-95, (int) v.getAsInteger("CV13"));
		assertEquals(50, (int) v.getAsInteger("CV14"));
		assertEquals(-32768, (int) v.getAsInteger("CV15"));
		assertEquals(-32768, (int) v.getAsInteger("CV20"));
		assertEquals(1700000000000L, (long) v.getAsLong("CV30"));
		// The package set is stored as a JSON array string.
		assertEquals("[\"com.example\"]", v.getAsString("CV33"));
		assertEquals(-32768, (int) v.getAsInteger("CV34"));
		assertEquals(-32768, (int) v.getAsInteger("CV35"));
		assertEquals(1, (int) v.getAsInteger("CV36"));
		assertEquals("-32768", v.getAsString("CV37"));
		assertEquals(-16384, (int) v.getAsInteger("CV41"));

		// identity limits follow the technology; MCC "0" is rejected, MNC "0" kept
		ContentValues gsm = CellInfoValues.toContentValues(new ConnectionRecord(ResultState._2G, 65536L, 65536, "0", "0", 0), 1, 0L);
		assertEquals(-32768L, (long) gsm.getAsLong("CV3"));
		assertEquals(-32768, (int) gsm.getAsInteger("CV4"));
		assertEquals("-32768", gsm.getAsString("CV5"));
		assertEquals("0", gsm.getAsString("CV6"));
		// The 5G record keeps 68719476735 (2^36 − 1) and 16777215 (2^24 − 1) as given, while the
		// 2G record above loses 65536 (2^16) in both identity columns.
		ContentValues nr = CellInfoValues.toContentValues(new ConnectionRecord(ResultState._5G, 68719476735L, 16777215, "310", "260", 0), 1, 0L);
		assertEquals(68719476735L, (long) nr.getAsLong("CV3"));
		assertEquals(16777215, (int) nr.getAsInteger("CV4"));
		assertEquals(5, (int) nr.getAsInteger("CV2"));
	}

	@Test
	public void appExitRecordJsonNamesImportanceAndReason() throws Exception
	{
		// The trace stream "main\n  at x\n" comes back as "main  at x", so line breaks are removed
		// rather than replaced by spaces.
		ApplicationExitInfo info = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setImportance(230).setReason(ApplicationExitInfo.REASON_ANR).setPss(0).setPackageUid(10001)
				.setProcessName("app.telemetry").setTimestamp(1700000000000L)
				.setTraceInputStream(new ByteArrayInputStream("main\n  at x\n".getBytes())).build();
		JSONObject json = new JSONObject(new ApplicationExitRecord(info).toString());
		assertEquals("IMPORTANCE_PERCEPTIBLE", json.getString("importance"));
		assertEquals("REASON_ANR", json.getString("reason"));
		// A pss of 0 is written as -16384, while the 2048 below is kept as it is.
		assertEquals(-16384L, json.getLong("pss"));
		assertEquals(10001, json.getInt("packageUid"));
		assertEquals("app.telemetry", json.getString("processName"));
		assertEquals(1700000000000L, json.getLong("timestamp"));
		assertEquals("main  at x", json.getString("trace"));

		ApplicationExitInfo other = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setImportance(42).setReason(99).setPss(2048).setDescription("gone").build();
		JSONObject otherJson = new JSONObject(new ApplicationExitRecord(other).toString());
		// Codes with no known name, 42 and 99, fall back to their decimal text. A record without a
		// trace gets -16384.
		assertEquals("42", otherJson.getString("importance"));
		assertEquals("99", otherJson.getString("reason"));
		assertEquals(2048L, otherJson.getLong("pss"));
		assertEquals("gone", otherJson.getString("description"));
		assertEquals("-16384", otherJson.getString("trace"));
	}

	@Test
	public void wifiVisibilityRowAndScanEntry()
	{
		ContentValues row = WifiVisibilityValues.buildContentValues(5L, "aa:bb", "home", -60, 2412, "[1.0,2.0]", "[WPA2]", 1, 2, 3, 4, "x");
		// One column for each of the twelve arguments.
		assertEquals(12, row.size());
		assertEquals(-60, (int) row.getAsInteger("RSSI"));
		assertEquals(2412, (int) row.getAsInteger("FREQUENCY"));
		assertEquals("x", row.getAsString("TWV5"));
		// A triple prints as frequency, RSSI and BSSID in brackets. A BSSID containing a comma
		// ("a,b") is printed as -32768, so the list keeps three comma-separated fields.
		assertEquals("[2412,-60,aa:bb:cc]", new WifiVisibilityValues.ValueTriple(2412, -60, "aa:bb:cc").toString());
		assertEquals("[5180,-70,-32768]", new WifiVisibilityValues.ValueTriple(5180, -70, "a,b").toString());
	}

	@Test
	public void segmentAndSignalListsKeepTheirFieldOrder()
	{
		VideoSegmentStats segment = new VideoSegmentStats(0L, 10L, "mp4a.40.2,avc1.64001F", 1920, 1080, 5000000, 30);
		segment.samples.add(1800L);
		segment.samples.add(1200L);
		// The samples 1800 and 1200 appear as 1.5, 1.2 and 1.8: their mean, minimum and maximum
		// divided by 1000. Only the avc1 codec of the list is kept. With no samples and only an
		// audio codec, as in the next record, those fields are -32768.0 and -32768.
		assertEquals("[-32768,-32768,-32768,-32768,-32768,1.5,1.2,1.8,-32768,avc1.64001F,-32768,1920,1080,5000000,30]",
				segment.toString());
		assertEquals("[-32768,-32768,-32768,-32768,-32768,-32768.0,-32768.0,-32768.0,-32768,-32768,-32768,640,360,300000,25]",
				new VideoSegmentStats(0L, 1L, "mp4a.40.2", 640, 360, 300000, 25).toString());
		// a track of a format without codecs compares like any other
		Format format = new Format();
		format.width = 640;
		// The format has no codecs, yet its track still matches on width 640 with a null codec.
		assertTrue(new VideoTrackInfo(0L, format, 0L, 0L).matches(0, 0, 640, 0, null));

		SignalStats.signalStrength = -90;
		SignalStats.networkCode = 13;
		SignalStats.ratio = 0.5f;
		String stats = new SignalStats().toString();
		// The ratio 0.5f is printed with six decimals. The whole line has 15 comma-separated
		// fields.
		assertTrue(stats, stats.startsWith("[-90,-16384,-16384,0.500000,-16384,-16384,13,"));
		assertEquals(15, stats.split(",").length);
	}

	@Test
	public void seriesAreEncodedOnlyWhileCollectionIsOn()
	{
		SignalSample sample = new SignalSample(1, 2, 3, "srv", 0);
		// Before setSeries is called, the series encodes as an empty list.
		assertEquals("[]", sample.encodedSeries);
		sample.setSeries(4, new long[] {1, 2}, null, new int[] {7});
		// A null array is encoded as [] in its place, so the list always has four entries.
		assertEquals("[4,[1,2],[],[7]]", sample.encodedSeries);

		RuntimeState.getHelper().collectSeries = false;
		SignalSample off = new SignalSample(1, 2, 3, "srv", 0);
		off.setSeries(4, new long[] {1}, null, null);
		// With collectSeries off, the series becomes -16384 and the result code -32768. The
		// no-argument constructor gives testType -16384.
		assertEquals("-16384", off.encodedSeries);
		assertEquals(-32768, off.resultCode);
		assertEquals(-16384, new SignalSample().testType);
	}

	@Test
	public void networkStateMarkersAndCarrierName()
	{
		NetworkState state = new NetworkState(true);
		// A negative value becomes -32768, except -16384, which passes through unchanged.
		// Non-negative values are kept.
		assertEquals(-32768L, state.sanitizeValue(-5));
		assertEquals(-16384L, state.sanitizeValue(-16384));
		assertEquals(7L, state.sanitizeValue(7));
		assertEquals("[-16384,-16384,-16384,-16384,-16384]", state.stateLabel);
		assertEquals(1, state.debugFlag);

		// the name is kept on Wi-Fi by useFallback and elsewhere by useStrict
		RuntimeState.getHelper().useStrict = false;
		state.setCarrierName("Operator");
		// useStrict is off and there is no Wi-Fi network, so the name is replaced. The same call
		// made after Wi-Fi becomes the active network keeps "Operator".
		assertEquals("-16384", state.carrierName);
		shadowOf((ConnectivityManager) RuntimeState.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		state.setCarrierName("Operator");
		assertEquals("Operator", state.carrierName);
	}

	@Test
	public void codecNamesAreTheCodecProfileLevelConstants() throws Exception
	{
		// Each row holds a type number, a profile-field prefix and a level-field prefix. The HEVC
		// level prefix "HEVC" also matches HEVCProfile fields, but the profile branch tests them
		// first.
		String[][] families = {{"1", "AVCProfile", "AVCLevel"}, {"2", "H263Profile", "H263Level"},
				{"3", "MPEG4Profile", "MPEG4Level"}, {"4", "VP8Profile", "VP8Level"}, {"5", "VP9Profile", "VP9Level"},
				{"6", "MPEG2Profile", "MPEG2Level"}, {"7", "HEVCProfile", "HEVC"}, {"8", "DolbyVisionProfile", "DolbyVisionLevel"}};
		for (String[] family : families)
		{
			int type = Integer.parseInt(family[0]);
			int profiles = 0;
			int levels = 0;
			for (Field field : CodecProfileLevel.class.getFields())
			{
				if (field.getType() != int.class || !java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				int value = field.getInt(null);
				if (field.getName().startsWith(family[1]))
				{
					// Several constants can share one value, so the returned name is checked by
					// looking up its value, not by comparing it with this field's name.
					String name = CodecNames.getProfileName(type, value);
					if (!name.equals("-32768"))
					{
						assertEquals(name, value, CodecProfileLevel.class.getField(name).getInt(null));
						profiles++;
					}
				}
				else if (field.getName().startsWith(family[2]))
				{
					String name = CodecNames.getLevelName(type, value);
					if (!name.equals("-32768"))
					{
						assertEquals(name, value, CodecProfileLevel.class.getField(name).getInt(null));
						levels++;
					}
				}
			}
			// Each family must name at least one profile and one level, so a table that returns
			// -32768 for everything fails here.
			assertTrue(family[1], profiles > 0 && levels > 0);
		}
		assertEquals("MPEG4ProfileNbit", CodecNames.getProfileName(3, CodecProfileLevel.MPEG4ProfileNbit));
		// 0x03 for type 3, and type 9, which lies beyond the eight families, both give -32768.
		assertEquals("-32768", CodecNames.getProfileName(3, 0x03));
		assertEquals("-32768", CodecNames.getLevelName(9, 1));
	}
}
