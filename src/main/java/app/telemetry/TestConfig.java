/*
 * Holds one measurement test's parameters. The constructor sets all of them, and only optionalA,
 * optionalB and extras can be reassigned later. Predicates classify testType by fixed number sets,
 * and sizeHint folds toString's byte length into a sum with several fields.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.Map;

/**
 * Configuration for a measurement test type and its parameters.
 */
public class TestConfig
{
	public final ArrayList<String> hostNames;
	public final ArrayList<String> ipAddresses;
	public final ArrayList<String> ports;
	public final ArrayList<Integer> rates;
	public final ArrayList<Double[]> latencies;
	public final ArrayList<String[]> payloadSizes;
	public final int sampleCount;
	public final int timeout;
	public final int sampleInterval;
	public final int parallelism;
	public final int testType;
	public final long startTime;
	public final String url;
	public final String name;
	public final String tag;
	public String optionalA = null;
	public String optionalB = null;
	public Map<String, String> extras = null;

	public TestConfig(int testType, String url, int sampleInterval, long startTime, int parallelism, String name, ArrayList<String> hostNames, ArrayList<String> ipAddresses, ArrayList<String> ports, ArrayList<Integer> rates, ArrayList<Double[]> latencies, String optionalA, String optionalB, int sampleCount, ArrayList<String[]> payloadSizes, int timeout, String tag, Map<String, String> extras)
	{
		this.testType = testType;
		this.url = url;
		this.sampleCount = sampleCount;
		this.sampleInterval = sampleInterval;
		this.startTime = startTime;
		this.parallelism = parallelism;
		this.name = name;
		this.hostNames = hostNames;
		this.ipAddresses = ipAddresses;
		this.ports = ports;
		this.rates = rates;
		this.latencies = latencies;
		this.payloadSizes = payloadSizes;
		this.timeout = timeout;

		// Empty strings are stored as null, so later code needs only a null test; a null argument
		// throws NullPointerException here.
		if (optionalA.length() > 0) this.optionalA = optionalA;
		if (optionalB.length() > 0) this.optionalB = optionalB;
		this.tag = tag;
		this.extras = extras;
	}

	/**
	 * @return int derived from the byte length of the string form and several fields
	 */
	public int sizeHint()
	{
		// Casting startTime to int keeps only its low 32 bits, and the int sum can wrap; toString
		// contributes only through its default-charset byte length times 13711.
		return (int) this.startTime + this.sampleInterval + 13711 * ((this.toString()).getBytes().length) + this.url.length() + this.sampleCount;
	}

	public boolean isStreamType()
	{
		return testType == 8 || (testType == 4 && url.matches("https://.+\\.(m3u8)$"));
	}

	public boolean isCoreType()
	{
		return testType == 4 || testType == 5 || testType == 6 || testType == 11 || testType == 7 || testType == 9 || testType == 12;
	}
	
	public boolean isAnyType()
	{
		// Type 4 is already a core type, so this is true exactly for the core numbers and 8.
		return isCoreType() || isStreamType();
	}
	
	@Override
	public String toString()
	{
		return testType + ", " + url + ", " + sampleInterval + ", " + startTime + ", " + parallelism + ", " + name + ", " + hostNames.toString() + ", " + ipAddresses.toString() + ", " + ports.toString() + ", " + rates.toString();
	}

	public static boolean isSpecialType(int type)
	{
		// Static and independent of any instance; it shares 7, 9 and 12 with isCoreType and 8 with
		// isStreamType.
		boolean isSpecial = false;
		
		if (type == 7 || type == 8 || type == 9 || type == 12) isSpecial = true;
		
		return isSpecial;
	}
}
