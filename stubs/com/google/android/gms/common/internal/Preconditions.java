/*
 * Stand-in for com.google.android.gms.common.internal.Preconditions (Google Play Services, which
 * no registry here serves): only the null check the location code uses.
 */
package com.google.android.gms.common.internal;

public final class Preconditions
{
	/**
	 * Returns the reference, or throws NullPointerException with the message when it is null.
	 */
	public static <T> T checkNotNull(T reference, Object errorMessage)
	{
		if(reference == null)
		{
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}
}
