/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.util.Util), which no registry here
 * serves: only splitCodecs, written here with its own code.
 */
package com.google.android.exoplayer2.util;

/**
 * Miscellaneous helpers: here only the split of an RFC 6381 codecs string.
 */
public final class Util
{
	private static final String[] EMPTY = new String[0];

	/**
	 * Splits a codecs string such as "avc1.64001F, mp4a.40.2" at its commas, trimming the
	 * whitespace around each codec. A null or empty string gives an empty array.
	 */
	public static String[] splitCodecs(String codecs)
	{
		if (codecs == null || codecs.isEmpty())
		{
			return EMPTY;
		}
		return codecs.trim().split("(\\s*,\\s*)");
	}
}
