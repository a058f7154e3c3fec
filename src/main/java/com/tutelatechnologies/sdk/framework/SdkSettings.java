package com.tutelatechnologies.sdk.framework;

/**
 * The settings of the SDK core (SdkCore.settings); no setting is read from it yet.
 */
public final class SdkSettings
{
}
