/*
 * Turns a JSON array of server descriptions into ServerInfo records. parseServers copies the name
 * and the two throughput fields as strings and the coordinates as doubles. Fields an object lacks
 * are left null, or -32768 for coordinates. ServerInfo.toString renders a record back as JSON-like
 * text.
 */
package app.telemetry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class ServerParser {
	public static ArrayList<ServerInfo> parseServers(JSONArray servers) {
		ArrayList<ServerInfo> serverArray = new ArrayList<ServerInfo>();
		// The try wraps the whole loop, so the first element that fails stops parsing and the
		// entries parsed so far are returned. An element fails if it is not an object or has a
		// non-numeric coordinate. A null array yields an empty list.
		try {
			for (int i = 0; i < servers.length(); i++) {
				JSONObject server = servers.getJSONObject(i);
				if (server != null) {
					ServerInfo info = new ServerInfo();
					if (server.has("server"))
						info.server = server.getString("server");
					else
						info.server = null;
					if (server.has("downloadThroughput"))
						info.downloadThroughput = server
								.getString("downloadThroughput");
					else
						info.downloadThroughput = null;
					if (server.has("uploadThroughput"))
						info.uploadThroughput = server
								.getString("uploadThroughput");
					else
						info.uploadThroughput = null;
					if (server.has("latitude"))
						info.latitude = server.getDouble("latitude");
					else {
						info.latitude = -32768;
					}
					if (server.has("longitude"))
						info.longitude = server.getDouble("longitude");
					else {
						info.longitude = -32768;
					}
					serverArray.add(info);
				}
			}
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, "TTQoSQT",
					" JSONException getting QT server array: "
					+ e.getLocalizedMessage(), e);
		}
		return serverArray;
	}

	public static class ServerInfo {
		public String server;
		public String downloadThroughput;
		public String uploadThroughput;
		public double latitude;
		public double longitude;

		public ServerInfo() {
			// -32768 stands for a missing coordinate
			longitude = latitude = -32768;
		}

		@Override
		public String toString() {
			// Values are appended as they are, and null strings print as the quoted text null.
			// E.g. a record with server a and no other fields gives {"server":
			// "a","downloadThroughput": "null","uploadThroughput": "null","longitude":
			// -32768.0,"latitude": -32768.0}.
			StringBuilder builder = new StringBuilder();
			// add open bracket
			builder.append("{");
			// add server
			builder.append("\"server\": ");
			builder.append("\"").append(server).append("\",");
			// add down throughput
			builder.append("\"downloadThroughput\": ");
			builder.append("\"").append(downloadThroughput).append("\",");
			// add up throughput
			builder.append("\"uploadThroughput\": ");
			builder.append("\"").append(uploadThroughput).append("\",");
			// add longitude
			builder.append("\"longitude\": ").append(longitude);
			builder.append(",");
			// add latitude
			builder.append("\"latitude\": ").append(latitude);
			// add close bracket
			builder.append("}");
			// return
			return builder.toString();
		}
	}
}
