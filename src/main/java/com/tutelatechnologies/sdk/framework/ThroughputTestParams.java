/*
 * Pairs each throughput test size with an endpoint and with upload and download byte counts. These
 * sit in final fields set by the constructor and are read through the getters. The constructor
 * takes endpoint, then upload, then download, so the table's middle column is the upload even
 * though the numbers in the names give the download first. For example FIVE_TWO uploads 2,000,000
 * bytes and downloads 5,000,000.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The parameters of each QoS throughput test size (see ThroughputTestSize, same constant names): the test's
 * endpoint, a path relative to the chosen throughput server, and its upload and download sizes in
 * bytes, which QuotaUtils charges against the test-size quota.
 * <p>
 * The original table is lost; the sizes are read from the constant names as download/upload
 * megabytes (1 MB = 1 000 000 bytes): THREE_ONE is 3 MB down and 1 MB up, TEN_TWO 10 and 2,
 * MASSIVE_TEST2010 20 and 10, MASSIVE_TEST205 20 and 5, NR_NSA_TEST_20_1 20 and 1,
 * CONTINUOUS_TEST_100_50 100 and 50. The names without numbers take a doubling ladder at 2:1 in
 * their enum order, which keeps each between its numbered neighbours: MICRO 0.25/0.125, SMALL
 * 0.5/0.25, MEDIUM 1/0.5, MEDIUM_LARGE 2/1 (below THREE_ONE), LARGE 4/2, HUGE 8/4, CONTINUOUS 16/8
 * (below MASSIVE_TEST2010). The endpoint is the constant's name in lower case.
 */
public enum ThroughputTestParams
{
	//                        endpoint                   upload         download
	MICRO_TEST(             "micro_test",              125_000,       250_000),
	SMALL_TEST(             "small_test",              250_000,       500_000),
	MEDIUM_TEST(            "medium_test",             500_000,       1_000_000),
	MEDIUM_LARGE_TEST(      "medium_large_test",       1_000_000,     2_000_000),
	THREE_ONE(              "three_one",               1_000_000,     3_000_000),
	LARGE_TEST(             "large_test",              2_000_000,     4_000_000),
	HUGE_TEST(              "huge_test",               4_000_000,     8_000_000),
	CONTINUOUS_TEST(        "continuous_test",         8_000_000,     16_000_000),
	MASSIVE_TEST2010(       "massive_test2010",        10_000_000,    20_000_000),
	/**
	 * In the numbered MASSIVE_TEST names, the digits give download then upload in MB: 3015
	 * downloads 30,000,000 bytes and uploads 15,000,000.
	 */
	MASSIVE_TEST3015(       "massive_test3015",        15_000_000,    30_000_000),
	MASSIVE_TEST5025(       "massive_test5025",        25_000_000,    50_000_000),
	MASSIVE_TEST205(        "massive_test205",         5_000_000,     20_000_000),
	MASSIVE_TEST305(        "massive_test305",         5_000_000,     30_000_000),
	MASSIVE_TEST505(        "massive_test505",         5_000_000,     50_000_000),
	MASSIVE_TEST3010(       "massive_test3010",        10_000_000,    30_000_000),
	MASSIVE_TEST5010(       "massive_test5010",        10_000_000,    50_000_000),
	/**
	 * The NR_NSA sizes all upload 1,000,000 bytes and differ only in the download, from 10,000,000
	 * to 50,000,000.
	 */
	NR_NSA_TEST_10_1(       "nr_nsa_test_10_1",        1_000_000,     10_000_000),
	NR_NSA_TEST_20_1(       "nr_nsa_test_20_1",        1_000_000,     20_000_000),
	NR_NSA_TEST_30_1(       "nr_nsa_test_30_1",        1_000_000,     30_000_000),
	NR_NSA_TEST_50_1(       "nr_nsa_test_50_1",        1_000_000,     50_000_000),
	CONTINUOUS_TEST_100_50( "continuous_test_100_50",  50_000_000,    100_000_000),
	/**
	 * The largest download, 1,000,000,000, still fits in an int (max 2,147,483,647); any larger
	 * size would need the fields widened to long.
	 */
	CONTINUOUS_TEST_1000_50("continuous_test_1000_50", 50_000_000,    1_000_000_000),
	/**
	 * TWO_TWO, FIVE_FIVE and TEN_TEN upload as much as they download; every other constant uploads
	 * less than it downloads.
	 */
	TWO_TWO(                "two_two",                 2_000_000,     2_000_000),
	FIVE_TWO(               "five_two",                2_000_000,     5_000_000),
	TEN_TWO(                "ten_two",                 2_000_000,     10_000_000),
	FIVE_FIVE(              "five_five",               5_000_000,     5_000_000),
	TEN_TEN(                "ten_ten",                 10_000_000,    10_000_000);

	private final String endpoint;
	private final int uploadBytes;
	/**
	 * Both counts are plain bytes, stored as given with no conversion.
	 */
	private final int downloadBytes;

	ThroughputTestParams(String endpoint, int uploadBytes, int downloadBytes)
	{
		this.endpoint = endpoint;
		this.uploadBytes = uploadBytes;
		this.downloadBytes = downloadBytes;
	}

	/**
	 * The test's endpoint, relative to the throughput server.
	 */
	public String getEndpoint()
	{
		return endpoint;
	}

	/**
	 * Bytes the test uploads (read into TestTypeParams.duration).
	 */
	public int getUploadBytes()
	{
		return uploadBytes;
	}

	/**
	 * Bytes the test downloads (read into TestTypeParams.packetCount).
	 */
	public int getDownloadBytes()
	{
		return downloadBytes;
	}
}
