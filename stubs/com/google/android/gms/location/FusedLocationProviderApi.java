/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play Services,
 * which no registry here serves): the type of LocationServices.FusedLocationApi; the code calls it
 * through its implementation zzz.
 */
package com.google.android.gms.location;

/**
 * Declares no methods here, unlike the library's interface, which declares getLastLocation and the
 * update requests.
 */
public interface FusedLocationProviderApi
{
}
