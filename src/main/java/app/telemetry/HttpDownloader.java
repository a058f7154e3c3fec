/*
 * Fetches a URL through HttpURLConnection with its default settings and packs the status, headers,
 * body and Date header into a DownloadResult.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Provides functions to download content via HTTP.
 */
public class HttpDownloader {
   public static HttpDownloader instance;

  /**
   * Returns null for a null URL, a non-HTTP connection or any exception, which is only logged.
   */
  public DownloadResult download(URL url) {
      DownloadResult result = null;
      if (url != null) {

         HttpURLConnection conn = null;
         try {
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
               conn = (HttpURLConnection)urlConnection;

               int responseCode = conn.getResponseCode();
               Map<String, List<String>> headers = conn.getHeaderFields();
               // -1 when the length is unknown; passed on to StreamUtils.readBytes.
               int contentLength = conn.getContentLength();
               InputStream inputStream = this.isErrorStatus(responseCode) ? conn.getErrorStream() : conn.getInputStream();
               // An error status without a body has no error stream: its result has an empty body.
               if (inputStream == null) {
                  inputStream = new ByteArrayInputStream(new byte[0]);
               }
               byte[] data = StreamUtils.readBytes(inputStream, contentLength);
               inputStream.close();
               long serverTime = conn.getDate();
               // getDate gives milliseconds, 0 without a Date header; dividing by 1000 gives
               // seconds, e.g. 5000 becomes 5.
               serverTime /= 1000L;

               result = new DownloadResult(responseCode, headers, data, serverTime);
            }
         } catch (Exception error) {
            AppLogger.log(LogLevel.DEBUG.code, "TUDSCDownloader", "Exception: " + error.getMessage(), error);
         } finally {
            if (conn != null) {
               conn.disconnect();
            }

         }
      }

      return result;
   }

  /**
   * Compares the first character of the decimal string: 404 and 503 are errors, 200 and 304 are
   * not, and -1 starts with '-' and is not.
   */
  public final boolean isErrorStatus(int responseCode) {
        String code = "" + responseCode;
        return code.startsWith("4") || code.startsWith("5");
    }
}
