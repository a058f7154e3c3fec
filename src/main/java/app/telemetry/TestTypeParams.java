package app.telemetry;

import com.tutelatechnologies.sdk.framework.e0_2;
import com.tutelatechnologies.sdk.framework.q_2;

/**
 * Holds endpoint, duration and packet count copied from the q_2 constant named like the given e0_2
 * value.
 */
public class TestTypeParams
{
	public String endpoint = "";
	public int duration = 0;
	public int packetCount = 0;

	public TestTypeParams(e0_2 type)
	{
		// A null type throws NullPointerException. Values without a case keep "" and 0 for all
		// three fields.
		switch (type)
		{
			// In every case iH(), iI() and iJ() fill endpoint, duration and packetCount in that
			// order. A new case must follow the same order and use the q_2 constant with the same
			// name as the e0_2 value.
			case MICRO_TEST:
				endpoint = q_2.MICRO_TEST.iH();
				duration = q_2.MICRO_TEST.iI();
				packetCount = q_2.MICRO_TEST.iJ();
				break;
			case SMALL_TEST:
				endpoint = q_2.SMALL_TEST.iH();
				duration = q_2.SMALL_TEST.iI();
				packetCount = q_2.SMALL_TEST.iJ();
				break;
			case MEDIUM_TEST:
				endpoint = q_2.MEDIUM_TEST.iH();
				duration = q_2.MEDIUM_TEST.iI();
				packetCount = q_2.MEDIUM_TEST.iJ();
				break;
			case MEDIUM_LARGE_TEST:
				endpoint = q_2.MEDIUM_LARGE_TEST.iH();
				duration = q_2.MEDIUM_LARGE_TEST.iI();
				packetCount = q_2.MEDIUM_LARGE_TEST.iJ();
				break;
			case THREE_ONE:
				endpoint = q_2.THREE_ONE.iH();
				duration = q_2.THREE_ONE.iI();
				packetCount = q_2.THREE_ONE.iJ();
				break;
			case LARGE_TEST:
				endpoint = q_2.LARGE_TEST.iH();
				duration = q_2.LARGE_TEST.iI();
				packetCount = q_2.LARGE_TEST.iJ();
				break;
			case HUGE_TEST:
				endpoint = q_2.HUGE_TEST.iH();
				duration = q_2.HUGE_TEST.iI();
				packetCount = q_2.HUGE_TEST.iJ();
				break;
			case CONTINUOUS_TEST:
				endpoint = q_2.CONTINUOUS_TEST.iH();
				duration = q_2.CONTINUOUS_TEST.iI();
				packetCount = q_2.CONTINUOUS_TEST.iJ();
				break;
			case MASSIVE_TEST2010:
				endpoint = q_2.MASSIVE_TEST2010.iH();
				duration = q_2.MASSIVE_TEST2010.iI();
				packetCount = q_2.MASSIVE_TEST2010.iJ();
				break;
			case MASSIVE_TEST3015:
				endpoint = q_2.MASSIVE_TEST3015.iH();
				duration = q_2.MASSIVE_TEST3015.iI();
				packetCount = q_2.MASSIVE_TEST3015.iJ();
				break;
			case MASSIVE_TEST5025:
				endpoint = q_2.MASSIVE_TEST5025.iH();
				duration = q_2.MASSIVE_TEST5025.iI();
				packetCount = q_2.MASSIVE_TEST5025.iJ();
				break;
			case MASSIVE_TEST205:
				endpoint = q_2.MASSIVE_TEST205.iH();
				duration = q_2.MASSIVE_TEST205.iI();
				packetCount = q_2.MASSIVE_TEST205.iJ();
				break;
			case MASSIVE_TEST305:
				endpoint = q_2.MASSIVE_TEST305.iH();
				duration = q_2.MASSIVE_TEST305.iI();
				packetCount = q_2.MASSIVE_TEST305.iJ();
				break;
			case MASSIVE_TEST505:
				endpoint = q_2.MASSIVE_TEST505.iH();
				duration = q_2.MASSIVE_TEST505.iI();
				packetCount = q_2.MASSIVE_TEST505.iJ();
				break;
			case MASSIVE_TEST3010:
				endpoint = q_2.MASSIVE_TEST3010.iH();
				duration = q_2.MASSIVE_TEST3010.iI();
				packetCount = q_2.MASSIVE_TEST3010.iJ();
				break;
			case MASSIVE_TEST5010:
				endpoint = q_2.MASSIVE_TEST5010.iH();
				duration = q_2.MASSIVE_TEST5010.iI();
				packetCount = q_2.MASSIVE_TEST5010.iJ();
				break;
			case NR_NSA_TEST_10_1:
				endpoint = q_2.NR_NSA_TEST_10_1.iH();
				duration = q_2.NR_NSA_TEST_10_1.iI();
				packetCount = q_2.NR_NSA_TEST_10_1.iJ();
				break;
			case NR_NSA_TEST_20_1:
				endpoint = q_2.NR_NSA_TEST_20_1.iH();
				duration = q_2.NR_NSA_TEST_20_1.iI();
				packetCount = q_2.NR_NSA_TEST_20_1.iJ();
				break;
			case NR_NSA_TEST_30_1:
				endpoint = q_2.NR_NSA_TEST_30_1.iH();
				duration = q_2.NR_NSA_TEST_30_1.iI();
				packetCount = q_2.NR_NSA_TEST_30_1.iJ();
				break;
			case NR_NSA_TEST_50_1:
				endpoint = q_2.NR_NSA_TEST_50_1.iH();
				duration = q_2.NR_NSA_TEST_50_1.iI();
				packetCount = q_2.NR_NSA_TEST_50_1.iJ();
				break;
			case CONTINUOUS_TEST_100_50:
				endpoint = q_2.CONTINUOUS_TEST_100_50.iH();
				duration = q_2.CONTINUOUS_TEST_100_50.iI();
				packetCount = q_2.CONTINUOUS_TEST_100_50.iJ();
				break;
			case CONTINUOUS_TEST_1000_50:
				endpoint = q_2.CONTINUOUS_TEST_1000_50.iH();
				duration = q_2.CONTINUOUS_TEST_1000_50.iI();
				packetCount = q_2.CONTINUOUS_TEST_1000_50.iJ();
				break;
			case TWO_TWO:
				endpoint = q_2.TWO_TWO.iH();
				duration = q_2.TWO_TWO.iI();
				packetCount = q_2.TWO_TWO.iJ();
				break;
			case FIVE_TWO:
				endpoint = q_2.FIVE_TWO.iH();
				duration = q_2.FIVE_TWO.iI();
				packetCount = q_2.FIVE_TWO.iJ();
				break;
			case TEN_TWO:
				endpoint = q_2.TEN_TWO.iH();
				duration = q_2.TEN_TWO.iI();
				packetCount = q_2.TEN_TWO.iJ();
				break;
			case FIVE_FIVE:
				endpoint = q_2.FIVE_FIVE.iH();
				duration = q_2.FIVE_FIVE.iI();
				packetCount = q_2.FIVE_FIVE.iJ();
				break;
			case TEN_TEN:
				endpoint = q_2.TEN_TEN.iH();
				duration = q_2.TEN_TEN.iI();
				packetCount = q_2.TEN_TEN.iJ();
				break;
			// Unlisted types fall through here, so callers must treat an empty endpoint or zero
			// duration as having no parameters.
			default:
				break;
		}
	}
}
