/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.util.MimeTypes), which no registry here
 * serves: only getMediaMimeType and isVideo, written here with their own code.
 */
package com.google.android.exoplayer2.util;

import java.util.Locale;

/**
 * MIME types of media codecs: maps an RFC 6381 codec string to its sample MIME type and tells
 * video types apart.
 */
public final class MimeTypes
{
	private static final String VIDEO_H264 = "video/avc";
	private static final String VIDEO_H265 = "video/hevc";
	private static final String VIDEO_VP8 = "video/x-vnd.on2.vp8";
	private static final String VIDEO_VP9 = "video/x-vnd.on2.vp9";
	private static final String VIDEO_AV1 = "video/av01";
	private static final String VIDEO_MP4V = "video/mp4v-es";
	private static final String VIDEO_MPEG = "video/mpeg";
	private static final String VIDEO_MPEG2 = "video/mpeg2";
	private static final String VIDEO_VC1 = "video/wvc1";
	private static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
	private static final String AUDIO_AAC = "audio/mp4a-latm";
	private static final String AUDIO_MPEG = "audio/mpeg";
	private static final String AUDIO_AC3 = "audio/ac3";
	private static final String AUDIO_E_AC3 = "audio/eac3";
	private static final String AUDIO_E_AC3_JOC = "audio/eac3-joc";
	private static final String AUDIO_AC4 = "audio/ac4";
	private static final String AUDIO_DTS = "audio/vnd.dts";
	private static final String AUDIO_DTS_HD = "audio/vnd.dts.hd";
	private static final String AUDIO_DTS_X = "audio/vnd.dts.uhd;profile=p2";
	private static final String AUDIO_OPUS = "audio/opus";
	private static final String AUDIO_VORBIS = "audio/vorbis";
	private static final String AUDIO_FLAC = "audio/flac";
	private static final String APPLICATION_TTML = "application/ttml+xml";
	private static final String TEXT_VTT = "text/vtt";
	private static final String APPLICATION_CEA608 = "application/cea-608";
	private static final String APPLICATION_CEA708 = "application/cea-708";

	private MimeTypes()
	{
	}

	/**
	 * True when the top-level type of the MIME type is "video".
	 */
	public static boolean isVideo(String mimeType)
	{
		return "video".equals(getTopLevelType(mimeType));
	}

	/**
	 * The sample MIME type of one codec string (e.g. "avc1.64001F" gives "video/avc", "mp4a.40.2"
	 * gives "audio/mp4a-latm"), or null when the codec is not known.
	 */
	public static String getMediaMimeType(String codec)
	{
		if (codec == null)
		{
			return null;
		}
		codec = codec.trim().toLowerCase(Locale.US);
		if (codec.startsWith("avc1") || codec.startsWith("avc3"))
		{
			return VIDEO_H264;
		}
		if (codec.startsWith("hev1") || codec.startsWith("hvc1"))
		{
			return VIDEO_H265;
		}
		if (codec.startsWith("dvav") || codec.startsWith("dva1") || codec.startsWith("dvhe")
				|| codec.startsWith("dvh1"))
		{
			return VIDEO_DOLBY_VISION;
		}
		if (codec.startsWith("av01"))
		{
			return VIDEO_AV1;
		}
		if (codec.startsWith("vp9") || codec.startsWith("vp09"))
		{
			return VIDEO_VP9;
		}
		if (codec.startsWith("vp8") || codec.startsWith("vp08"))
		{
			return VIDEO_VP8;
		}
		if (codec.startsWith("mp4a"))
		{
			// "mp4a.<object type>[.<audio object type>]": the object type (hex) names the format.
			String mimeType = null;
			if (codec.startsWith("mp4a."))
			{
				String[] parts = codec.split("\\.");
				if (parts.length > 1)
				{
					try
					{
						mimeType = getMimeTypeFromMp4ObjectType(Integer.parseInt(parts[1], 16));
					}
					catch (NumberFormatException e)
					{
						mimeType = null;
					}
				}
			}
			return mimeType == null ? AUDIO_AAC : mimeType;
		}
		if (codec.startsWith("mha1") || codec.startsWith("mhm1"))
		{
			return "audio/mhm1";
		}
		if (codec.startsWith("ac-3") || codec.startsWith("dac3"))
		{
			return AUDIO_AC3;
		}
		if (codec.startsWith("ec-3") || codec.startsWith("dec3"))
		{
			return AUDIO_E_AC3;
		}
		if (codec.startsWith("ec+3"))
		{
			return AUDIO_E_AC3_JOC;
		}
		if (codec.startsWith("ac-4") || codec.startsWith("dac4"))
		{
			return AUDIO_AC4;
		}
		if (codec.startsWith("dtsc") || codec.startsWith("dtse"))
		{
			return AUDIO_DTS;
		}
		if (codec.startsWith("dtsh") || codec.startsWith("dtsl"))
		{
			return AUDIO_DTS_HD;
		}
		if (codec.startsWith("dtsx"))
		{
			return AUDIO_DTS_X;
		}
		if (codec.startsWith("opus"))
		{
			return AUDIO_OPUS;
		}
		if (codec.startsWith("vorbis"))
		{
			return AUDIO_VORBIS;
		}
		if (codec.startsWith("flac"))
		{
			return AUDIO_FLAC;
		}
		if (codec.startsWith("stpp"))
		{
			return APPLICATION_TTML;
		}
		if (codec.startsWith("wvtt"))
		{
			return TEXT_VTT;
		}
		if (codec.contains("cea708"))
		{
			return APPLICATION_CEA708;
		}
		if (codec.contains("eia608") || codec.contains("cea608"))
		{
			return APPLICATION_CEA608;
		}
		return null;
	}

	/**
	 * The MIME type of an MP4 object type indication (ISO/IEC 14496-1), or null when not known.
	 */
	private static String getMimeTypeFromMp4ObjectType(int objectType)
	{
		switch (objectType)
		{
			case 0x20:
				return VIDEO_MP4V;
			case 0x21:
				return VIDEO_H264;
			case 0x23:
				return VIDEO_H265;
			case 0x60:
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x65:
				return VIDEO_MPEG2;
			case 0x6A:
				return VIDEO_MPEG;
			case 0x69:
			case 0x6B:
				return AUDIO_MPEG;
			case 0xA3:
				return VIDEO_VC1;
			case 0xB1:
				return VIDEO_VP9;
			case 0x40:
			case 0x66:
			case 0x67:
			case 0x68:
				return AUDIO_AAC;
			case 0xA5:
				return AUDIO_AC3;
			case 0xA6:
				return AUDIO_E_AC3;
			case 0xA9:
			case 0xAC:
				return AUDIO_DTS;
			case 0xAA:
			case 0xAB:
				return AUDIO_DTS_HD;
			case 0xAD:
				return AUDIO_OPUS;
			case 0xAE:
				return AUDIO_AC4;
			default:
				return null;
		}
	}

	private static String getTopLevelType(String mimeType)
	{
		if (mimeType == null)
		{
			return null;
		}
		int slash = mimeType.indexOf('/');
		return slash == -1 ? null : mimeType.substring(0, slash);
	}
}
