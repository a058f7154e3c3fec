package com.tutelatechnologies.sdk.framework;

/**
 * What hands Tasks to DeferredTask; only its type is used.
 */
public interface TaskScheduler
{
}
