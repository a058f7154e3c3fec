/*
 * Decodes Base64 text with Android's decoder and its DEFAULT flags, which use the standard
 * alphabet rather than the URL-safe one.
 */
package androidx.appcompat;

import android.util.Base64;

/**
 * The SDK's Base64 decoding of server data (not the Android resource class its package name
 * suggests), such as the "uTimeSecondsSalt" header of the configuration and key servers.
 */
public final class R$layout
{
	/**
	 * Decodes the Base64 text.
	 *
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] b(String base64)
	{
		return Base64.decode(base64, Base64.DEFAULT);
	}
}
