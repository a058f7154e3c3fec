/*
 * Stores and reads string and long values in the app's SharedPreferences. By default it uses a
 * per-package configuration file; a separate multi-SDK file holds the id lists and ids that
 * coordinate several SDK instances. It also lazily creates one shared SimManager for SIM details.
 * Id lists are stored as a single comma-joined string, written by joinIds and read back by
 * parseIdList. Writes use commit, so they complete before returning. Most of the preference
 * helpers return "", null or 0, or do nothing, when given a null Context.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.SimSettings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SdkPrefs {

    public static String cachedPrefsName;
    public static SimManager instance;

    /**
     * Returns the currentSim of the shared manager, creating the manager on first use.
     */
    public static com.tutelatechnologies.sdk.framework.SimSettings getFrameworkLogger(Context context)
    {
        return getFrameworkInstance(context).currentSim;
    }

    /**
     * The first call creates the manager from the given context, and the recursive call then
     * returns it. Every later call gets that same instance, and their context argument is ignored.
     */
    public static SimManager getFrameworkInstance(Context context)
    {
        if (instance != null) {
            return instance;
        } else {
            instance = new SimManager(context);
            return getFrameworkInstance(context);
        }
    }

    /**
     * True only when the device has at least 2 SIM slots.
     */
    public static boolean isMultiSdk(Context context) {
        // Compares the manager's phoneCount, not validSimCount, against 1.
        return (getFrameworkInstance(context).phoneCount > 1);
    }

    public static int getSdkCount(Context context) {
        return getFrameworkInstance(context).validSimCount;
    }

    /**
     * The suffix is appended with no separator, so the package "a.b" gives
     * "a.bMultiSDKPrefsFileName".
     */
    public static String getMultiSdkPrefsName(Context context)
    {
        if (context == null)
        {
            return "";
        }

        return context.getPackageName() + "MultiSDKPrefsFileName";
    }

    /**
     * A null fileName selects the configuration file. A missing key returns null.
     */
    public static String getPrefString(Context context, String fileName, String key)
    {
        if (context == null)
        {
            return null;
        }

        if (fileName == null)
            fileName = getConfigPrefsName(context);

        SharedPreferences prefs = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);

        return prefs.getString(key, null);
    }

    public static void putString(Context context, String fileName, String key, String value)
    {
        if (context == null)
        {
            return;
        }

        if (fileName == null)
            fileName = getConfigPrefsName(context);

        SharedPreferences prefs = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getGlobalString(Context context, String key)
    {
        return getPrefString(context, null, key);
    }

    /**
     * Returns 0 both for a missing key and for a null context, so a stored 0 cannot be told apart
     * from either.
     */
    public static long getLong2(Context context, String key)
    {
        if (context == null)
        {
            return 0L;
        }

        SharedPreferences prefs = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        return prefs.getLong(key, 0L);
    }

    public static void putGlobalString(Context context, String key, String value)
    {
        putString(context, null, key, value);
    }

    public static String getLastKnownDeploymentKey(Context context)
    {
        return getGlobalString(context, "lastKnownDKKey");
    }

    public static String getDeploymentKey(Context context) {
        return getGlobalString(context, "DeploymentKey");
    }

    public static ArrayList<String> getInitializationSdkIds(Context context) {
        String sdkIds = getPrefString(context, getMultiSdkPrefsName(context),
                "InitializationSDKIdList");
        return parseIdList(sdkIds);
    }

    public static void saveInitializationSdkIds(Context context, ArrayList<String> newIdList) {
        String newIds = joinIds(newIdList);
        putString(context, getMultiSdkPrefsName(context), "InitializationSDKIdList", newIds);
    }

    /**
     * Keeps the priority list's order and drops ids that were not initialized. For example,
     * initialized "3,1" and priority "1,2,3" store "1,3". An empty intersection stores "".
     */
    public static void saveSortedPriorityIdList(Context context) {
        ArrayList<String> initializeIds = getInitializationSdkIds(context);
        String preferredString = getPrefString(context, getMultiSdkPrefsName(context), "PrioritySDKIdList");
        ArrayList<String> sortedPriority = parseIdList(preferredString);

        // retainAll() makes the set intersection of the two collections
        sortedPriority.retainAll(initializeIds);

        ArrayList<String> newPriorityList = new ArrayList<>(sortedPriority);

        String joined = joinIds(newPriorityList);
        putString(context, getMultiSdkPrefsName(context), "SortedPriorityIdList", joined);
    }

    /**
     * Joins with commas and no spaces: ["1","2"] gives "1,2", and an empty list gives "".
     */
    public static String joinIds(ArrayList<String> idList) {
        String joined = "";
        boolean firstTime = true;
        for (String nextString : idList) {
            if (firstTime) {
                joined = nextString;
                firstTime = false;
            } else {
                joined = joined + "," + nextString;
            }
        }
        return joined;
    }

    /**
     * String.split drops trailing empty pieces, so "1,2," gives ["1","2"]. An empty string gives
     * [""], which the check below turns into an empty list. Empty pieces in the middle remain, so
     * "1,,2" gives three entries.
     */
    public static ArrayList<String> parseIdList(String idList) {
        ArrayList<String> sdkIdArrayList = new ArrayList<>();
        if (idList == null)
            return sdkIdArrayList;
        String[] sdkIdArray = idList.split(",");
        if (sdkIdArray.length == 1 && sdkIdArray[0].equals(""))
            return sdkIdArrayList;  // empty array

        for (String nextSdkId : sdkIdArray) {
            sdkIdArrayList.add(nextSdkId);
        }

        return sdkIdArrayList;
    }

    public static void saveInitializingSdk(Context context, int sdkId) {
        putString(context, getMultiSdkPrefsName(context), "InitializingSDKPref", String.valueOf(sdkId));
    }

    /**
     * Returns -1 when nothing is stored. Stored text that is not a number throws
     * NumberFormatException.
     */
    public static int getInitializingSdkPref(Context context) {
        String sInitId = getPrefString(context, getMultiSdkPrefsName(context), "InitializingSDKPref");
        if (sInitId == null)
            return -1;
        else
            return Integer.parseInt(sInitId);
    }

    public static int getLastRunningSdkId(Context context) {
        String sLastRunningSdkId = getPrefString(context, getMultiSdkPrefsName(context), "LastRunningSDKIdPref");
        return (sLastRunningSdkId == null) ? -1 :
                Integer.parseInt(sLastRunningSdkId);
    }

    public static void saveLastFailTime(Context context, String lastSdkFailTime) {
        putString(context, getMultiSdkPrefsName(context),
                "com.tutelatechnologies.Last_SDK_Fail_Time", lastSdkFailTime);
    }

    public static void saveLong(Context context, String key, long value)
    {
        if (context == null)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Unlike the other helpers, this has no null check, so a null context throws. The write
     * happens only when the key is present.
     */
    public static void removeKey(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        if (prefs.contains(key))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * For the package "a.b", this gives "a.b:Configuration".
     */
    public static String getConfigPrefsName(Context context)
    {
        if (context == null)
        {
            return "";
        }

        return context.getPackageName() + ":Configuration";
    }
}
