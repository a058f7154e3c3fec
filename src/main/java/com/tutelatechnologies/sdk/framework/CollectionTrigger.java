package com.tutelatechnologies.sdk.framework;

/**
 * What triggers a collection (q0_2.l, q0_2.h) or an event (q0_2.e).
 */
public enum CollectionTrigger
{
	OnThroughputTimer,
	OnServerResponseTimer,
	OnPassiveTimer,
	VideoStart,
	ExportStart,
	LocationChange
}
