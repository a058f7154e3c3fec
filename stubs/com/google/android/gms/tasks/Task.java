/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play Services, which no registry here
 * serves): the stand-in location calls answer at once, so each Task is created with its result
 * and has succeeded.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Always succeeded here; the library's Task can also fail.
 */
public class Task<T>
{
	private final T result;

	public Task(T result)
	{
		this.result = result;
	}

	/**
	 * Hands the result to the listener through the executor.
	 */
	public Task<T> addOnSuccessListener(Executor executor, final OnSuccessListener<? super T> listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSuccess(Task.this.result);
			}
		});
		return this;
	}
}
