package android.support.v4.media;

/**
 * The SDK's StringBuilder helper.
 */
public final class a_2
{
	public static StringBuilder a(String text)
	{
		return new StringBuilder(text);
	}
}
