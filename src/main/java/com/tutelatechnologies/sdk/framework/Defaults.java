package com.tutelatechnologies.sdk.framework;

/**
 * The SDK's holder of unset-value markers (-16384 not performed, -32768 error or unset), read
 * through Constants.DEFAULTS.
 */
public final class Defaults
{
}
