/*
 * Extracts a DASH manifest from the page fetched for the configured URL. It matches an escaped MPD
 * block, then decodes and unescapes it. When no XML manifest results, it falls back to remote
 * resolution with the fetched content.
 */
package app.telemetry;

import android.content.Context;

public final class DashManifestParser extends MediaUrlResolver {

  public DashManifestParser(final TestConfig config) {
    super(config.url, config);
  }

  @Override
  public String applyDecoderValues(String manifestUrl){
    // Configured replacement pairs take precedence. The default escape sequences are undone only
    // when no pairs are configured.
    if (urlDecoderValues.size() > 0){
      for(String[] pair : urlDecoderValues){
        manifestUrl = manifestUrl.replace(pair[0], pair[1]);
      }

      return manifestUrl;
    } else {
        return manifestUrl.replace("\\u0026", "&")
                .replace("\\n","")
                .replace("\\x3C", "<")
                .replace("\\\"","\"");
    }
  }

  public String fetchManifest(final Context context, final String requestUrl, final String requestData) {
    final String content = this.fetchPayload();
    final String result = this.matchFirstGroup(content, (this.pattern == null) ? "dash_manifest.*?(.x3C.*MPD\\>)" : this.pattern);
    if(result != null) {
      String decodedUrl = this.decodeUrl(result);
      if (decodedUrl != null) {
          decodedUrl = applyDecoderValues(decodedUrl);

        // Only text carrying an XML declaration is accepted as a manifest.
        if(decodedUrl.contains("xml version=\"1.0\"")) {
          return decodedUrl;
        }
      }
    }

    // Reached when nothing matches, decoding returns null, or the text has no XML declaration.
    return this.resolveRemotely(context, requestUrl, String.valueOf(6), "", content, requestData);
  }
}
