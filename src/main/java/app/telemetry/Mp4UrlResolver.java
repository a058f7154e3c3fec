package app.telemetry;

import android.content.Context;

import java.util.Locale;

/**
 * MP4 URL resolver.
 * Extracts the video URL from the fetched page content.
 */
public final class Mp4UrlResolver extends MediaUrlResolver {
    
    private final String fileName;
    
    public Mp4UrlResolver(TestConfig config) {
        super(config.url, config);
        this.fileName = config.name;
    }
    
    /**
     * Searches the fetched page for the MP4 URL and falls back to remote resolution when none
     * survives decoding and validation.
     */
    public String resolveVideoUrl(Context context, String nativeResult, String resolvedUrl) {
        String htmlContent = fetchPayload();
        
        // Determine the regex pattern
        String regexPattern = pattern;
        if (regexPattern == null) {
            // Default pattern for https MP4 URLs
            regexPattern = String.format(Locale.ENGLISH, "(https:\\/\\/[^:]*?%s.mp4)", fileName);
        }
        
        // Try to find the MP4 URL in the content
        String extractedUrl = matchFirstGroup(htmlContent, regexPattern);
        
        // A null match, a failed decode or an invalid final URL all fall through to the remote
        // fallback.
        if (extractedUrl != null) {
            String decodedUrl = decodeUrl(extractedUrl);
            if (decodedUrl != null) {
                String finalUrl = applyDecoderValues(decodedUrl);
                if (isValidUrl(finalUrl)) {
                    return finalUrl;
                }
            }
        }
        
        // Fallback when no usable URL was found
        return resolveRemotely(context, nativeResult, String.valueOf(3), fileName, htmlContent, resolvedUrl);
    }
}
