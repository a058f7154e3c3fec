/*
 * Plain enum of trigger kinds with no attached codes or behaviour.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * What triggers a collection (q0_2.scheduleCollection) or an event (q0_2.recordEvent).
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
