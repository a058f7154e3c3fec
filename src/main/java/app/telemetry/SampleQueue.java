package app.telemetry;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Holds samples along with comparators to order them by time or by value.
 */
public class SampleQueue
{
	public static final Comparator<Sample> BY_TIME = app.sorting.TimeOrder.INSTANCE;
	public static final Comparator<Sample> BY_VALUE = app.sorting.ValueOrder.INSTANCE;
	public final int capacity;
	// fixed buffer of five samples
	public final Sample[] buffer;
	public final ArrayList<Sample> items;
	public int head;
	public int total;
	public int count;
	public int maxCount;

	public SampleQueue(int capacity)
	{
		this.capacity = capacity;
		this.buffer = new Sample[5];
		this.items = new ArrayList<>();
		this.head = -1;
	}

	public static class Sample
	{
		public float value;
		public int index;
		public int sampleCount;
	}
}
