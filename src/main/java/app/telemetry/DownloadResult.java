package app.telemetry;

import android.os.Parcelable;

/**
 * Holds the resulting data of an attempted download, including the response code, headers, and bytes.
 */
public interface DownloadResult extends Parcelable {
}
