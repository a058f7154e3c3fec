/*
 * Bounded FIFO of log lines; both methods are synchronized, so writers and the draining thread can
 * share one instance.
 */
package app.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Log lines waiting to be written to the log file. It holds at most CAPACITY lines; once full,
 * each new line drops the oldest.
 */
public final class StringRingBuffer
{
	public static final int CAPACITY = 1000;

	private final ArrayDeque<String> entries = new ArrayDeque<>();

	public synchronized void add(String entry)
	{
		if(this.entries.size() >= CAPACITY)
		{
			this.entries.pollFirst();
		}
		this.entries.addLast(entry);
	}

	/**
	 * Returns the lines in the order they were added and empties the buffer.
	 */
	public synchronized List<String> drain()
	{
		List<String> drained = new ArrayList<>(this.entries);
		this.entries.clear();
		return drained;
	}
}
