package app.telemetry;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the resulting data of an attempted download, including the response code, headers, and bytes.
 * HttpDownloader fills the HTTP fields; ConfigUpdateManager's configuration download fills the
 * outcome fields (success, config, changed) instead.
 */
public class DownloadResult {
    public int statusCode;
    /**
     * Header names are matched without regard to case, as on Android; the status line (null
     * name) is left out.
     */
    public Map<String, List<String>> headers;
    public byte[] body;
    /**
     * The Date header in epoch seconds, 0 without one.
     */
    public long serverTime;

    /**
     * True only when the configuration's signature check rejected the body.
     */
    public boolean success;
    public String config;
    /**
     * True when a verified configuration body is in config.
     */
    public boolean changed;

    public DownloadResult(int statusCode, Map<String, List<String>> headers, byte[] body, long serverTime) {
        this.statusCode = statusCode;
        this.headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null) {
                    this.headers.put(header.getKey(), header.getValue());
                }
            }
        }
        this.body = body;
        this.serverTime = serverTime;
    }

    public DownloadResult(boolean success, String config, boolean changed) {
        this.success = success;
        this.config = config;
        this.changed = changed;
    }
}
