/*
 * Sends one zip to the server in a single blocking call and reports success as a boolean,
 * returning false instead of throwing for any Exception. The body is written in a fixed order: the
 * payload file, the deployment key, the device id from DeviceInfo, then the closing boundary. The
 * response code is read only after the body is flushed.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.FileUtils;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a zip (the exported database or the packaged log) to the server as a multipart POST,
 * with the boundary and part layout of MultipartWriter: the file as part "payload", the deployment
 * key as "deployment" and the device id as "deviceid".
 */
public final class ReportUploader
{
	/**
	 * Posts the zip to the URL.
	 *
	 * @param isLog true for the log upload, false for the database export; it only picks the tag
	 *              under which a failure is logged
	 * @return true when the server answered HTTP 200; false on any other answer or error, which is
	 *         logged at debug level so that it does not set off another log upload
	 */
	public static boolean upload(Context context, String deploymentKey, String url, File zip, boolean isLog)
	{
		String tag = isLog ? "TULogUpload" : "TUExportDB";
		HttpURLConnection connection = null;
		FileInputStream in = null;
		DataOutputStream out = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second connect and read timeouts limit how long the calling thread waits on the
			// server.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MultipartWriter.BOUNDARY);
			in = new FileInputStream(zip);
			out = new DataOutputStream(connection.getOutputStream());
			MultipartWriter.writeFilePart(out, in, "payload", zip.getName(), zip);
			MultipartWriter.writeFormField(out, "deployment", deploymentKey);
			MultipartWriter.writeFormField(out, "deviceid", DeviceInfo.getDeviceId(context));
			out.writeBytes("--" + MultipartWriter.BOUNDARY + "--" + "\r\n");
			out.flush();
			// getResponseCode sends the request and waits for the answer; any status other than
			// 200, including other 2xx codes such as 201, counts as a failure.
			int status = connection.getResponseCode();
			if(status != 200)
			{
				AppLogger.log(LogLevel.DEBUG.code, tag, "Upload of " + zip.getName() + " refused: HTTP " + status, null);
			}
			return status == 200;
		}
		catch(Exception e)
		{
			AppLogger.log(LogLevel.DEBUG.code, tag, "Upload of " + (zip == null ? null : zip.getName()) + " failed: " + e.getMessage(), e);
			return false;
		}
		finally
		{
			// The streams are closed and the connection dropped on every path, success or failure.
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(out);
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
