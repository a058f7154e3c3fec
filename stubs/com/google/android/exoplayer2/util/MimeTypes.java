/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.util.MimeTypes), which no registry here
 * serves: only getMediaMimeType and isVideo, written here with their own code.
 */
package com.google.android.exoplayer2.util;

import java.util.Locale;

/**
 * MIME types of video codecs: maps an RFC 6381 codec string to a MIME type by its sample entry
 * and tells video types apart.
 */
public final class MimeTypes
{
	/** Sample entries of video codecs and their MIME types. */
	private static final String[][] VIDEO = {
			{"avc1", "video/avc"}, {"avc3", "video/avc"}, {"hev1", "video/hevc"}, {"hvc1", "video/hevc"},
			{"vp08", "video/x-vnd.on2.vp8"}, {"vp8", "video/x-vnd.on2.vp8"},
			{"vp09", "video/x-vnd.on2.vp9"}, {"vp9", "video/x-vnd.on2.vp9"}, {"av01", "video/av01"},
			{"dvav", "video/dolby-vision"}, {"dva1", "video/dolby-vision"}, {"dvhe", "video/dolby-vision"},
			{"dvh1", "video/dolby-vision"}, {"mp4v", "video/mp4v-es"}};

	/**
	 * True when the top-level type of the MIME type is "video".
	 */
	public static boolean isVideo(String mimeType)
	{
		return mimeType != null && mimeType.startsWith("video/");
	}

	/**
	 * The MIME type of one video codec string (e.g. "avc1.64001F" gives "video/avc"), or null when
	 * its sample entry is not a known video one.
	 */
	public static String getMediaMimeType(String codec)
	{
		if (codec == null)
		{
			return null;
		}
		// Audio and text codecs such as mp4a give null here; ExoPlayer maps those too.
		String entry = codec.trim().toLowerCase(Locale.US);
		for (String[] row : VIDEO)
		{
			if (entry.startsWith(row[0]))
			{
				return row[1];
			}
		}
		return null;
	}
}
