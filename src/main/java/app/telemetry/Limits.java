/*
 * Constants for binary size units, each a power of two, and two integer limits written as decimal
 * strings.
 */
package app.telemetry;

public class Limits {
	public static final int KILOBYTE = (int) Math.pow(2, 10);
	public static final int MEGABYTE = (int) Math.pow(2, 20);
	public static final int GIGABYTE = (int) Math.pow(2, 30);
	public static final String MAX_LIMIT_STRING = String.valueOf(0xfffffff);
	public static final String MAX_INT_STRING = String
			.valueOf(Integer.MAX_VALUE);
}
