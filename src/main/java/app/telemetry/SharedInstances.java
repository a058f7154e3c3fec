/*
 * Holds one SdkInitializer, created at class load, shared as SdkModule.
 */
package app.telemetry;

public final class SharedInstances
{
    public static final SdkModule defaultImpl;
    
    static {
        defaultImpl = new SdkInitializer();
    }
}
