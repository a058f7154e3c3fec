/*
 * Builds an ExoPlayer HLS media source for a URI, reading data through a default data source
 * factory. The caller picks whether the URI is wrapped in a MediaItem or passed directly.
 */
package app.telemetry;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Factory for creating ExoPlayer 2.x HLS media sources
 */
public final class MediaSourceFactory {

    /**
     * Create an HLS media source
     */
    public static MediaSource createHlsSource(Context context, Uri uri, boolean useMediaItem) {
        // Uses the user agent "exoplayer" and passes no transfer listener.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer", null);
        
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        
        // True selects the MediaItem overload of createMediaSource; false selects the plain URI
        // overload.
        if (useMediaItem) {
            return factory.createMediaSource(MediaItem.fromUri(uri));
        } else {
            return factory.createMediaSource(uri);
        }
    }
}
