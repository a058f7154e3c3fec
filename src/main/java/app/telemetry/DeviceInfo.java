/*
 * Gathers device facts for telemetry: a persisted device identifier that can rotate, a cached
 * root-state score, the app standby bucket, and OS, language, country and user-agent strings.
 * getDeviceId chooses between a fixed emulator ID, a "_NOT_APPLICABLE_" marker, the stored ID and
 * a fresh one from generateDeviceId. It decides using the session helper's retrieval flag, the
 * rotation minutes from DeviceIdStore and the creation date kept under "DeviceCreationDate".
 * generateDeviceId writes both that date and the new ID, which keeps them in step. getRootState
 * caches its answer in the static rootState field, so its checks run once unless that field is
 * reset.
 */
package app.telemetry;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;


import app.util.ExceptionLogger;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SessionHelper;
import com.tutelatechnologies.sdk.framework.StandbyBucket;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    // -16384 until the root check has run
    public static int rootState = -16384;

    /**
     * Deletes one key from the preferences file named by SdkPrefs.getConfigPrefsName and commits
     * synchronously. Any exception is logged as a warning and swallowed, so callers cannot tell
     * whether the removal happened.
     */
    public static void removeStoredId(Context context, String idName) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getConfigPrefsName(context), Context.MODE_PRIVATE)
                    .edit();
            editor.remove(idName);
            editor.commit();
        } catch (Exception e) {
            ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Removing ID failed."), LogLevel.WARNING.code,
                    "TUDeviceInfo", e);
        }
    }

    /**
     * Upper-cases first so lowercase letters pass, then requires every encoded byte to lie between
     * A and Z. Non-ASCII characters encode to bytes outside that range and fail. An empty string
     * has no bytes and returns true, and a null argument throws.
     */
    public static boolean isAlphabetic(String s) {
        s = s.toUpperCase();
        byte[] bytes = s.getBytes();
        for (byte b : bytes) {
            if (b < 'A' || b > 'Z') {
                return false;
            }
        }
        return true;
    }

    /**
     * HARDWARE_ID maps to Build.ID. An unknown name falls through to "-32768". A null name makes
     * the switch throw, which is caught and logged, and it also ends with "-32768".
     */
    public static String getBuildDetail(String name) {
        try {
            switch (name) {
                case "BOARD":
                    return Build.BOARD;
                case "BRAND":
                    return Build.BRAND;
                case "HARDWARE_ID":
                    return Build.ID;
                case "HOST":
                    return Build.HOST;
            }
        } catch (Exception exc) {
            ExceptionLogger.appendMessageAndLog(exc, new StringBuilder("Error getting device detail ").append(name).append(" "),
                    LogLevel.WARNING.code, "TUDeviceInfo", exc);
        }
        return "-32768";
    }

    // return unique device ID
    public static String getDeviceId(final Context context) {
        String creationDateIDName = "DeviceCreationDate";
        // The model is upper-cased so the substring tests ignore case, while the manufacturer
        // comparison is exact and case-sensitive.
        final String model = Build.MODEL.toUpperCase();
        boolean isEmulator = model.contains("ANDROID SDK BUILT") || model.contains("SDK_GPHONE")
                || model.contains("ANDYWIN") || model.contains("EMULATOR") || Build.MANUFACTURER.equals("Genymotion");
        if (isEmulator) {
            String gidOnEmulator = "ANDROID_EMULATOR";
            String currentPersisted = DeviceIdStore.getDeviceId(context);
            // Emulators always get the fixed ID "ANDROID_EMULATOR", ahead of the retrieval and
            // rotation settings. It is written only when the value from DeviceIdStore.getDeviceId differs.
            if (!gidOnEmulator.equals(currentPersisted)) {
                DeviceIdStore.storeDeviceId(context, gidOnEmulator);
            }
            return gidOnEmulator;
        }

        // The helper is dereferenced directly, so on real devices a session helper must already be
        // available when this runs.
        SessionHelper helper = RuntimeState.getHelper();
        final boolean retrieveDeviceId = helper.retrieveDeviceId;
        if (!retrieveDeviceId) {
            String currentPersisted = DeviceIdStore.getDeviceId(context);
            // Storage is written only when the value from DeviceIdStore.getDeviceId differs, so repeated calls do not
            // rewrite it. The creation date is reset to 0, so if retrieval is enabled again with
            // rotation, the next call generates a fresh ID.
            if (!"_NOT_APPLICABLE_".equals(currentPersisted)) {
                try {
                    SdkPrefs.putString(context, null, creationDateIDName,
                            String.valueOf(0L));
                } catch (Exception exn) {
                    // Ignored
                }

                DeviceIdStore.storeDeviceId(context, "_NOT_APPLICABLE_");
            }
            return "_NOT_APPLICABLE_";
        }
        long creationDate;
        try {
            // A missing date counts as 0, and an unparsable one lands in the catch and also
            // becomes 0. Under rotation, 0 always forces a new ID further down.
            String creationDateStr = SdkPrefs.getGlobalString(context, creationDateIDName);
            creationDate = creationDateStr != null ? Long.parseLong(creationDateStr) : 0;
        } catch (Exception exn) {
            creationDate = 0;
        }
        // load de-identification interval from configuration
        long identificationRotationInterval = DeviceIdStore.getRotationMinutes(context) * 60L * 1000L; // this value is set in minutes, convert to ms here

        // Zero means no rotation. The value from DeviceIdStore.getDeviceId is kept, and a new ID is generated only
        // when it is null or "_NOT_APPLICABLE_".
        if (identificationRotationInterval == 0) {
            String currentOnRecord = DeviceIdStore.getDeviceId(context);
            if (currentOnRecord == null
                    || "_NOT_APPLICABLE_".equals(currentOnRecord)) {
                currentOnRecord = generateDeviceId(context);
            }
            return currentOnRecord;
        }

        // false once the interval, counted in whole UTC days, has elapsed
        boolean createdLessThan24Hours = true;
        if (creationDate == 0) {
            // We have rotation, but the device ID has not been generated yet.
            createdLessThan24Hours = false;
        } else if (identificationRotationInterval >= 86400000L) {
            // Only intervals of at least one day reach this day-based check. Shorter intervals
            // rotate solely through the millisecond expiry test further down.
            long configRotationIntervalInMinutes = DeviceIdStore.getRotationMinutes(context);
            long currentTimeMillis = System.currentTimeMillis();
            if (creationDate <= currentTimeMillis) {
                Date currentDate = new Date(currentTimeMillis);
                Date creation = new Date(creationDate);
                long minutesPerDay = 1440;
                long remainder = configRotationIntervalInMinutes % minutesPerDay;
                // round the interval to whole days, half a day or more rounds up
                long intervalDays = remainder != 0L && remainder >= 720L
                        ? configRotationIntervalInMinutes / minutesPerDay + 1L
                        : configRotationIntervalInMinutes / minutesPerDay;
                // Example: 2160 minutes leaves a remainder of 720, so intervalDays is 2 and
                // intervalDaysMsec is 172800000. With 2100 minutes the remainder is 660, so
                // intervalDays stays 1.
                long intervalDaysMsec = intervalDays * minutesPerDay * 60L * 1000L;
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat utcParser = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                utcParser.setTimeZone(TimeZone.getTimeZone("UTC"));
                creation.getTime();
                currentDate.getTime();
                boolean parsed = true;
                long creationDay = 0L;
                long currentDay = 0L;
                try {
                    // Formatting to yyyyMMdd and parsing back, both in UTC, truncates each
                    // timestamp to midnight UTC, so the difference counts whole calendar days. For
                    // example, a creation at 23:00 UTC and a check at 01:00 UTC the next day
                    // differ by 86400000 ms.
                    creationDay = utcParser.parse(format.format(creation)).getTime();
                    currentDay = utcParser.parse(format.format(currentDate)).getTime();
                } catch (Exception e) {
                    ExceptionLogger.appendMessageAndLog(e, new StringBuilder("Parsing UTC date string failed. "),
                            LogLevel.WARNING.code, "TUUtilityFunctions", e);
                    parsed = false;
                }
                if (parsed) {
                    // A current day before the creation day is only logged, and the flag stays
                    // true for this check.
                    if (currentDay < creationDay) {
                        AppLogger.log(LogLevel.WARNING.code, "TUUtilityFunctions",
                                "creationTS:" + creationDate + "/" + creationDay + " currentTS:" + currentTimeMillis
                                        + "/" + currentDay + " diff[minutes]: " + (currentDay - creationDay) / 60000L,
                                null);
                    } else if (intervalDaysMsec <= currentDay - creationDay) {
                        // Reached once the elapsed UTC days meet the rounded interval. With a
                        // 2-day interval, a creation day of the 1st and a current day of the 3rd
                        // differ by 172800000 ms, which is enough to rotate.
                        createdLessThan24Hours = false;
                    }
                }
            }
        } // end if identificationRotationInterval >= DeIdentification Minimum msec
        // Both a missing creation date and the day-based expiry end here. The new ID also rewrites
        // the creation date, so the next interval starts now.
        if (!createdLessThan24Hours) {
            return generateDeviceId(context);
        }
        // if expired
        if (creationDate + identificationRotationInterval < System.currentTimeMillis()) {
            // This test applies to every nonzero interval. For day-or-longer intervals, whichever
            // of it and the UTC day count triggers first causes the rotation.
            return generateDeviceId(context);
        }
        // if in the future
        if (creationDate > System.currentTimeMillis()) {
            // generate new ID with current time
            return generateDeviceId(context);
        }

        // Within the interval the stored ID is reused. A null stored ID gets a fresh one together
        // with a new creation date.
        String deviceId = DeviceIdStore.getDeviceId(context);
        if (deviceId == null) {
            deviceId = generateDeviceId(context);
        }

        return deviceId;
    }

    public static String generateDeviceId(final Context context) {
        SecureRandom random = new SecureRandom();
        // BigInteger(64, random) lies between 0 and 2^64-1, and %016X zero-pads it, so every ID is
        // exactly 16 upper-case hex characters.
        String huge = String.format("%016X", new BigInteger(64, random));
        // Persist the date on which the device ID was created.
        long creationDate = System.currentTimeMillis();
        try {
            // A failed date write is ignored and the ID is still stored. Under rotation, the next
            // getDeviceId call then sees creationDate 0 and generates yet another ID.
            SdkPrefs.putString(context, null, "DeviceCreationDate", String.valueOf(creationDate));
        } catch (Exception exn) {
            // Ignored
        }

        //persist the new device ID
        DeviceIdStore.storeDeviceId(context, huge);
        return huge;
    }

    /**
     * Stops at the first listed path that exists and returns true. If none exists it returns
     * false.
     */
    public static boolean hasSuBinary() {
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/su",
                "/system/xbin/mu", "/system/usr/we-need-root/su-backup",
                "/system/bin/.ext/.su"};
        File f;
        for (String suPath : suPaths) {
            f = new File(suPath);
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSuperUserPackage(Context con) {
        String[] packages = new String[]{"eu.chainfire.supersu",
                "com.noshufou.android.su", "com.jmz.soft.twrpmanager", "cyanogenmod.platform", "com.cyanogenmod.lockclock",
                "com.cyanogenmod1.rom", "com.ramdroid.appquarantine", "com.thirdparty.superuser", "com.koushikdutta.superuser",
                "com.koushikdutta.rommanager", "com.zachspong.temprootremovejb", "com.kingoapp.apk",
                "com.mgyun.shua.su", "com.bitcubate.android.su", "superuser"};
        ArrayList<String> pckgs = new ArrayList<>(Arrays.asList(packages));
        try {
            final PackageManager manager = con.getPackageManager();
            boolean found = false;
            // Each name is probed with getPackageInfo, and NameNotFoundException counts as absent,
            // so the loop moves on. The first installed package returns true. Any other failure,
            // including a null context, is logged and gives false.
            for (String s : pckgs) {
                try {
                    manager.getPackageInfo(s, 0);
                    found = true;
                } catch (PackageManager.NameNotFoundException e) {
                    //Package does not exist
                }
                if (found) {
                    return true;
                }
            }
        } catch (Exception exn) {
            AppLogger.log(LogLevel.WARNING.code, "TUDeviceInfo", "Getting pckgs from PM failed.", exn);
        }

        return false;
    }

    public static int getRootState(Context context) {
        if (rootState != -16384) {
            return rootState;
        }

        try {
            // chck scores up to three points: non-release build tags, an su binary, and then
            // either both earlier signs or a superuser package. Because of the short-circuit ||,
            // hasSuperUserPackage runs only when chck is below 2.
            int chck = 0;
            // A null Build.TAGS throws here, and the catch stores 0 in rootState.
            if (!(Build.TAGS.toLowerCase().equals("release-keys"))) {
                chck++;
            }
            if (hasSuBinary()) {
                chck++;
            }
            if (chck > 1 || hasSuperUserPackage(context)) {
                chck++;
            }

            // A score of 1 maps to 0, scores of 2 or 3 map to 2, and 0 maps to 1. For example,
            // test-keys plus an su binary scores 3 and yields 2.
            if (chck == 1) {
                rootState = 0;
            } else if (chck > 1) {
                rootState = 2;
            } else {
                rootState = 1;
            }
        } catch (Exception exn) {
            AppLogger.log(LogLevel.ERROR.code, "TUDeviceInfo", "Rooted Device check threw exception", exn);
            rootState = 0;
        }

        return rootState;
    }

    /**
     * Returns NOT_PERFORMED before Android P or with a null context. It returns ERROR when the
     * service is unavailable or the call throws. Otherwise it translates the platform bucket
     * constant into the matching StandbyBucket code, and any unlisted value becomes UNKNOWN.
     */
    public static int getAppStandbyBucket(Context context) {
        int bucket = StandbyBucket.NOT_PERFORMED.getCode();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context == null) {
            return bucket;
        }
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return StandbyBucket.ERROR.getCode();
            }
            bucket = usageStatsManager.getAppStandbyBucket();
            switch (bucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    bucket = StandbyBucket.ACTIVE.getCode();
                    break;
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    bucket = StandbyBucket.WORKING_SET.getCode();
                    break;
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    bucket = StandbyBucket.FREQUENT.getCode();
                    break;
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    bucket = StandbyBucket.RARE.getCode();
                    break;
                case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                    bucket = StandbyBucket.RESTRICTED.getCode();
                    break;
                default:
                    bucket = StandbyBucket.UNKNOWN.getCode();
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.logWarningMessage(DeviceInfo.class.getSimpleName(), "Error retrieving App standby bucket");
            return StandbyBucket.ERROR.getCode();
        }
        return bucket;
    }

    public static String getOsVersion() {
        return ("Android_" + Build.VERSION.RELEASE);
    }

    public static String getLanguage2() {
        String languageInfo = Locale.getDefault().getLanguage();
        // Locale.getLanguage can report the legacy codes iw, in and ji, so they are rewritten to
        // he, id and yi before validation.
        if (languageInfo.equalsIgnoreCase("IW")) {
            // if is hebrew
            languageInfo = "he";
        } else if (languageInfo.equalsIgnoreCase("IN")) {
            // if is indonesian
            languageInfo = "id";
        } else if (languageInfo.equalsIgnoreCase("JI")) {
            languageInfo = "yi";
        }
        // The result must be exactly two ASCII letters. A three-letter language code or an empty
        // language fails and becomes "-32768".
        if (languageInfo.getBytes().length != 2 || !isAlphabetic(languageInfo)) {
            languageInfo = "-32768";
        }
        return languageInfo;
    }

    public static String getCountry2() {
        String countryInfo = Locale.getDefault().getCountry();
        // An empty country, as in a locale without a region, fails the length check. Numeric
        // region codes such as 419 fail it as well, and both yield "-32768".
        if (countryInfo.getBytes().length != 2 || !isAlphabetic(countryInfo)) {
            countryInfo = "-32768";
        }
        return countryInfo;
    }

    public static String getUserAgent() {
        // Returns the http.agent system property unchanged, which is null when the property is not
        // set.
        return System.getProperty("http.agent");
    }


}
