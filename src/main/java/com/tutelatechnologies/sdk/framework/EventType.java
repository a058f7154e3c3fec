package com.tutelatechnologies.sdk.framework;

/**
 * The events EventManager records and handles.
 */
public enum EventType
{
	/** The SDK started collecting while paused. */
	OnStart,
	/** The SDK's service started collecting. */
	OnServiceStart,
	/** The database is to be archived for a later upload. */
	OnArchive,
	/** The database is to be exported. */
	OnExport,
	/** A new connection was stored. */
	ConnectionChange,
	/** A stored connection ended; the event's connection id names its row. */
	ConnectionEnd,
	/** The app came to the foreground. */
	OnEnteringForeground
}
