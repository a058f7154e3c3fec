package com.tutelatechnologies.sdk.framework;

/**
 * The collection session of the running SDK (RuntimeState.sessionInfo); null while none runs.
 */
public class SessionInfo
{
}
