/*
 * A single reset step that clears DeploymentKeyRegistration's in-memory key state and persists the
 * expired flag, so the next key check cannot reuse an earlier pass.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.DeploymentKeyRegistration;

/**
 * Forgets a deployment key check that has expired, so that the recheck asks the key server.
 */
public final class ResetHelper
{
	/**
	 * Drops the key this process saw pass and the cached expiry (read again from the preferences
	 * on next use), and marks the stored key expired until a check passes again.
	 */
	public static void reset(Context context)
	{
		DeploymentKeyRegistration.validatedKey = "";
		DeploymentKeyRegistration.cachedExpiration = -16384;
		DeploymentKeyRegistration.setDkExpired(context, true);
	}
}
