/*
 * Declares the one execute callback that deferred SDK work implements.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * A unit of SDK work that DeferredTask runs later.
 */
public interface Task
{
	void execute();
}
