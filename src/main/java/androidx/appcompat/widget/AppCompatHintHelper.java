/*
 * Derives a deployment-key check value: first, last and the package name are joined with "-",
 * hashed with SHA-256, and the 32-byte digest is written as 64 hex characters.
 */
package androidx.appcompat.widget;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SDK's deployment-key hash (not the widget helper its package name suggests): the offline
 * check wants a key's middle part to equal the hash of its outer parts and the app's package.
 */
public final class AppCompatHintHelper
{
	/**
	 * The SHA-256 digest, in lower-case hex, of first, last and packageName joined by "-". A null
	 * argument or a missing digest throws, so that no key passes unchecked.
	 */
	public static String b(String first, String last, String packageName)
	{
		if(first == null || last == null || packageName == null)
		{
			throw new IllegalArgumentException("Deployment key hash needs both key parts and the package");
		}
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The parts are joined before encoding, so "a", "b" and "p" hash the UTF-8 bytes of
			// "a-b-p".
			byte[] hash = digest.digest((first + "-" + last + "-" + packageName).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for(byte value : hash)
			{
				// %02x on value & 0xff pads each byte to two digits, so 0x0a prints as "0a" and
				// the result is always 64 characters long.
				hex.append(String.format("%02x", value & 0xff));
			}
			return hex.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
