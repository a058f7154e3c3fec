/*
 * Computes SHA-256 digests as lower-case hex. c hashes a byte array in memory. b streams a file
 * through the digest in IoSettings.bufferSize chunks, then adds the UTF-8 key and device id. Each
 * call gets a fresh MessageDigest from sha256, so calls share no digest state, and both methods
 * format the result through toHex.
 */
package androidx.appcompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.tutelatechnologies.sdk.framework.FileUtils;

import app.telemetry.IoSettings;

/**
 * The SDK's SHA-256 digests (not the Android resource class its package name suggests): of the
 * configuration body, and the request hash the remote media resolver receives.
 */
public final class R$dimen
{
	/**
	 * The SHA-256 digest of the bytes as lower-case hex, or null when the bytes are null.
	 */
	public static String c(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		MessageDigest digest = sha256();
		// When sha256 finds no SHA-256 provider it returns null, and this method passes that null
		// on instead of throwing.
		return digest == null ? null : toHex(digest.digest(bytes));
	}

	/**
	 * The request hash: the SHA-256 digest, as lower-case hex, of the file's bytes followed by the
	 * UTF-8 bytes of the key and of the device id (null counts as empty). Null when the file cannot
	 * be read.
	 */
	public static String b(File file, String key, String deviceId)
	{
		MessageDigest digest = sha256();
		if (digest == null || file == null)
		{
			return null;
		}
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			byte[] buffer = new byte[IoSettings.bufferSize];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				// Only the bytes actually read go into the digest, so a short last chunk adds none
				// of the previous chunk's leftover buffer contents.
				digest.update(buffer, 0, read);
			}
		}
		catch (Exception e)
		{
			// Any read failure throws away the partial digest; the finally block still closes the
			// stream.
			return null;
		}
		finally
		{
			FileUtils.closeQuietly(in);
		}
		// The order is file bytes, then key, then device id, with no separator between them; a
		// receiver has to hash in exactly this order to get the same value.
		digest.update((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		digest.update((deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8));
		return toHex(digest.digest());
	}

	private static MessageDigest sha256()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			// Each byte gives two hex digits, high nibble first. Masking with 0xF removes the sign
			// extension, so the byte -1 (0xFF) yields "ff".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
