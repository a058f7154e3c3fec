package app.telemetry;

import android.content.ContentValues;

import java.util.Locale;

/**
 * Builds the row values for the WifiVisibility table and the serialized form of a scan entry.
 */
public class WifiVisibilityValues
{

	public static final String tableName = "WifiVisibility";

	/**
	 * Keys are the WifiVisibility column names. Every argument is stored as given, including
	 * nulls.
	 */
	public static ContentValues buildContentValues(long timestamp, String BSSID, String SSID, int RSSI, int FREQUENCY, String LOCATION, String CAPABILITIES, int TWV1, int TWV2, int TWV3, int TWV4, String TWV5)
	{
		ContentValues contents = new ContentValues();

		contents.put("TIMESTAMP", timestamp);
		contents.put("BSSID", BSSID);
		contents.put("SSID", SSID);
		contents.put("RSSI", RSSI);
		contents.put("FREQUENCY", FREQUENCY);
		contents.put("LOCATION", LOCATION);
		contents.put("CAPABILITIES", CAPABILITIES);
		contents.put("TWV1", TWV1);
		contents.put("TWV2", TWV2);
		contents.put("TWV3", TWV3);
		contents.put("TWV4", TWV4);
		contents.put("TWV5", TWV5);

		return contents;
	}

	public static class ValueTriple
	{
		public int frequency;
		public int rssi;
		public String bssid;

		public ValueTriple(int frequency, int rssi, String bssid)
		{
			this.frequency = frequency;
			// The fields are public and mutable. Assigning bssid directly bypasses the check
			// below.
			this.rssi = rssi;

			// values that would break the "[a,b,c]" format are replaced by the placeholder
			if (bssid == null || bssid.matches(".*[\\[,\\]].*"))
			{
				this.bssid = "-32768";
			}
			else
			{
				this.bssid = bssid;
			}
		}

		@Override
		public String toString()
		{
			// Locale.ENGLISH keeps the digits ASCII on every device. Example: frequency 2412, rssi
			// -60, bssid "aa:bb" gives "[2412,-60,aa:bb]".
			return String.format(Locale.ENGLISH, "[%d,%d,%s]", frequency, rssi, bssid);
		}
	}
}
