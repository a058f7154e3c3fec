/*
 * Checks how CellInfoCollector adjusts a technology code to the class of the serving cell's
 * identity, and how buildCellIdentity picks that cell from a CellInfo list. The helpers build
 * Robolectric LTE and NR cells that vary only in the fields the selection looks at. build() always
 * passes a ready SIM, MCC 310, MNC 260 and no registration holder. Each test then traces which
 * cell wins: a registered cell of the network type's class that is not secondary serving, the NR
 * cell over its LTE anchor, the cell of the SIM slot, or the identity from the network
 * registration.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.RequestTagHolder;
import com.tutelatechnologies.sdk.framework.ResultState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;

/**
 * The technology adjustment and the choice of the serving cell's identity (CellInfoCollector).
 */
@RunWith(RobolectricTestRunner.class)
public class CellIdentityRulesTest
{
	/**
	 * Only MNC, CI and TAC vary; PCI, EARFCN, bandwidth and band stay fixed so the asserts can
	 * check that they are carried into the record.
	 */
	private static CellIdentityLte lte(String mnc, int ci, int tac)
	{
		return CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc(mnc).setCi(ci).setTac(tac).setPci(101)
				.setEarfcn(5230).setBandwidth(10000).setBands(new int[] {13}).build();
	}

	/**
	 * The registered flag and the connection status are the two inputs the selection filters on,
	 * so each test sets them per cell.
	 */
	private static CellInfo lteCell(CellIdentityLte identity, boolean registered, int status)
	{
		return CellInfoLteBuilder.newBuilder().setCellIdentity(identity).setRegistered(registered)
				.setCellConnectionStatus(status).build();
	}

