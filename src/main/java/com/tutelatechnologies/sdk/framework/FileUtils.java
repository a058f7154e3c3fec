/*
 * Writes text to a fresh file in the cache directory, and closes streams without throwing.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.AppLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the SDK: a temp file holding a given text, and a quiet close.
 */
public final class FileUtils
{
	/**
	 * Writes the content (UTF-8) into a new file in the app's cache directory whose name starts
	 * with the given name.
	 *
	 * @return the file, or null when it could not be created or written
	 */
	public static File createTempFile(String content, String name, Context context)
	{
		File file = null;
		OutputStream out = null;
		try
		{
			// File.createTempFile adds ".tmp" when the suffix is null and throws for a name under
			// three characters, which ends in a null return.
			file = File.createTempFile(name, null, context.getCacheDir());
			out = new FileOutputStream(file);
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The finally still runs after this, so the returned file's stream is closed; deleting
			// the file is left to the caller.
			return file;
		}
		catch(Exception e)
		{
			AppLogger.log(LogLevel.WARNING.code, "TTFileUtils", "Ex while creating temp file.", e);
			// Closed before the delete so the file is not held open; the second close of the same
			// stream in the finally does nothing.
			closeQuietly(out);
			if(file != null)
			{
				file.delete();
			}
			return null;
		}
		finally
		{
			closeQuietly(out);
		}
	}

	/**
	 * Closes the closeable, ignoring null and any exception.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		if(closeable == null)
		{
			return;
		}
		try
		{
			closeable.close();
		}
		catch(Exception ignore)
		{
		}
	}
}
