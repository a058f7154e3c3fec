/*
 * Stores history for each network type in two SharedPreferences files. One file maps a type key to
 * a JSON array of throughput records, and the other maps it to a JSON array of date and byte-count
 * pairs. Keys are the integer type written as a string. For throughput, normalizeTech first folds
 * LTE with NR connected into its own key, so reads and writes land on the same entry. Readers turn
 * the JSON into HistoricalRecord lists or date-to-bytes maps, and getTpHistory also rounds fields
 * to bucket sizes from RuntimeState.getHelper(). purgeOldHistoricals loads every entry of both
 * files, drops old entries and writes all keys back with commit.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.DataNetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.CommonUtils;

public class HistoricalStore {
   /**
    * Parses a JSON array of objects with the keys timeStamp, dltp, transBytesSum, numOfActiveDays
    * and dltpStatus, the same names tpListToJson writes, and keeps array order. A null string
    * gives an empty list. Malformed JSON or a missing key throws JSONException, so one bad element
    * fails the whole parse.
    */
   public static List<HistoricalRecord> parseRecords(String json) throws JSONException {
      ArrayList<HistoricalRecord> records = new ArrayList<>();
      if(json == null) {
         return records;
      } else {
         JSONArray array = new JSONArray(json);

         for(int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            records.add(new HistoricalRecord(item.getLong("timeStamp"), item.getDouble("dltp"), item.getLong("transBytesSum"), item.getInt("numOfActiveDays"), item.getInt("dltpStatus")));
         }

         return records;
      }
   }

   /**
    * Rounds the record in place and returns the same object. dltp goes to the nearest multiple of
    * dltpBucket, transBytesSum to bytesBucket and timeStamp to timeBucket, and each is left as it
    * is when its bucket is 0. For dltp 1234.0 and dltpBucket 100, 1234.0 / 100 = 12.34 rounds to
    * 12, giving 1200.0.
    */
   public static HistoricalRecord normalize(HistoricalRecord record) {
      Double dltp = record.dltp;
      long dltpBucket = RuntimeState.getHelper().dltpBucket;
      double rounded;
      if(dltpBucket == 0L) {
         rounded = dltp.doubleValue();
      } else {
         double value = dltp.doubleValue();
         double bucket = (double)dltpBucket;
         // Math.round returns a long, so the result is a whole multiple of the bucket even though
         // dltp is a double.
         rounded = Math.round(value / bucket) * dltpBucket;
      }

      record.dltp = rounded;
      record.transBytesSum = roundToMultiple(record.transBytesSum, RuntimeState.getHelper().bytesBucket);
      record.timeStamp = roundToMultiple(record.timeStamp, RuntimeState.getHelper().timeBucket);
      return record;
   }

   public static int normalizeTech(int networkType, int connectionState) {
      // LTE while the second state is CONNECTED is stored under its own key
      return networkType == DataNetworkType.LTE.getCode() && connectionState == NrState.CONNECTED.getValue()?199:networkType;
   }

   /**
    * Rounds half up to the nearest multiple of bucket through a double division, and returns value
    * unchanged when bucket is 0. For value 1250 and bucket 100, 12.5 rounds to 13, giving 1300.
    */
   public static long roundToMultiple(long value, long bucket) {
      if(bucket == 0L) {
         return value;
      } else {
         double doubleValue = Double.valueOf(value);
         double divisor = (double)bucket;
         return Math.round(doubleValue / divisor) * bucket;
      }
   }

   /**
    * Builds a map from milliseconds to byte count, using each object's dateInSecs times 1000 as
    * the key. If two objects share a dateInSecs, the later one wins. An element that is not a
    * JSONObject fails the cast with a ClassCastException rather than a JSONException.
    */
   public static Map<Long, Long> parseBytesMap(JSONArray array) throws JSONException {
      HashMap<Long, Long> bytes = new HashMap<>();

      for(int i = 0; i < array.length(); ++i) {
         JSONObject item = (JSONObject)array.get(i);
         long date = item.getLong("dateInSecs") * 1000L;
         long transBytes = item.getLong("transBytes");
         bytes.put(date, transBytes);
      }

      return bytes;
   }

   /**
    * Reverses parseBytesMap: each key is divided by 1000 with integer division, so any sub-second
    * part is dropped (a key of 5500 is written as 5). A null map gives an empty array. The map's
    * own iteration order decides the order of the array.
    */
   public static JSONArray bytesMapToJson(Map<Long, Long> bytes) throws JSONException {
      JSONArray array = new JSONArray();
      if(bytes == null) {
         return array;
      } else {
         for(Map.Entry<Long, Long> entry : bytes.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("dateInSecs", entry.getKey().longValue() / 1000L);
            item.put("transBytes", entry.getValue());
            array.put(item);
         }

         return array;
      }
   }

   /**
    * For each network type, removes every date key below cutoff, comparing in milliseconds, the
    * unit parseBytesMap produces; then rewrites every type in the bytes file. The filtered copy is
    * built from the old map so keys can be removed while the original is iterated. Putting the
    * copy back under an existing key leaves the key set being looped over unchanged. A type whose
    * map is null stays null and is written as an empty array.
    */
   public static void pruneBytesHistory(long cutoff, Map<Integer, Map<Long, Long>> history) {
      for(Integer key : history.keySet()) {
         int type = key;
         Map<Long, Long> pruned = null;
         if(history.get(type) != null) {
            pruned = new HashMap<>(history.get(type));

            for(Long date : history.get(type).keySet()) {
               long time = date;
               if(time < cutoff) {
                  pruned.remove(time);
               }
            }
         }

         history.put(type, pruned);
      }

      // Without a context nothing is persisted, but the pruned maps are still left in the caller's
      // history map.
      Context context = RuntimeState.context;
      if(context != null) {
         try {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).edit();

            for(Integer key : history.keySet()) {
               JSONArray array = bytesMapToJson(history.get(key));
               editor.putString(String.valueOf(key), array.toString());
            }

            // commit writes synchronously, and all types go in one edit, so they are stored
            // together.
            editor.commit();
         } catch (JSONException e) {
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in setBytesHistoricalsStringPreference: " + e.getMessage());
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error in setBytesHistoricalsStringPreference: ");
            message.append(e.getMessage());
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
         }
      }

   }

   /**
    * Reads one type's bytes map. A missing key yields an empty map, because readBytesString falls
    * back to "[]". Null comes back when there is no context, when the read fails or when the
    * stored text does not parse; the last two are logged.
    */
   public static Map<Long, Long> loadBytesHistory(int type) {
      Map<Long, Long> history = null;

      try {
         String json = readBytesString(RuntimeState.context, type);
         if(json == null) {
            return null;
         }

         history = parseBytesMap(new JSONArray(json));
      } catch (JSONException e) {
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in loadTransceivedBytesData: " + e.getMessage());
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("Error in loadTransceivedBytesData: ");
         message.append(e.getMessage());
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
      }

      return history;
   }

   /**
    * Returns the last maxRecords throughput records in stored order (addTpRecord appends), each
    * rounded by normalize, for the key chosen by normalizeTech. The records are parsed fresh from
    * storage, so rounding them leaves the stored text unchanged. Null means nothing is stored or
    * an error was caught. For 12 stored records and maxRecords 10, start becomes 2 and indices 2
    * to 11 are returned.
    */
   public static List<HistoricalRecord> getTpHistory(int networkType, int connectionState) {
      ArrayList<HistoricalRecord> result = null;

      try {
         int tech = normalizeTech(networkType, connectionState);
         List<HistoricalRecord> stored = readTpHistory(RuntimeState.context, tech);
         if(stored != null && stored.size() > 0) {
            result = new ArrayList<>();
            int maxRecords = RuntimeState.getHelper().maxRecords;
            int start = 0;
            // A single stored record is returned even when maxRecords is 0 or less. With two or
            // more records and such a maxRecords, start ends at or past the list size and an empty
            // list is returned.
            if(stored.size() == 1) {
               HistoricalRecord record = stored.get(0);
               normalize(record);
               result.add(record);
            } else {
               if(stored.size() > maxRecords) {
                  start = stored.size() - maxRecords;
               }

               for(; start < stored.size(); ++start) {
                  HistoricalRecord record = stored.get(start);
                  normalize(record);
                  result.add(record);
               }
            }
         }
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("Error fetching TP historical records for Qos ");
         message.append(e.getMessage());
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
      }

      return result;
   }

   /**
    * Appends a record to the stored list that getTpHistory reads for the same two arguments.
    */
   public static void addTpRecord(int networkType, int connectionState, HistoricalRecord record) {
      try {
         int tech = normalizeTech(networkType, connectionState);
         List<HistoricalRecord> records = readTpHistory(RuntimeState.context, tech);
         // A null list, from a missing context or unparsable stored text, starts a new list. After
         // a parse failure, the old text is therefore replaced by just this record.
         if(records == null) {
            records = new ArrayList<>();
         }

         records.add(record);
         // The whole list is rewritten on each call and is not trimmed here; only pruneTpHistory
         // shortens it. With no context, readTpHistory returned null and this call throws, which
         // the catch logs, so nothing is stored.
         RuntimeState.context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).edit().putString(String.valueOf(tech), tpListToJson(records).toString()).commit();
      } catch (Exception e) {
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in setTPHistoricalStringPreference: " + e.getMessage());
      }
   }

   /**
    * Cuts each type's throughput list to at most three times maxRecords, keeping the last-stored
    * records, then drops old records from the oldest end and rewrites every type. Stored timeStamp
    * is in seconds, which is why it is multiplied by 1000 before CommonUtils.toLocalMillis and
    * compared with the millisecond cutoff. For maxRecords 10 and 40 records, the 30 last-stored
    * records remain before the age check.
    */
   public static void pruneTpHistory(long cutoff, Map<Integer, List<HistoricalRecord>> history) {
      int limit = RuntimeState.getHelper().maxRecords * 3;

      for(Integer key : history.keySet()) {
         int type = key;
         if(history.get(type) != null) {
            List<HistoricalRecord> records = history.get(type);
            if(records != null) {
               // Newest first: keep at most the limit, then drop entries older than the cutoff
               Collections.reverse(records);
               if(records.size() > limit) {
                  records = records.subList(0, limit);
               }

               int index = records.size();

               // Walking back from the last index, which holds the oldest kept record, keeps the
               // lower indices valid after each removal. The loop stops at the first record that
               // is not older than cutoff, so only a run of old records at the oldest end is
               // removed.
               while(--index >= 0 && CommonUtils.toLocalMillis(records.get(index).timeStamp * 1000L) < cutoff) {
                  records.remove(index);
               }

               Collections.reverse(records);
               history.put(type, records);
            }
         }
      }

      // Unlike pruneBytesHistory, there is no context check here, so a null context throws out of
      // this method. In purgeOldHistoricals that exception is caught and logged.
      SharedPreferences.Editor editor = RuntimeState.context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).edit();

      for(Integer key : history.keySet()) {
         // Each type is serialized in its own try, so a failing type is logged and skipped while
         // the others are still committed.
         try {
            JSONArray array = tpListToJson(history.get(key));
            editor.putString(String.valueOf(key), array.toString());
         } catch (JSONException e) {
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in setTPHistoricalStringPreference: " + e.getMessage());
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error in setTPHistoricalStringPreference: ");
            message.append(e.getMessage());
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
         }
      }

      editor.commit();
   }

   /**
    * Returns the stored JSON text for the type, or "[]" when the key is absent. It returns null
    * only for a null context or a failed read, which is logged.
    */
   public static String readBytesString(Context context, int type) {
      if(context == null) {
         return null;
      } else {
         try {
            SharedPreferences preferences = context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0);
            String key = String.valueOf(type);
            return preferences.getString(key, "[]");
         } catch (Exception e) {
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error getting the " + type + " preference.");
            return null;
         }
      }
   }

   /**
    * Does the same lookup as readBytesString on the throughput file, then runs parseRecords. A
    * missing key yields an empty list. Null means no context, a failed read or text that did not
    * parse.
    */
   public static List<HistoricalRecord> readTpHistory(Context context, int type) {
      List<HistoricalRecord> records = null;
      String json;

      if(context != null) {
         try {
            SharedPreferences preferences = context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0);
            String key = String.valueOf(type);
            json = preferences.getString(key, "[]");
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error getting the ");
            message.append(type);
            message.append(" preference. ");
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
            json = null;
         }
      } else {
         json = null;
      }

      if(json == null) {
         return null;
      } else {
         try {
            records = parseRecords(json);
         } catch (JSONException e) {
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in getHistoricalTPData: " + e.getMessage());
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error in getHistoricalTPData: ");
            message.append(e.getMessage());
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
         }

         return records;
      }
   }

   /**
    * Writes the same keys parseRecords reads, so its output can be loaded back into records. A
    * null list throws in the loop.
    */
   public static JSONArray tpListToJson(List<HistoricalRecord> records) throws JSONException {
      JSONArray array = new JSONArray();

      for(HistoricalRecord record : records) {
         JSONObject item = new JSONObject();
         item.put("timeStamp", record.timeStamp);
         item.put("dltp", record.dltp);
         item.put("transBytesSum", record.transBytesSum);
         item.put("numOfActiveDays", record.numOfActiveDays);
         item.put("dltpStatus", record.dltpStatus);
         array.put(item);
      }

      return array;
   }

   /**
    * Loads every entry of the bytes file, keyed by its parsed integer type, and a null value
    * becomes an empty map. One try wraps the whole loop, so the first non-numeric key, non-String
    * value or bad JSON stops loading; only the entries reached before it are returned.
    */
   public static Map<Integer, Map<Long, Long>> loadAllBytesHistory() {
      Map<String, ?> all = RuntimeState.context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).getAll();
      HashMap<Integer, Map<Long, Long>> history = new HashMap<>();

      try {
         for(Map.Entry<String, ?> entry : all.entrySet()) {
            int type = Integer.parseInt(entry.getKey());
            String json = "[]";
            if(entry.getValue() != null) {
               json = (String)entry.getValue();
            }

            Map<Long, Long> bytes = parseBytesMap(new JSONArray(json));
            history.put(type, bytes);
         }
      } catch (JSONException e) {
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in loadTransceivedBytesData: " + e.getMessage());
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("Error in loadTransceivedBytesData: ");
         message.append(e.getMessage());
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
      }

      return history;
   }

   /**
    * Unlike loadAllBytesHistory, errors are caught per entry, and an entry that fails to parse is
    * still added with an empty list. The key is parsed outside the try, so a non-numeric key
    * throws out of the method.
    */
   public static Map<Integer, List<HistoricalRecord>> loadAllTpHistory() {
      HashMap<Integer, List<HistoricalRecord>> history = new HashMap<>();

      for(Map.Entry<String, ?> entry : RuntimeState.context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).getAll().entrySet()) {
         List<HistoricalRecord> records = new ArrayList<>();

         try {
            if(entry.getValue() != null) {
               records = parseRecords(String.valueOf(entry.getValue()));
            }
         } catch (JSONException e) {
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", "Error in getHistoricalTPData: " + e.getMessage());
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error in getHistoricalTPData: ");
            message.append(e.getMessage());
            ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
         }

         history.put(Integer.parseInt(entry.getKey()), records);
      }

      return history;
   }

   /**
    * Keeps 1.5 times the configured retention days, truncated to whole days: retentionDays 7 gives
    * 10.5, which becomes 10. The cutoff is local now minus that many days in milliseconds. Both
    * files are pruned against it, bytes first, then throughput.
    */
   public static void purgeOldHistoricals() {
      int retentionDays;
      try {
         retentionDays = RuntimeState.getHelper().retentionDays;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("Error purging old historicals ");
         message.append(e.getMessage());
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
         return;
      }

      double days = (double)retentionDays;
      int keepDays = (int)(0.5D * days + days);

      try {
         // keepDays times 86400000L is computed as a long, so large day counts do not overflow an
         // int.
         long cutoff = CommonUtils.toLocalMillis(System.currentTimeMillis()) - keepDays * 86400000L;
         pruneBytesHistory(cutoff, loadAllBytesHistory());
         pruneTpHistory(cutoff, loadAllTpHistory());
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("Error purging old historicals ");
         message.append(e.getMessage());
         ErrorLogger.logWarningMessage("TTQOSThrottlingDetectionSummary", message.toString());
      }
   }
}
