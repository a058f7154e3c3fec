/*
 * Static helpers that write the body of a multipart/form-data POST to a DataOutputStream.
 * prepareConnection sets the request up. A caller then writes any number of parts with
 * writeFilePart and writeFormField and writes the closing boundary itself. ReportUploader follows
 * this order, although it sets up its own connection. All text, headers included, goes out as
 * UTF-8 through writeText.
 */
package app.telemetry;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Writes a multipart/form-data request body with the boundary "*****". Each part is
 * "--*****\r\n", its headers, an empty line, the data and "\r\n"; the caller writes the closing
 * "--*****--\r\n".
 */
public final class MultipartWriter
{
	public static final String BOUNDARY = "*****";

	private static final String LINE_END = "\r\n";

	/**
	 * Makes the connection a multipart POST with a body and no caching.
	 */
	public static void prepareConnection(HttpsURLConnection connection) throws ProtocolException
	{
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
	}

	/**
	 * Writes a file part: the part headers, then the bytes read from the stream.
	 */
	public static void writeFilePart(DataOutputStream out, FileInputStream in, String name, String fileName, File file) throws IOException
	{
		// The type is guessed from the file's name alone; a name whose extension the platform does
		// not know falls back to application/octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if(contentType == null)
		{
			contentType = "application/octet-stream";
		}
		writeText(out, "--" + BOUNDARY + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
				+ "Content-Type: " + contentType + LINE_END
				+ LINE_END);
		byte[] buffer = new byte[IoSettings.bufferSize];
		int read;
		// Copies the stream until end of input in chunks of IoSettings.bufferSize, starting from
		// the stream's current position; the stream is left open for the caller to close.
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		writeText(out, LINE_END);
	}

	/**
	 * Writes a text field (UTF-8); a null value is sent empty.
	 */
	public static void writeFormField(DataOutputStream out, String name, String value) throws IOException
	{
		writeText(out, "--" + BOUNDARY + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
				+ LINE_END
				+ (value == null ? "" : value) + LINE_END);
	}

	private static void writeText(DataOutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
