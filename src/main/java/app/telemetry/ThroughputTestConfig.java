/*
 * Immutable value object bundling the throughput test settings. The constructor stores each
 * argument in a public final field without checking it, so a null argument stays null. The
 * JSONObject reference is shared with the caller, who can still change its contents after
 * construction.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ThroughputTestSize;

import org.json.JSONObject;

/**
 * The QoS throughput test configuration: the settings' JSON (with its "qtServers" list), the default
 * download, upload and server addresses, the company's 30-day test-size quota in bytes (0 means
 * unlimited), the test size and the company code that keys the quota.
 */
public class ThroughputTestConfig
{
	public final JSONObject jsonConfig;
	public final String defaultDownload;
	public final String defaultUpload;
	public final String defaultServer;
	public final long sizeQuota;
	public final ThroughputTestSize testParameters;
	public final String companyCode;

	public ThroughputTestConfig(JSONObject jsonConfig, String defaultDownload, String defaultUpload, String defaultServer, long sizeQuota, ThroughputTestSize testParameters, String companyCode)
	{
		this.jsonConfig = jsonConfig;
		this.defaultDownload = defaultDownload;
		this.defaultUpload = defaultUpload;
		this.defaultServer = defaultServer;
		this.sizeQuota = sizeQuota;
		this.testParameters = testParameters;
		this.companyCode = companyCode;
	}
}
