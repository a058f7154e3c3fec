/*
 * Joins the parts in order with no separator; null parts appear as "null".
 */
package app.util;

/**
 * String helpers.
 */
public final class Strings
{
	public static String concat(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for(String part : parts)
		{
			sb.append(part);
		}
		return sb.toString();
	}
}
