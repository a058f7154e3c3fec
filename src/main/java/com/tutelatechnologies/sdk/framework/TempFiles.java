/*
 * Deletes the export's temporary files from the app's files directory, optionally sparing one, and
 * stores in the static state how many could not be deleted. The boolean result and state come from
 * the same count, and each call overwrites state. A null context returns false without touching
 * state, and an unreadable directory (listFiles gives null) counts as nothing left.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import java.io.File;

/**
 * The export's temporary files in the app's files dir: the archive TEMPZIP.zip (and the
 * TEMPZIP.zip.tmp left by a rewrite of it) and the upload copies TNData_&lt;seconds&gt;.zip.
 */
public final class TempFiles
{
	/**
	 * How many temporary files the last deleteTempFiles call could not delete.
	 */
	public static int state = 0;

	/**
	 * Deletes the temporary files, except the one at keepPath (an archive whose upload failed is
	 * kept this way, to be uploaded by the next export).
	 *
	 * @param keepPath the absolute path of a file to keep, or null to delete them all
	 * @return whether no temporary file is left other than the kept one
	 */
	public static boolean deleteTempFiles(Context context, String keepPath)
	{
		if (context == null)
		{
			return false;
		}
		int left = 0;
		File[] files = context.getFilesDir().listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				String name = file.getName();
				// Names must match exactly, and the pattern needs at least one digit:
				// TNData_123.zip matches, TNData_.zip and TNData_12a.zip do not.
				boolean temporary = name.equals("TEMPZIP.zip") || name.equals("TEMPZIP.zip.tmp")
						|| name.matches("TNData_\\d+\\.zip");
				// Directories are skipped. A null keepPath never equals an absolute path, so then
				// every matching file is deleted.
				if (temporary && file.isFile() && !file.getAbsolutePath().equals(keepPath) && !file.delete())
				{
					left++;
				}
			}
		}
		state = left;
		return left == 0;
	}
}
