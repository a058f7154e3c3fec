/*
 * Bundles the paths and strings a LogFileHandler works from. The six-argument constructor derives
 * all three paths from the context's files dir, giving filesDir/TULogs/tlog and
 * filesDir/TULogs/deviceInfo, and stores the rest as given. The empty constructor leaves every
 * field null. The fields are public and mutable, and nothing here creates the folder or the files
 * on disk.
 */
package app.telemetry;

import android.content.Context;

import java.io.File;

/**
 * What LogFileHandler needs: the log file, its folder and the device-info file under the app's
 * files dir, and the deployment key, upload URL and versions written into the device info and
 * sent with the upload. LogFileHandler stays disabled while any of them but gpsVersion is unset.
 */
public class LogConfig
{
	public Context context;
	public File logDirectory;
	/**
	 * Named "tlog": its packaged copies "tlog_<ms>" and "tlog_<ms>.zip" lie beside it, and
	 * LogFileHandler.hasZipFiles looks for "tlog_" in the name.
	 */
	public File logFile;
	public File deviceInfoFile;
	public String deploymentKey;
	public String uploadUrl;
	public String sdkVersion;
	public String dbVersion;
	public String gpsVersion;

	/**
	 * An empty config, with which a LogFileHandler stays disabled.
	 */
	public LogConfig()
	{
	}

	/**
	 * Puts the log folder "TULogs" under the context's files dir, with the log file "tlog" and the
	 * device-info file "deviceInfo" in it.
	 */
	public LogConfig(Context context, String deploymentKey, String uploadUrl, String sdkVersion, String dbVersion, String gpsVersion)
	{
		this.context = context;
		this.logDirectory = new File(context.getFilesDir(), "TULogs");
		this.logFile = new File(this.logDirectory, "tlog");
		this.deviceInfoFile = new File(this.logDirectory, "deviceInfo");
		this.deploymentKey = deploymentKey;
		this.uploadUrl = uploadUrl;
		this.sdkVersion = sdkVersion;
		this.dbVersion = dbVersion;
		this.gpsVersion = gpsVersion;
	}
}
