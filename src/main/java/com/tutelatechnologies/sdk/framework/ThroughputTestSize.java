/*
 * Lists the selectable throughput test sizes, with the same constant names in the same order as
 * ThroughputTestParams, which holds each size's endpoint and byte counts. These constants carry no
 * data of their own.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The QoS throughput test size chosen in the test configuration (ThroughputTestConfig.testParameters). Each
 * value has a ThroughputTestParams constant of the same name that holds its endpoint and transfer sizes; TestTypeParams
 * maps one to the other.
 */
public enum ThroughputTestSize
{
	MICRO_TEST,
	SMALL_TEST,
	MEDIUM_TEST,
	MEDIUM_LARGE_TEST,
	THREE_ONE,
	LARGE_TEST,
	HUGE_TEST,
	CONTINUOUS_TEST,
	MASSIVE_TEST2010,
	MASSIVE_TEST3015,
	MASSIVE_TEST5025,
	MASSIVE_TEST205,
	MASSIVE_TEST305,
	MASSIVE_TEST505,
	MASSIVE_TEST3010,
	MASSIVE_TEST5010,
	NR_NSA_TEST_10_1,
	NR_NSA_TEST_20_1,
	NR_NSA_TEST_30_1,
	NR_NSA_TEST_50_1,
	CONTINUOUS_TEST_100_50,
	CONTINUOUS_TEST_1000_50,
	TWO_TWO,
	FIVE_TWO,
	TEN_TWO,
	FIVE_FIVE,
	TEN_TEN
}
