package androidx.activity.result;

/**
 * The SDK's StringBuilder helper for three parts.
 */
public final class d_2
{
	public static StringBuilder a(String first, String second, String third)
	{
		return new StringBuilder(first).append(second).append(third);
	}
}
