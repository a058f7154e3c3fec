/*
 * Comparator that sorts samples ascending by their float value; Float.compare puts NaN above every
 * other value and -0.0 below 0.0.
 */
package app.sorting;

import java.util.Comparator;

import app.telemetry.SampleQueue;

/**
 * Orders samples by their value.
 */
public final class ValueOrder implements Comparator<SampleQueue.Sample>
{
	public static final ValueOrder INSTANCE = new ValueOrder();

	@Override
	public int compare(SampleQueue.Sample a, SampleQueue.Sample b)
	{
		return Float.compare(a.value, b.value);
	}
}
