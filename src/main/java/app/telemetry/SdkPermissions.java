/*
 * Exposes the same array object that SdkConfiguration.REQUIRED_PERMISSIONS refers to, not a copy.
 */
package app.telemetry;

/**
 * The permissions the host must hold before the SDK starts.
 */
public final class SdkPermissions
{
	public static final String[] REQUIRED_PERMISSIONS = SdkConfiguration.REQUIRED_PERMISSIONS;
}
