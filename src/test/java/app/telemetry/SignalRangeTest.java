/*
 * Checks that CellInfoCollector.collectSignal keeps readings inside the SDK's ranges and stores
 * -32768 for any outside them. Each helper sets up the shadow Wi-Fi or telephony services, then
 * calls collectSignal for one network type and returns the filled SignalConfig. The assertions fix
 * which source reading lands in which SignalConfig field. The NR case also calls three setters
 * directly, which shows the clamp is applied in the setters.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.DataNetworkType;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The value range clamps of the signal sample (CellInfoCollector.collectSignal and the SignalConfig
 * setters it fills through): a reading outside the SDK's range is stored as -32768.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalRangeTest
{
	private Application app;
	private TelephonyManager tm;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// collectSignal reaches the SDK's providers through these statics; clearing the cached
		// instances makes them rebuilt with this test's context.
		RuntimeState.context = app;
		RuntimeState.helper = null;
		TelephonyProvider.instance = null;
		SdkPrefs.instance = null;
		tm = app.getSystemService(TelephonyManager.class);
		// The telephony reads need READ_PHONE_STATE; without it the LTE and NR values would not be
		// readable.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown()
	{
		// the provider and the SIM inventory hold this test's context
		TelephonyProvider.instance = null;
		SdkPrefs.instance = null;
	}

	private SignalConfig wifi(int rssi, int tx, int rx)
	{
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is enabled and shown as the connected active network, so the collector reads the
		// connection info set below.
		wm.setWifiEnabled(true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(rssi);
		info.setTxLinkSpeedMbps(tx);
		info.setRxLinkSpeedMbps(rx);
		shadowOf(wm).setConnectionInfo(info);
		// No telephony manager or cell list is given; the cell id and TAC are passed as -32768.
		return CellInfoCollector.collectSignal(app, CellInfoData.WIFI, DataNetworkType.UNKNOWN, null, null, null, 0, -32768, -32768);
	}

	private SignalConfig lte(CellSignalStrengthLte strength)
	{
		// The network type and the SignalStrength both carry the one strength, so the collector
		// can read it from either place.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(strength)).build());
		CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(strength)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(1234).setTac(56).build()).build();
		// The cell id 1234 and TAC 56 match the registered cell built above.
		return CellInfoCollector.collectSignal(app, CellInfoData.MOBILE, DataNetworkType.LTE, tm,
				Collections.singletonList(cell), null, 0, 1234, 56);
	}

	@Test
	public void wifiRssiAndLinkSpeeds()
	{
		// The RSSI goes to signalLevel, the transmit speed to cellBandwidth and the receive speed
		// to signalQuality.
		SignalConfig good = wifi(-55, 866, 780);
		assertEquals(-55, good.signalLevel);
		assertEquals(866, good.cellBandwidth);
		assertEquals(780, good.signalQuality);

		// An RSSI of -127 and negative link speeds are all outside the range, so each is stored as
		// -32768.
		SignalConfig bad = wifi(-127, -1, -5);
		assertEquals(-32768, bad.signalLevel);
		assertEquals(-32768, bad.cellBandwidth);
		assertEquals(-32768, bad.signalQuality);
	}

	@Test
	public void lteValuesOfTheServingCell()
	{
		// RSSI goes to signalLevel, RSRP to cellChannel, RSRQ to cellPci, RSSNR to cellTac, CQI to
		// cellEarfcn and the timing advance to cellBandRank.
		SignalConfig good = lte(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-100).setRsrq(-10)
				.setRssnr(25).setCqi(7).setTimingAdvance(10).build());
		assertEquals(-70, good.signalLevel);
		assertEquals(-100, good.cellChannel);
		assertEquals(-10, good.cellPci);
		assertEquals(25, good.cellTac);
		assertEquals(7, good.cellEarfcn);
		assertEquals(10, good.cellBandRank);

		// Android accepts RSRP -43 and RSRQ -25; the SDK keeps RSRP -140..-44 and RSRQ -20..-3.
		// An unavailable timing advance, RSSNR or CQI is out of range too.
		SignalConfig bad = lte(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-43).setRsrq(-25)
				.setRssnr(Integer.MAX_VALUE).setCqi(Integer.MAX_VALUE).setTimingAdvance(Integer.MAX_VALUE).build());
		assertEquals(-70, bad.signalLevel);
		assertEquals(-32768, bad.cellChannel);
		assertEquals(-32768, bad.cellPci);
		assertEquals(-32768, bad.cellTac);
		assertEquals(-32768, bad.cellEarfcn);
		assertEquals(-32768, bad.cellBandRank);
	}

	@Test
	public void nrValuesGoThroughTheThresholdSetters()
	{
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		CellInfo nr = CellInfoNrBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setNci(987654321L).setTac(77).build())
				.setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setCsiRsrp(-150).setCsiRsrq(-10).setCsiSinr(20)
						.setSsRsrp(-35).setSsRsrq(-12).setSsSinr(30).build()).build();
		// The NCI 987654321 and TAC 77 match the cell built above.
		SignalConfig s = CellInfoCollector.collectSignal(app, CellInfoData.MOBILE, DataNetworkType.NR_5G, tm,
				Collections.singletonList(nr), null, 0, 987654321L, 77);
		// CSI-RSRP and SS-RSRP below the SDK's -140..-44 range
		assertEquals(-32768, s.rsrpThreshold);
		assertEquals(-32768, s.sinrSample);
		// CSI-RSRQ lands in rsrqSample, CSI-SINR in rsrqThreshold, SS-RSRQ in sinrThreshold and
		// SS-SINR in rssiThreshold.
		assertEquals(-10, s.rsrqSample);
		assertEquals(20, s.rsrqThreshold);
		assertEquals(-12, s.sinrThreshold);
		assertEquals(30, s.rssiThreshold);

		// Calls the setters directly, with no collector involved, so the clamping shown is done by
		// the setters alone.
		SignalConfig limits = new SignalConfig();
		limits.setSnrThreshold(2);
		limits.setRscpThreshold(-24);
		limits.setSinrThreshold(-43);
		// 2 is outside the range setSnrThreshold keeps, while -24 and -43 pass their setters
		// unchanged.
		assertEquals(-32768, limits.snrThreshold);
		assertEquals(-24, limits.rscpThreshold);
		assertEquals(-43, limits.sinrThreshold);
	}
}
