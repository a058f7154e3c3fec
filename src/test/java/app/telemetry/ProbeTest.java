/*
 * Checks how CellInfoCollector's single-value probes map Robolectric telephony, connectivity and
 * Wi-Fi shadow states to the codes it reports. setUp clears the static providers, SIM inventory,
 * helper and session id, and empties the shadow's network list, so each test builds its state from
 * scratch. The helpers add connected networks with chosen transports and capabilities. The last
 * tests cover the SIM inventory refresh, Wi-Fi information element encoding and the NR details on
 * NSA.
 */
package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.CellInfoData;
import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.InformationElementBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The one-value probes of CellInfoCollector on Robolectric's telephony, connectivity and Wi-Fi
 * shadows: how device states map to the reported codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest
{
	private Application app;
	private TelephonyManager tm;
	private ShadowTelephonyManager shadowTm;
	private ConnectivityManager cm;
	private ShadowConnectivityManager shadowCm;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		RuntimeState.context = app;
		RuntimeState.helper = null;
		RuntimeState.sessionId = null;
		// Clears the cached provider and SIM inventory, which would otherwise still hold an
		// earlier test's context and SIM state.
		TelephonyProvider.instance = null;
		SdkPrefs.instance = null;
		tm = app.getSystemService(TelephonyManager.class);
		shadowTm = shadowOf(tm);
		cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowCm = shadowOf(cm);
		// Removes the networks the shadow starts with, so only the networks a test adds are seen.
		shadowCm.clearAllNetworks();
	}

	@After
	public void tearDown()
	{
		// the provider and the SIM inventory hold this test's context
		TelephonyProvider.instance = null;
		SdkPrefs.instance = null;
		RuntimeState.helper = null;
	}

	private static NetworkCapabilities caps(int transport, int... capabilities)
	{
		// Builds capabilities with one transport and the given capabilities through the shadow.
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		shadowOf(nc).addTransportType(transport);
		for (int c : capabilities)
		{
			shadowOf(nc).addCapability(c);
		}
		return nc;
	}

	private Network network(int id, NetworkCapabilities nc)
	{
		// The id serves both as the network id and as the NetworkInfo type, and the info is always
		// connected; a null nc leaves the network without capabilities.
		Network network = ShadowNetwork.newInstance(id);
		shadowCm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, id, 0, true, true));
		shadowCm.setNetworkCapabilities(network, nc);
		return network;
	}

	@Test
	public void dataRoamingStateCombinesDataAndRoamingSwitches()
	{
		shadowTm.setSimState(TelephonyManager.SIM_STATE_READY);
		// Each case is {data on, roaming on, expected}: data only gives 3, neither gives 4, both
		// give 5, roaming only gives 6.
		int[][] cases = {{1, 0, 3}, {0, 0, 4}, {1, 1, 5}, {0, 1, 6}};
		for (int[] c : cases)
		{
			shadowTm.setDataEnabled(c[0] == 1);
			tm.setDataRoamingEnabled(c[1] == 1);
			assertEquals(c[2], CellInfoCollector.getDataRoamingState(app));
		}
		// without a ready SIM both count as off
		SdkPrefs.instance = null;
		// The SIM inventory was cleared just above, so it is rebuilt with the absent SIM; both
		// switches then count as off, giving 4.
		shadowTm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(4, CellInfoCollector.getDataRoamingState(app));
	}

	@Test
	public void meteredStateFollowsTheActiveNetwork()
	{
		// With no capabilities set on the active mobile network the state is 0.
		Network mobile = network(ConnectivityManager.TYPE_MOBILE, null);
		shadowCm.setActiveNetworkInfo(cm.getNetworkInfo(mobile));
		assertEquals(0, CellInfoCollector.getMeteredState(app, CellInfoData.MOBILE));
		shadowCm.setNetworkCapabilities(mobile, caps(NetworkCapabilities.TRANSPORT_CELLULAR));
		// Cellular without a not-metered capability gives 2, and TEMPORARILY_NOT_METERED gives 1.
		assertEquals(2, CellInfoCollector.getMeteredState(app, CellInfoData.MOBILE));
		shadowCm.setNetworkCapabilities(mobile, caps(NetworkCapabilities.TRANSPORT_CELLULAR,
				NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED));
		assertEquals(1, CellInfoCollector.getMeteredState(app, CellInfoData.MOBILE));
		shadowCm.setNetworkCapabilities(mobile, caps(NetworkCapabilities.TRANSPORT_WIFI,
				NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
		// On Wi-Fi, NOT_METERED also gives 1 when the Wi-Fi type is asked for.
		assertEquals(1, CellInfoCollector.getMeteredState(app, CellInfoData.WIFI));
	}

	@Test
	public void callStateComesFromTheCallbackAndNeedsPhoneState()
	{
		// Without READ_PHONE_STATE the call state is 0.
		assertEquals(0, CellInfoCollector.getCallState(app));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Listening starts only after the permission is granted. Ringing then gives 1, off-hook 2
		// and idle 3, read from the provider's callback.
		TelephonyProvider.getInstance().startListening();
		shadowTm.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(1, CellInfoCollector.getCallState(app));
		shadowTm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(2, CellInfoCollector.getCallState(app));
		shadowTm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(3, CellInfoCollector.getCallState(app));
	}

	@Test
	public void vpnAndTetheringStates()
	{
		// No VPN network info gives 0; a connected VPN gives 2 and a disconnected one gives 1.
		assertEquals(0, CellInfoCollector.getVpnConnectionState(app));
		shadowCm.setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
		assertEquals(2, CellInfoCollector.getVpnConnectionState(app));
		shadowCm.setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_VPN, 0, true, false));
		assertEquals(1, CellInfoCollector.getVpnConnectionState(app));

		// no sticky tethering intent: a network offering DUN counts, one without capabilities is passed over
		network(1, null);
		network(2, caps(NetworkCapabilities.TRANSPORT_CELLULAR));
		assertEquals(1, CellInfoCollector.getTetheringState(app));
		network(3, caps(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_DUN));
		// Adding a network that offers DUN turns the result to 2.
		assertEquals(2, CellInfoCollector.getTetheringState(app));

		// the sticky intent decides when there is one
		app.sendStickyBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
				.putStringArrayListExtra("tetherArray", new ArrayList<String>()));
		// An empty tetherArray gives 1 even though a DUN network exists, because the sticky intent
		// takes precedence.
		assertEquals(1, CellInfoCollector.getTetheringState(app));
		app.sendStickyBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
				.putStringArrayListExtra("tetherArray", new ArrayList<>(Arrays.asList("rndis0"))));
		// One tethered interface listed gives 2.
		assertEquals(2, CellInfoCollector.getTetheringState(app));
	}

	@Test
	public void bandwidthAndDnsComeFromTheNetworkOfTheConnectionType() throws Exception
	{
		// A Wi-Fi network is added first, so the values must come from the network whose transport
		// matches the asked type.
		network(1, caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET));
		NetworkCapabilities cell = caps(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cell).setLinkDownstreamBandwidthKbps(50000);
		shadowOf(cell).setLinkUpstreamBandwidthKbps(10000);
		Network mobile = network(2, cell);
		LinkProperties lp = new LinkProperties();
		lp.addDnsServer(InetAddress.getByName("8.8.8.8"));
		lp.addDnsServer(InetAddress.getByName("1.1.1.1"));
		shadowCm.setLinkProperties(mobile, lp);

		// The bandwidth array is {downstream, upstream} in kbps.
		assertArrayEquals(new int[] {50000, 10000}, CellInfoCollector.getLinkBandwidthKbps(app, CellInfoData.MOBILE));
		// The DNS servers are joined in insertion order with commas and no spaces, inside
		// brackets.
		assertEquals("[8.8.8.8,1.1.1.1]", CellInfoCollector.getDnsServers(app, CellInfoData.MOBILE));
		// the Wi-Fi network has no link properties, and no network serves Ethernet
		assertEquals("[]", CellInfoCollector.getDnsServers(app, CellInfoData.WIFI));
		// No network for the type gives -16384 for both directions.
		assertArrayEquals(new int[] {-16384, -16384}, CellInfoCollector.getLinkBandwidthKbps(app, CellInfoData.ETHERNET));
	}

	@Test
	public void simValuesNeedAReadySim()
	{
		shadowTm.setSimOperator("310260");
		shadowTm.setSimCarrierId(1839);
		shadowTm.setSimSpecificCarrierId(-1);
		shadowTm.setGroupIdLevel1("a1b2");
		shadowTm.setSimState(TelephonyManager.SIM_STATE_READY);
		// The SIM operator "310260" is split into a three-digit MCC and the MNC.
		assertArrayEquals(new String[] {"310", "260"}, CellInfoCollector.getSimMccMnc(app, tm));
		// Level 29 is within the device's level, so the SIM carrier id 1839 is returned; with the
		// second argument true the result is -32768 here, where the specific carrier id was set to
		// -1.
		assertEquals(1839, CellInfoCollector.getCarrierId(tm, false, 29));
		assertEquals(-32768, CellInfoCollector.getCarrierId(tm, true, 29));
		// Group id level 1 is returned only when its flag is true; otherwise "-16384".
		assertEquals("a1b2", CellInfoCollector.getGroupIdLevel1(tm, true));
		// the carrier id name is preferred to the SIM operator name
		shadowTm.setSimOperatorName("SimOp");
		assertEquals("SimOp", CellInfoCollector.getSimOperatorName(tm));
		shadowTm.setSimCarrierIdName("CarrierX");
		assertEquals("CarrierX", CellInfoCollector.getSimOperatorName(tm));
		assertEquals("-16384", CellInfoCollector.getGroupIdLevel1(tm, false));

		shadowTm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With the SIM absent every SIM value becomes -16384, as an int or a string; a null
		// TelephonyManager gives -32768 instead.
		assertArrayEquals(new String[] {"-16384", "-16384"}, CellInfoCollector.getSimMccMnc(app, tm));
		assertEquals(-16384, CellInfoCollector.getCarrierId(tm, false, 29));
		assertEquals("-16384", CellInfoCollector.getGroupIdLevel1(tm, true));
		assertEquals("-16384", CellInfoCollector.getSimOperatorName(tm));
		assertEquals(-32768, CellInfoCollector.getCarrierId(null, false, 29));
		// a level above the device's is not supported
		assertEquals(-16384, CellInfoCollector.getCarrierId(tm, false, 99));
	}

	private static SubscriptionInfo subscription(int id, int slot, String mnc)
	{
		// Only id, slot and MNC vary; MCC is always 310.
		return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setMcc("310").setMnc(mnc)
				.buildSubscriptionInfo();
	}

	@Test
	public void simRefreshListsEverySubscriptionAfterTheDataSimMoves()
	{
		// GSM, two modems and two active subscriptions, with the data subscription (id 1) in slot
		// 0.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowTm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowTm.setActiveModemCount(2);
		ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
		subscriptions.setActiveSubscriptionInfoList(Arrays.asList(subscription(1, 0, "260"), subscription(2, 1, "410")));
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		// Building the inventory counts both subscriptions as valid SIMs.
		SimManager sims = SdkPrefs.getFrameworkInstance(app);
		assertEquals(2, sims.validSimCount);

		// the data subscription is now in slot 1, listed after the other
		subscriptions.setActiveSubscriptionInfoList(Arrays.asList(subscription(2, 0, "410"), subscription(1, 1, "260")));
		// After refresh the count stays 2, and the current SIM follows data subscription id 1 into
		// slot 1.
		sims.refresh(tm);
		assertEquals(2, sims.validSimCount);
		assertEquals(1, sims.currentSim.slotIndex);
	}

	@Test
	public void cellInfoCountNeedsPhoneStateAndAList()
	{
		List<CellInfo> cells = Arrays.asList(CellInfoLteBuilder.newBuilder().build(), CellInfoLteBuilder.newBuilder().build());
		// Two cells give 2; without the phone-state flag the count is -16384; a null list gives
		// -32768.
		assertEquals(2, CellInfoCollector.getCellInfoCount(cells, true));
		assertEquals(-16384, CellInfoCollector.getCellInfoCount(cells, false));
		assertEquals(-32768, CellInfoCollector.getCellInfoCount(null, true));
	}

	@Test
	public void wifiInformationElementsAreLimitedAndEncoded()
	{
		ScanResult result = new ScanResult();
		// Three elements: id 0 with "home", an extension element 255/35 with five bytes, and a
		// vendor element 221 with one byte.
		result.informationElements = new ScanResult.InformationElement[] {
				InformationElementBuilder.newBuilder().setId(0).setBytes("home".getBytes()).build(),
				InformationElementBuilder.newBuilder().setId(255).setIdExt(35).setBytes(new byte[] {1, 2, 3, 4, 5}).build(),
				InformationElementBuilder.newBuilder().setId(221).setBytes(new byte[] {9}).build()};
		RuntimeState.getHelper().informationElementLimit = 2;
		RuntimeState.getHelper().informationElementBytesLimit = 3;
		// With a limit of two elements and three bytes, the third element is dropped. "home" is
		// cut to "hom", which is "aG9t" in Base64, and bytes 1,2,3 become "AQID".
		assertEquals("[{\"id\":0,\"idExt\":0,\"data\":\"aG9t\"},{\"id\":255,\"idExt\":35,\"data\":\"AQID\"}]",
				CellInfoCollector.getWifiInformationElements(result));
		RuntimeState.getHelper().informationElementsEnabled = false;
		// With information elements disabled the result is an empty JSON array.
		assertEquals("[]", CellInfoCollector.getWifiInformationElements(result));
	}

	@Test
	public void nrDetailsComeFromTheNrCellOfTheRegisteredPlmnOnNsa()
	{
		CellIdentityNr other = CellIdentityNrBuilder.newBuilder().setMcc("311").setMnc("480").setNci(5L).setTac(6).build();
		CellIdentityNr home = CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setNci(68719476000L)
				.setTac(16000000).setPci(900).setNrarfcn(620000).setBands(new int[] {77, 78}).build();
		// A registered LTE anchor on 310/260, a secondary-serving NR cell on the same PLMN, and an
		// NR cell on 311/480.
		List<CellInfo> cells = Arrays.asList(
				CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").build())
						.setRegistered(true).build(),
				CellInfoNrBuilder.newBuilder().setCellIdentity(home).setCellConnectionStatus(CellInfo.CONNECTION_SECONDARY_SERVING).build(),
				CellInfoNrBuilder.newBuilder().setCellIdentity(other).build());
		// NR state CONNECTED with network type NR_NSA is the combination under which NR details
		// are read.
		CellInfoHolder nsa = new CellInfoHolder(new RadioStateSnapshot(null, NrState.CONNECTED, NetworkType.NR_NSA, DataNetworkType.LTE), app);
		// The session id carries the registered PLMN as "MCC|MNC"; the NR cell whose MCC and MNC
		// match it supplies the details.
		RuntimeState.sessionId = "310|260";

		NrCellDetails details = CellInfoCollector.getNrCellDetails(cells, nsa);
		assertEquals(68719476000L, details.nci);
		assertEquals(16000000, details.tac);
		assertEquals(900, details.pci);
		assertEquals(620000, details.nrarfcn);
		// The bands are rendered as a bracketed list without spaces.
		assertEquals("[77,78]", details.bands);
		assertEquals("310", details.mcc);
		assertEquals("260", details.mnc);
		assertEquals(RequestTagHolder.SECONDARY_SERVING, details.connectionStatus);
		assertEquals(ResultState._5G, details.technology);

		// another PLMN: unknown values; not NSA: nothing read
		RuntimeState.sessionId = "234|15";
		// No NR cell matches 234/15, so the numeric values come back as -32768 and the status as
		// ERROR.
		NrCellDetails unknown = CellInfoCollector.getNrCellDetails(cells, nsa);
		assertEquals(-32768L, unknown.nci);
		assertEquals(RequestTagHolder.ERROR, unknown.connectionStatus);
		CellInfoHolder lteOnly = new CellInfoHolder(new RadioStateSnapshot(null, NrState.NONE, NetworkType.UNKNOWN, DataNetworkType.LTE), app);
		// With NR state NONE the snapshot is not NSA, and the technology is NOT_PERFORMED.
		assertEquals(ResultState.NOT_PERFORMED, CellInfoCollector.getNrCellDetails(cells, lteOnly).technology);
	}
}