	/**
	 * Always registered and primary serving on PLMN 310/260, so only the NCI decides whether the
	 * NR cell counts; passing CellInfo.UNAVAILABLE_LONG gives an NR identity without a usable NCI.
	 */
	private static CellInfo nrCell(long nci, int tac)
	{
		CellIdentityNr identity = CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setNci(nci).setTac(tac)
				.setPci(7).setNrarfcn(620000).build();
		return CellInfoNrBuilder.newBuilder().setCellIdentity(identity).setRegistered(true)
				.setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING).build();
	}

	/**
	 * The third argument is the registration holder; null means only the cell list can supply the
	 * identity.
	 */
	private static CellIdentityRecord build(List<CellInfo> cells, DataNetworkType type, int simId, int simCount)
	{
		return CellInfoCollector.buildCellIdentity(cells, null, null, true, "310", "260", type, simId, simCount);
	}

	@Test
	public void technologyIsAdjustedToTheCellIdentity()
	{
		int nr = DataNetworkType.NR_5G.getCode();
		int lteCode = DataNetworkType.LTE.getCode();
		// With an NR identity: a 4G class gives FIVEG_LTE, a 5G class keeps NR_5G, and a 3G or
		// unknown class gives FIVEG_UNKNOWN.
		assertEquals(DataNetworkType.FIVEG_LTE.getCode(), CellInfoCollector.adjustTechnology(ResultState._4G, nr));
		assertEquals(nr, CellInfoCollector.adjustTechnology(ResultState._5G, nr));
		assertEquals(DataNetworkType.FIVEG_UNKNOWN.getCode(), CellInfoCollector.adjustTechnology(ResultState._3G, nr));
		assertEquals(DataNetworkType.FIVEG_UNKNOWN.getCode(), CellInfoCollector.adjustTechnology(ResultState.UNKNOWN, nr));
		// another class than the identity's gives UNKNOWN; an unknown identity or type keeps the type
		assertEquals(DataNetworkType.UNKNOWN.getCode(), CellInfoCollector.adjustTechnology(ResultState._3G, lteCode));
		assertEquals(lteCode, CellInfoCollector.adjustTechnology(ResultState._4G, lteCode));
		assertEquals(lteCode, CellInfoCollector.adjustTechnology(ResultState.UNKNOWN, lteCode));
		assertEquals(DataNetworkType.UNKNOWN.getCode(), CellInfoCollector.adjustTechnology(ResultState._4G, 0));
		// adjusted types stay in their class, so a stored value adjusts to itself again
		int fivegLte = DataNetworkType.FIVEG_LTE.getCode();
		assertEquals(fivegLte, CellInfoCollector.adjustTechnology(ResultState._4G, fivegLte));
	}

	@Test
	public void registeredCellOfTheRightClassGivesTheIdentity()
	{
		// Only the middle cell is registered and primary serving; the unregistered neighbours
		// around it with CONNECTION_NONE must be passed over whatever their position.
		List<CellInfo> cells = Arrays.asList(
				lteCell(lte("260", 999, 5), false, CellInfo.CONNECTION_NONE),
				lteCell(lte("260", 123456, 4321), true, CellInfo.CONNECTION_PRIMARY_SERVING),
				lteCell(lte("260", 555, 6), false, CellInfo.CONNECTION_NONE));
		CellIdentityRecord id = build(cells, DataNetworkType.LTE, 0, 1);
		assertEquals(ResultState._4G, id.resultState);
		assertEquals("310", id.mcc);
		assertEquals("260", id.mnc);
		// The record's fields are filled from the identity as follows: CI 123456 goes to
		// dataBytes, TAC 4321 to cellId, EARFCN 5230 to lac, bandwidth 10000 to frequency, and
		// band 13 is rendered as "[13]".
		assertEquals(123456L, id.dataBytes);
		assertEquals(4321, id.cellId);
		assertEquals(101, id.physicalCellId);
		assertEquals(5230, id.lac);
		assertEquals(10000, id.frequency);
		assertEquals("[13]", id.bands);
		// The channel is the RequestTagHolder value for the chosen cell's connection status.
		assertEquals(RequestTagHolder.PRIMARY_SERVING.getValue(), id.channel);

		// a cell of another class than the network type is not taken
		CellIdentityRecord none = build(cells, DataNetworkType.UMTS, 0, 1);
		// When no cell is taken, the numeric fields come back as -32768, the result state as
		// UNKNOWN and the channel as NOT_PERFORMED.
		assertEquals(-32768L, none.dataBytes);
		assertEquals(-32768, none.cellId);
		assertEquals(ResultState.UNKNOWN, none.resultState);
		assertEquals(RequestTagHolder.NOT_PERFORMED.getValue(), none.channel);

		// without SIM state or with unknown codes nothing is read
		CellIdentityRecord noSim = CellInfoCollector.buildCellIdentity(cells, null, null, false, "310", "260", DataNetworkType.LTE, 0, 1);
		assertEquals(-32768L, noSim.dataBytes);
		CellIdentityRecord noMcc = CellInfoCollector.buildCellIdentity(cells, null, null, true, "-32768", "260", DataNetworkType.LTE, 0, 1);
		assertEquals(-32768L, noMcc.dataBytes);
	}

	@Test
	public void secondaryServingLteIsSkipped()
	{
		// Both cells are registered; the secondary-serving cell comes first and must be skipped,
		// so CI 2 and TAC 20 win.
		List<CellInfo> cells = Arrays.asList(
				lteCell(lte("260", 1, 10), true, CellInfo.CONNECTION_SECONDARY_SERVING),
				lteCell(lte("260", 2, 20), true, CellInfo.CONNECTION_PRIMARY_SERVING));
		CellIdentityRecord id = build(cells, DataNetworkType.LTE, 0, 1);
		assertEquals(2L, id.dataBytes);
		assertEquals(20, id.cellId);
	}

	@Test
	public void onFiveGTheNrCellReplacesTheLteAnchorUnlessItHasNoNci()
	{
		CellInfo anchor = lteCell(lte("260", 77, 8), true, CellInfo.CONNECTION_PRIMARY_SERVING);
		// With type NR_5G, the NR cell after the LTE anchor replaces it: NCI 68719476000 goes to
		// dataBytes, TAC 16000000 to cellId and NRARFCN 620000 to lac, with result state 5G.
		CellIdentityRecord sa = build(Arrays.asList(anchor, nrCell(68719476000L, 16000000)), DataNetworkType.NR_5G, 0, 1);
		assertEquals(ResultState._5G, sa.resultState);
		assertEquals(68719476000L, sa.dataBytes);
		assertEquals(16000000, sa.cellId);
		assertEquals(620000, sa.lac);

		// an NR identity without a usable NCI after LTE is the anchor's, not a 5G SA cell
		CellIdentityRecord fake = build(Arrays.asList(anchor, nrCell(CellInfo.UNAVAILABLE_LONG, 5)), DataNetworkType.NR_5G, 0, 1);
		// The result stays on the anchor: 4G class and CI 77.
		assertEquals(ResultState._4G, fake.resultState);
		assertEquals(77L, fake.dataBytes);

		// the status is the chosen cell's, not that of a neighbour listed after it
		CellIdentityRecord lteOnly = build(Arrays.asList(anchor, lteCell(lte("260", 3, 9), false, CellInfo.CONNECTION_NONE)),
				DataNetworkType.NR_5G, 0, 1);
		assertEquals(77L, lteOnly.dataBytes);
		// The neighbour has CONNECTION_NONE, so a PRIMARY_SERVING channel proves that the status
		// is taken from the anchor.
		assertEquals(RequestTagHolder.PRIMARY_SERVING.getValue(), lteOnly.channel);
	}

	@Test
	public void multiSimPicksTheCellOfTheSlot()
	{
		// Both cells are registered; their different MNCs (260 and 410) show which slot's cell is
		// taken.
		CellInfo simA = lteCell(lte("260", 100, 1), true, CellInfo.CONNECTION_PRIMARY_SERVING);
		CellInfo simB = lteCell(lte("410", 200, 2), true, CellInfo.CONNECTION_NONE);
		List<CellInfo> cells = Arrays.asList(simA, simB);
		// With two SIMs, slot 0 takes the first registered cell (CI 100).
		assertEquals(100L, build(cells, DataNetworkType.LTE, 0, 2).dataBytes);
		CellIdentityRecord second = build(cells, DataNetworkType.LTE, 1, 2);
		// Slot 1 takes the second registered cell (CI 200). Its MNC 410 comes from the cell, not
		// from the MNC 260 passed in.
		assertEquals(200L, second.dataBytes);
		assertEquals("410", second.mnc);
		// The channel follows that cell's CONNECTION_NONE status.
		assertEquals(RequestTagHolder.NONE.getValue(), second.channel);

		// an NR identity without NCI behind an LTE cell is no candidate of its own
		List<CellInfo> withFake = Arrays.asList(simA, nrCell(CellInfo.UNAVAILABLE_LONG, 5), simB);
		// If the NR cell without an NCI counted as a candidate of its own, slot 1 would land on
		// it; CI 200 shows that simB is still the second candidate.
		assertEquals(200L, build(withFake, DataNetworkType.NR_5G, 1, 2).dataBytes);
	}

	@Test
	public void registrationIdentityComesFirstAndTheMatchingCellGivesItsStatus()
	{
		// The same identity object goes into the registration info and into the secondary-serving
		// cell, so the two can be matched.
		CellIdentityLte registered = lte("260", 4444, 44);
		// PS domain, WWAN transport, home registration and LTE are the values given to the
		// registration entry that carries the identity.
		NetworkRegistrationInfo info = NetworkRegistrationInfoTestBuilder.newBuilder()
				.setDomain(NetworkRegistrationInfo.DOMAIN_PS)
				.setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
				.setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
				.setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
				.setCellIdentity(registered).build();
		RadioStateSnapshot cache = new RadioStateSnapshot(ServiceStateBuilder.newBuilder().setNetworkRegistrationInfoList(Collections.singletonList(info)).build(),
				NrState.NOT_PERFORMED, NetworkType.UNKNOWN, DataNetworkType.LTE);
		// The holder gives buildCellIdentity access to the service state inside the snapshot.
		CellInfoHolder holder = new CellInfoHolder(cache, RuntimeEnvironment.getApplication());
		// A primary-serving cell (CI 1111) is listed first. Without the registration holder it
		// would be chosen, as in registeredCellOfTheRightClassGivesTheIdentity.
		List<CellInfo> cells = Arrays.asList(
				lteCell(lte("260", 1111, 11), true, CellInfo.CONNECTION_PRIMARY_SERVING),
				lteCell(registered, true, CellInfo.CONNECTION_SECONDARY_SERVING));
		CellIdentityRecord id = CellInfoCollector.buildCellIdentity(cells, null, holder, true, "310", "260", DataNetworkType.LTE, 0, 1);
		// The registration identity wins over the first primary-serving cell (CI 4444, TAC 44).
		// The channel comes from the list cell that matches it, which is SECONDARY_SERVING here,
		// even though secondary cells are skipped when selecting from the list alone.
		assertEquals(4444L, id.dataBytes);
		assertEquals(44, id.cellId);
		assertEquals(RequestTagHolder.SECONDARY_SERVING.getValue(), id.channel);
	}
}
