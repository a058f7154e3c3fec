package com.tutelatechnologies.sdk.framework;

/**
 * The export archive's file name in the app's files dir, which DatabaseHelper.isArchiveWaiting looks for.
 */
public final class ExportArchive
{
	/**
	 * The archive that waits for upload: the zip of the database that the export builds.
	 */
	public static String fileName = "TEMPZIP.zip";
}
