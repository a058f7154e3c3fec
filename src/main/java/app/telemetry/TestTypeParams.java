/*
 * Turns a ThroughputTestSize into three plain public fields, so callers read them directly instead
 * of querying ThroughputTestParams. All the work happens once, in the constructor, and the fields
 * stay mutable afterwards. A size without a case keeps the initial empty endpoint and zeros.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ThroughputTestSize;
import com.tutelatechnologies.sdk.framework.ThroughputTestParams;

/**
 * Holds endpoint, duration and packet count copied from the ThroughputTestParams constant named like the given ThroughputTestSize
 * value.
 */
public class TestTypeParams
{
	/**
	 * Stays empty when the given size has no case.
	 */
	public String endpoint = "";
	/**
	 * Takes the value of getUploadBytes, or stays 0 when no case matches.
	 */
	public int duration = 0;
	/**
	 * Takes the value of getDownloadBytes, or stays 0 when no case matches.
	 */
	public int packetCount = 0;

	/**
	 * A null type throws NullPointerException at the switch, because switching on an enum reads
	 * its ordinal.
	 */
	public TestTypeParams(ThroughputTestSize type)
	{
		switch (type)
		{
			// In every case getEndpoint(), getUploadBytes() and getDownloadBytes() fill endpoint, duration and packetCount in that
			// order. A new case must follow the same order and use the ThroughputTestParams constant with the same
			// name as the ThroughputTestSize value.
			case MICRO_TEST:
				endpoint = ThroughputTestParams.MICRO_TEST.getEndpoint();
				duration = ThroughputTestParams.MICRO_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.MICRO_TEST.getDownloadBytes();
				// Every case ends in break; without this one, MICRO_TEST would fall into
				// SMALL_TEST and end up with SMALL_TEST's values.
				break;
			case SMALL_TEST:
				endpoint = ThroughputTestParams.SMALL_TEST.getEndpoint();
				duration = ThroughputTestParams.SMALL_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.SMALL_TEST.getDownloadBytes();
				break;
			case MEDIUM_TEST:
				endpoint = ThroughputTestParams.MEDIUM_TEST.getEndpoint();
				duration = ThroughputTestParams.MEDIUM_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.MEDIUM_TEST.getDownloadBytes();
				break;
			case MEDIUM_LARGE_TEST:
				endpoint = ThroughputTestParams.MEDIUM_LARGE_TEST.getEndpoint();
				duration = ThroughputTestParams.MEDIUM_LARGE_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.MEDIUM_LARGE_TEST.getDownloadBytes();
				break;
			// Because each case breaks, the order of the cases has no effect on the result.
			case THREE_ONE:
				endpoint = ThroughputTestParams.THREE_ONE.getEndpoint();
				duration = ThroughputTestParams.THREE_ONE.getUploadBytes();
				packetCount = ThroughputTestParams.THREE_ONE.getDownloadBytes();
				break;
			case LARGE_TEST:
				endpoint = ThroughputTestParams.LARGE_TEST.getEndpoint();
				duration = ThroughputTestParams.LARGE_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.LARGE_TEST.getDownloadBytes();
				break;
			case HUGE_TEST:
				endpoint = ThroughputTestParams.HUGE_TEST.getEndpoint();
				duration = ThroughputTestParams.HUGE_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.HUGE_TEST.getDownloadBytes();
				break;
			// CONTINUOUS_TEST, CONTINUOUS_TEST_100_50 and CONTINUOUS_TEST_1000_50 are separate
			// constants, each read from its own ThroughputTestParams entry.
			case CONTINUOUS_TEST:
				endpoint = ThroughputTestParams.CONTINUOUS_TEST.getEndpoint();
				duration = ThroughputTestParams.CONTINUOUS_TEST.getUploadBytes();
				packetCount = ThroughputTestParams.CONTINUOUS_TEST.getDownloadBytes();
				break;
			// The eight MASSIVE_TEST cases follow the same pattern; if ThroughputTestParams lacks
			// a constant of the same name, the matching lines will not compile, so the two enums
			// must grow together.
			case MASSIVE_TEST2010:
				endpoint = ThroughputTestParams.MASSIVE_TEST2010.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST2010.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST2010.getDownloadBytes();
				break;
			case MASSIVE_TEST3015:
				endpoint = ThroughputTestParams.MASSIVE_TEST3015.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST3015.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST3015.getDownloadBytes();
				break;
			case MASSIVE_TEST5025:
				endpoint = ThroughputTestParams.MASSIVE_TEST5025.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST5025.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST5025.getDownloadBytes();
				break;
			case MASSIVE_TEST205:
				endpoint = ThroughputTestParams.MASSIVE_TEST205.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST205.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST205.getDownloadBytes();
				break;
			case MASSIVE_TEST305:
				endpoint = ThroughputTestParams.MASSIVE_TEST305.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST305.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST305.getDownloadBytes();
				break;
			case MASSIVE_TEST505:
				endpoint = ThroughputTestParams.MASSIVE_TEST505.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST505.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST505.getDownloadBytes();
				break;
			case MASSIVE_TEST3010:
				endpoint = ThroughputTestParams.MASSIVE_TEST3010.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST3010.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST3010.getDownloadBytes();
				break;
			case MASSIVE_TEST5010:
				endpoint = ThroughputTestParams.MASSIVE_TEST5010.getEndpoint();
				duration = ThroughputTestParams.MASSIVE_TEST5010.getUploadBytes();
				packetCount = ThroughputTestParams.MASSIVE_TEST5010.getDownloadBytes();
				break;
			// The four NR_NSA_TEST cases each read their own ThroughputTestParams constant, just
			// as the cases above do.
			case NR_NSA_TEST_10_1:
				endpoint = ThroughputTestParams.NR_NSA_TEST_10_1.getEndpoint();
				duration = ThroughputTestParams.NR_NSA_TEST_10_1.getUploadBytes();
				packetCount = ThroughputTestParams.NR_NSA_TEST_10_1.getDownloadBytes();
				break;
			case NR_NSA_TEST_20_1:
				endpoint = ThroughputTestParams.NR_NSA_TEST_20_1.getEndpoint();
				duration = ThroughputTestParams.NR_NSA_TEST_20_1.getUploadBytes();
				packetCount = ThroughputTestParams.NR_NSA_TEST_20_1.getDownloadBytes();
				break;
			case NR_NSA_TEST_30_1:
				endpoint = ThroughputTestParams.NR_NSA_TEST_30_1.getEndpoint();
				duration = ThroughputTestParams.NR_NSA_TEST_30_1.getUploadBytes();
				packetCount = ThroughputTestParams.NR_NSA_TEST_30_1.getDownloadBytes();
				break;
			case NR_NSA_TEST_50_1:
				endpoint = ThroughputTestParams.NR_NSA_TEST_50_1.getEndpoint();
				duration = ThroughputTestParams.NR_NSA_TEST_50_1.getUploadBytes();
				packetCount = ThroughputTestParams.NR_NSA_TEST_50_1.getDownloadBytes();
				break;
			case CONTINUOUS_TEST_100_50:
				endpoint = ThroughputTestParams.CONTINUOUS_TEST_100_50.getEndpoint();
				duration = ThroughputTestParams.CONTINUOUS_TEST_100_50.getUploadBytes();
				packetCount = ThroughputTestParams.CONTINUOUS_TEST_100_50.getDownloadBytes();
				break;
			case CONTINUOUS_TEST_1000_50:
				endpoint = ThroughputTestParams.CONTINUOUS_TEST_1000_50.getEndpoint();
				duration = ThroughputTestParams.CONTINUOUS_TEST_1000_50.getUploadBytes();
				packetCount = ThroughputTestParams.CONTINUOUS_TEST_1000_50.getDownloadBytes();
				break;
			// TWO_TWO through TEN_TEN are the last five named cases; a value added to
			// ThroughputTestSize without a case here drops to default.
			case TWO_TWO:
				endpoint = ThroughputTestParams.TWO_TWO.getEndpoint();
				duration = ThroughputTestParams.TWO_TWO.getUploadBytes();
				packetCount = ThroughputTestParams.TWO_TWO.getDownloadBytes();
				break;
			case FIVE_TWO:
				endpoint = ThroughputTestParams.FIVE_TWO.getEndpoint();
				duration = ThroughputTestParams.FIVE_TWO.getUploadBytes();
				packetCount = ThroughputTestParams.FIVE_TWO.getDownloadBytes();
				break;
			case TEN_TWO:
				endpoint = ThroughputTestParams.TEN_TWO.getEndpoint();
				duration = ThroughputTestParams.TEN_TWO.getUploadBytes();
				packetCount = ThroughputTestParams.TEN_TWO.getDownloadBytes();
				break;
			case FIVE_FIVE:
				endpoint = ThroughputTestParams.FIVE_FIVE.getEndpoint();
				duration = ThroughputTestParams.FIVE_FIVE.getUploadBytes();
				packetCount = ThroughputTestParams.FIVE_FIVE.getDownloadBytes();
				break;
			case TEN_TEN:
				endpoint = ThroughputTestParams.TEN_TEN.getEndpoint();
				duration = ThroughputTestParams.TEN_TEN.getUploadBytes();
				packetCount = ThroughputTestParams.TEN_TEN.getDownloadBytes();
				break;
			// An unmatched size keeps endpoint empty and both counts at 0, so it looks the same as
			// a constant whose ThroughputTestParams values are empty and zero.
			default:
				break;
		}
	}
}
