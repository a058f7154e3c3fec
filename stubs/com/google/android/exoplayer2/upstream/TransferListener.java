/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.TransferListener, 2.13-2.16),
 * which no registry here serves: only the type.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Told of data transfers.
 */
public interface TransferListener
{
}
