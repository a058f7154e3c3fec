/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play Services, which no
 * registry here serves).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
	void onSuccess(T result);
}
