/*
 * Comparator that sorts samples ascending by their index field, using Integer.compare, which
 * cannot overflow the way subtracting the indexes could.
 */
package app.sorting;

import java.util.Comparator;

import app.telemetry.SampleQueue;

/**
 * Orders samples by the time they were taken, their index.
 */
public final class TimeOrder implements Comparator<SampleQueue.Sample>
{
	public static final TimeOrder INSTANCE = new TimeOrder();

	@Override
	public int compare(SampleQueue.Sample a, SampleQueue.Sample b)
	{
		return Integer.compare(a.index, b.index);
	}
}
