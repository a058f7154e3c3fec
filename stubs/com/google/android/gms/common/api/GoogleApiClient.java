/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play Services, which no
 * registry here serves): the legacy location client. It connects when the device has a
 * LocationManager, delivering its callbacks on the builder's looper, and runs the location calls
 * given to execute once connected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public abstract class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public abstract boolean isConnected();

	/**
	 * Connects in the background: on the client's looper, onConnected follows if the device has a
	 * LocationManager, onConnectionFailed otherwise.
	 */
	public abstract void connect();

	public abstract void disconnect();

	/**
	 * Runs a location call (the internal.location calls, which are Runnables) and returns it.
	 *
	 * @throws IllegalStateException while the client is not connected
	 */
	public abstract <T> T execute(T call);

	public abstract Context getContext();

	public static final class Builder
	{
		public final Set<ConnectionCallbacks> zaq = new HashSet<>();
		public final Set<OnConnectionFailedListener> zar = new HashSet<>();
		/**
		 * The looper the callbacks run on; the main looper when unset.
		 */
		public Looper zan;
		private final Context context;

		public Builder(Context context)
		{
			this.context = context;
		}

		/**
		 * The stand-in serves location only, so the API needs no setting up.
		 */
		public Builder addApi(Api<?> api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new Client(this.context, this.zaq, this.zar, this.zan != null ? this.zan : Looper.getMainLooper());
		}
	}

	private static final class Client extends GoogleApiClient
	{
		private final Context context;
		private final Set<ConnectionCallbacks> callbacks;
		private final Set<OnConnectionFailedListener> failedListeners;
		private final Handler handler;
		private volatile boolean connected = false;

		Client(Context context, Set<ConnectionCallbacks> callbacks, Set<OnConnectionFailedListener> failedListeners, Looper looper)
		{
			this.context = context;
			this.callbacks = new HashSet<>(callbacks);
			this.failedListeners = new HashSet<>(failedListeners);
			this.handler = new Handler(looper);
		}

		@Override
		public boolean isConnected()
		{
			return this.connected;
		}

		@Override
		public void connect()
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(Client.this.connected)
					{
						return;
					}
					// Success depends only on the device having a LocationManager, whereas the
					// real client binds to Google Play services.
					if(Client.this.context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager)
					{
						Client.this.connected = true;
						for(ConnectionCallbacks callback : Client.this.callbacks)
						{
							callback.onConnected(null);
						}
					}
					else
					{
						ConnectionResult result = new ConnectionResult();
						// SERVICE_MISSING
						result.zzb = 1;
						for(OnConnectionFailedListener listener : Client.this.failedListeners)
						{
							listener.onConnectionFailed(result);
						}
					}
				}
			});
		}

		@Override
		public void disconnect()
		{
			this.connected = false;
		}

		@Override
		public <T> T execute(T call)
		{
			if(!this.connected)
			{
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			// The call runs synchronously on the calling thread, and a call that is not a Runnable
			// comes back without being run; the real client sends calls to Play services and their
			// results arrive later.
			if(call instanceof Runnable)
			{
				((Runnable) call).run();
			}
			return call;
		}

		@Override
		public Context getContext()
		{
			return this.context;
		}
	}
}
