/*
 * Turns a media page url into a direct media link, either remotely or by fetching the page.
 * resolveRemotely posts a multipart form (a temporary file, deployment key, link, optional user
 * agent and pattern, decoder pairs and rounded location) and takes the "url" field from a 200 JSON
 * reply. The local path is fetchPayload, which uses openConnection and readPayload, followed by
 * the string helpers applyDecoderValues, decodeUrl, matchFirstGroup and isValidUrl. Nothing here
 * chains those steps, so the caller decides their order. The status field starts as READ_EXCEPTION
 * and changes only when a remote attempt begins.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.R$dimen;

import com.tutelatechnologies.sdk.framework.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class MediaUrlResolver {

    /**
     * Each entry is a two-element pair of search text and replacement. The list is sent to the
     * resolver as a JSON array and also applied locally by applyDecoderValues. It must not be
     * null, because both methods call size() on it.
     */
    public final ArrayList<String[]> urlDecoderValues;
    public final String url;
    public final String pattern;
    public final String userAgent;
    /**
     * Not final, because openConnection rewrites its placeholders in place.
     */
    public String cookie;
    public com.tutelatechnologies.sdk.framework.TestResult status = com.tutelatechnologies.sdk.framework.TestResult.READ_EXCEPTION;

    /**
     * Computed once, when the class is loaded. openConnection uses it whenever the config gave no
     * user agent.
     */
    public static final String defaultUserAgent = DeviceInfo.getUserAgent();

    public MediaUrlResolver(String url, TestConfig config) {
        this.url = url;
        this.userAgent = config.optionalA;
        this.urlDecoderValues = config.payloadSizes;
        this.pattern = config.optionalB;
        this.cookie = config.tag;
    }

    /**
     * Asks the remote media url resolver to extract a direct link for the media.
     *
     * @return the url of the media, or null
     */
    public String resolveRemotely(Context context, String serverUrl,
                                  String mediaResolverUrl, String applicationInstanceKey,
                                  String payloadName, String deploymentKey) {
        String remoteUrl = null;
        HttpsURLConnection urlConnection = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        BufferedReader bufferedReader = null;
        InputStreamReader isr = null;
        File dummyFile = null;
        String individualUrl = null;

        try {
            // Set before any work, so every return from this method leaves status at
            // UNABLE_TO_EXTRACT_URL. Nothing here sets a success value.
            status = com.tutelatechnologies.sdk.framework.TestResult.UNABLE_TO_EXTRACT_URL;

            String prefix = payloadName == null ? "" : payloadName;
            // The temporary file becomes the "payload" part of the form. If it cannot be created,
            // the method returns null, and the finally block still runs its null-checked cleanup.
            dummyFile = FileUtils.createTempFile(prefix,
                    "_temp_", context);

            if (dummyFile == null) {
                return null;
            }
            fis = new FileInputStream(dummyFile);
            individualUrl = String.format(
                    Locale.ENGLISH,
                    "%s%s/%s/%s?os=android&osVersion=%s&sdkVersion=%s",
                    serverUrl,
                    "v1",
                    mediaResolverUrl,
                    applicationInstanceKey,
                    Build.VERSION.RELEASE,
                    "11.0.75"
            );

            URL url = new URL(individualUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Must run before getOutputStream(), because request properties can no longer be set
            // once the body stream has opened the connection.
            MultipartWriter.prepareConnection(urlConnection);
            // reading the field loads the SDK core class
            com.tutelatechnologies.sdk.framework.SdkSettings settings = com.tutelatechnologies.sdk.framework.SdkCore.settings;
            dos = new DataOutputStream(urlConnection.getOutputStream());

            MultipartWriter.writeFilePart(dos, fis, "payload", "payload", dummyFile);
            MultipartWriter.writeFormField(dos, "deployment", deploymentKey);
            MultipartWriter.writeFormField(dos, "deviceid", "_NOT_APPLICABLE_");
            MultipartWriter.writeFormField(dos, "hash", R$dimen.b(dummyFile, deploymentKey, "_NOT_APPLICABLE_"));
            MultipartWriter.writeFormField(dos, "videoTestLink", this.url);
            if (userAgent != null) {
                MultipartWriter.writeFormField(dos, "videoTestUserAgent", userAgent);
            }
            if (pattern != null) {
                MultipartWriter.writeFormField(dos, "videoTestPattern", pattern);
            }

            // if values are present set them and send them to the server as a JSON array
            if (urlDecoderValues.size() > 0) {
                // For the pairs [a,b] and [c,d], the builder holds "[[a,b],[c,d]," and the last
                // comma is then swapped for "]", giving "[[a,b],[c,d]]". Items are inserted
                // unquoted, so each must already be valid JSON text.
                StringBuilder sb = new StringBuilder("[");
                for (String[] item : urlDecoderValues) {
                    sb.append("[");
                    sb.append(item[0]);
                    sb.append(",");
                    sb.append(item[1]);
                    sb.append("],");
                }
                int i = sb.lastIndexOf(",");
                sb.replace(i, i + 1, "]");
                MultipartWriter.writeFormField(dos, "videoURLDecoderValues",
                        sb.toString());
            }

            //passed in longitude, latitude data
            boolean isRegistered = LocationService.locationRegistered;
            // The latitude and longitude are read from static fields at the moment the form is
            // written.
            MultipartWriter.writeFormField(dos, "latitude", String.valueOf(GoogleLocationService.lastRoundedLat));
            MultipartWriter.writeFormField(dos, "longitude", String.valueOf(GoogleLocationService.lastRoundedLng));

            // send multipart form data necesssary to close output from the HTTP request
            dos.writeBytes("--*****--" + "\r\n");

            // get response
            if (urlConnection.getResponseCode() == 200) {

                isr = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
                bufferedReader = new BufferedReader(isr);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    total.append(line);
                }
                String response = total.toString();
                // The substring test skips JSON parsing for replies that cannot hold the key. A
                // reply that contains "url" but is not a JSON object throws, is caught below, and
                // yields null.
                if (response.contains("url")) {
                    JSONObject json = new JSONObject(response);
                    if (json.has("url")) {
                        remoteUrl = json.getString("url");
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures are logged at debug level and all other exceptions at error level.
            // Either way the method falls through to cleanup and returns null.
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.DEBUG.code, "TUMediaURLResolver",
                    "IO Ex thrown while resolving link remotely1.", e);
        } catch (Exception e) {
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.code, "TUMediaURLResolver",
                    "Ex thrown while resolving link remotely2.", e);
        } finally {
            try {
                // Closing the BufferedReader also closes the reader it wraps, so isr is closed
                // directly only when bufferedReader was never built.
                if (bufferedReader != null) {
                    bufferedReader.close();
                } else if (isr != null) {
                    isr.close();
                }
            } catch (Exception ignore) {}

            // Each stream is closed on its own, so a failure closing one does not stop the file
            // deletion below.
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(dos);

            if (urlConnection != null) {
                try {
                    FileUtils.closeQuietly(urlConnection.getErrorStream());
                    urlConnection.disconnect();
                } catch (Exception ignore) {}
            }

            //Cleanup dummyFile that was previously created.
            try {
                if (dummyFile != null && dummyFile.exists()) {
                    // The temporary file is removed whether or not the request succeeded.
                    dummyFile.delete();
                }
            } catch (Exception ignore) {}
        }

        return remoteUrl;
    }

    /**
     * Retrieves payload for media (video).
     */
    public final String readPayload(HttpsURLConnection connection) {
        BufferedInputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            StringBuffer stringBuffer = new StringBuffer();

            inputStream = new BufferedInputStream(connection.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String nextLine;

            while ((nextLine = bufferedReader.readLine()) != null) {
                stringBuffer.append(nextLine);
            }
            String payload = stringBuffer.toString();

            return (payload == null || payload.length() < 100) ? null : payload;
        } catch (Exception e) {
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.code, "TUMediaURLResolver",
                    "Ex while retrieving payload for media.", e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.code, "TUMediaURLResolver",
                        "Ex while closing inputStream.", e);
            }
        }
        return null;
    }

    /**
     * Percent escapes are decoded as UTF-8, and "+" becomes a space. Malformed escapes such as
     * "%zz" throw, which makes this return null.
     */
    public String decodeUrl(String urlWithAmpParams) {
        try {
            return URLDecoder.decode(urlWithAmpParams, "UTF-8");
        } catch (Exception e) {
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.code, "TUMediaURLResolver",
                    "Ex while decoding URL", e);
            return null;
        }

    }

    /**
     * Checks only that java.net.URL accepts the string. No connection is made.
     */
    public Boolean isValidUrl(String urlAsString) {
        try {
            new URL(urlAsString);
            return true;
        } catch (Exception e) {
            // Either the URL is not well-formed or no handler for its protocol can be located.
            return false;
        }
    }

    /**
     * The payload must be non-null. Pairs are applied in list order, so a later pair sees the
     * output of earlier ones: with [x,y] then [y,z], "x" becomes "z".
     */
    public String applyDecoderValues(String payload) {

        // if values are present search and replace values in payload
        if (urlDecoderValues.size() > 0) {
            for (String[] keyValuePair : urlDecoderValues) {
                payload = payload.replace(keyValuePair[0], keyValuePair[1]);
            }

            // otherwise only unescape JSON-escaped ampersands
        } else {
            // Replaces the literal six-character text backslash-u0026 with "&".
            payload = payload.replace("\\u0026", "&");
        }

        return payload;
    }

    /**
     * Returns capture group 1 of the first match. It returns null when the payload is null,
     * nothing matches, the pattern does not compile, or the pattern has no group; the last two
     * throw and are swallowed below. The pattern is compiled again on every call.
     */
    public String matchFirstGroup(String payload, String patternString) {
        if (payload == null)
            return null;
        String matchResult = null;
        try {
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(payload);
            if (matcher.find()) {
                matchResult = matcher.group(1);
            }
        } catch (Exception e) {

        }
        return matchResult;
    }

    /**
     * Retrieves the payload for media.
     */
    public String fetchPayload() {
        String videoPayload = null;
        HttpsURLConnection connection = null;

        try {
            connection = openConnection();
            if (connection == null) {
                // the connection could not be created
                return null;
            }
            videoPayload = readPayload(connection);
        } catch (Exception e) {
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.code, "TUMediaURLResolver",
                    "Ex thrown while retrieving video payload.", e);

        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return videoPayload;
    }

    /**
     * Provides the connection for media.
     */
    public HttpsURLConnection openConnection() {
        HttpsURLConnection connection = null;

        try {

            String userAgentString = (userAgent == null) ? defaultUserAgent : userAgent;

            URL url_ = new URL(url);
            connection = (HttpsURLConnection) url_.openConnection();
            connection.setRequestProperty("User-Agent", userAgentString);

            if (cookie != null) {
                    // Literal \date\ and \rand\ markers are replaced with an eight-digit yyyyMMdd
                    // date and a number from 0 to 999. For example, "id=\rand\" becomes "id=417".
                    // The result is stored back into cookie, so later calls on the same instance
                    // find no markers and resend the first values.
                    Random rand = new Random();
                    int iRand =  rand.nextInt(1000);

                    final SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                    final String currentDate = dt.format(new Date());

                    cookie = cookie.replaceAll("\\\\date\\\\", currentDate);
                    cookie = cookie.replaceAll("\\\\rand\\\\", String.valueOf(iRand));

                    connection.setRequestProperty("Cookie", cookie);
            }

            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            return connection;

        } catch (Exception e) {
            AppLogger.log(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.code, "TUMediaURLResolver",
                    "Ex thrown while constructing connection - Video.", e);
        }
        return null;
    }
}
