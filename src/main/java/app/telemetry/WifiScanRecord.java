/*
 * Container for the scan-result element type; Element is an immutable triple that
 * CommonUtils.elementsToJson turns into one JSON object.
 */
package app.telemetry;

/**
 * Parts of a Wi-Fi scan result as the SDK reports them.
 */
public final class WifiScanRecord
{
	/**
	 * One information element of a scan result: its id, extension id and bytes as Base64.
	 */
	public static final class Element
	{
		public final int id;
		public final int idExt;
		public final String data;

		public Element(int id, int idExt, String data)
		{
			this.id = id;
			this.idExt = idExt;
			this.data = data;
		}
	}
}
