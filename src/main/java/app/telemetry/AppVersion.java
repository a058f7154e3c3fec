/*
 * Resolves the app's version as versionName followed by a build number in parentheses, and caches
 * it in a static field so the package manager is queried only until one lookup succeeds.
 */
package app.telemetry;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tutelatechnologies.sdk.framework.CommonUtils;

public class AppVersion {
   public static final String defaultSentinel;
   public static String sentinelValue;
   public static String versionCache;

   static {
      defaultSentinel = "-16384";
      sentinelValue = "-16384";
      versionCache = "-32768";
   }

   public static String getVersion(Context appContext) {
      // "-32768" means the version has not been resolved yet
      if (versionCache.equals("-32768")) {
         try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCache = pInfo.versionName + "(" + CommonUtils.getBuildNumber(appContext, pInfo) + ")";
         } catch (Exception e) {
            // On failure the cache keeps its unresolved marker, so callers get "-32768" and the
            // next call tries again.
            return versionCache;
         }
      }

      return versionCache;
   }
}
