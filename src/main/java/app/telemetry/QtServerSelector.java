/*
 * Chooses the download, upload and server addresses for a throughput test and returns them as a
 * three-element array in that order. Candidates come from the config's qtServers JSON array, and
 * the one nearest the device's last rounded location wins. Any slot the winner leaves null takes
 * the config's default, and all three do when no server qualifies.
 */
package app.telemetry;

import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class QtServerSelector
{
    public static boolean enabled;
    
    public static String[] selectServers(final ThroughputTestConfig testConfig) {
        final String[] array = new String[3];
        final JSONObject jsonObject = testConfig.jsonConfig;
        ServerParser.ServerInfo closestMatch = null;
        try {
            ArrayList<ServerParser.ServerInfo> qtServers;
            try {
                if (jsonObject.has("qtServers")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("qtServers");
                    if (jsonArray != null) {
                        qtServers = ServerParser.parseServers(jsonArray);
                    }
                    else {
                        qtServers = null;
                    }
                }
                else {
                    qtServers = null;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                qtServers = null;
            }
            // The search runs only when the location service is connected or holds a last
            // location. Otherwise no server is chosen.
            if (qtServers != null && (GoogleLocationService.connected || GoogleLocationService.hasLastLocation())) {
                final Location location = new Location("LastDevLoc");
                location.setLatitude(GoogleLocationService.lastRoundedLat);
                location.setLongitude(GoogleLocationService.lastRoundedLng);
                final double latitude = location.getLatitude();
                // -32768 marks an unset coordinate, both for the device and for each server, and a
                // server with one is skipped.
                final double unset = -32768;
                if (latitude != unset && location.getLongitude() != unset) {
                    double nearestDistance = Double.MAX_VALUE;
                    for (final ServerParser.ServerInfo serverInfo : qtServers) {
                        final double serverLatitude = serverInfo.latitude;
                        if (serverLatitude == unset || serverInfo.longitude == unset) {
                            continue;
                        }
                        final Location location2 = new Location("Server Loc");
                        location2.setLatitude(serverInfo.latitude);
                        location2.setLongitude(serverInfo.longitude);
                        // Both points must pass isValidLatLng. The device check is repeated for
                        // every server but gives the same answer each time.
                        if (!GoogleLocationService.isValidLatLng(location2.getLatitude(), location2.getLongitude()) || !GoogleLocationService.isValidLatLng(location.getLatitude(), location.getLongitude())) {
                            continue;
                        }
                        final double distanceTo = location2.distanceTo(location);
                        // distanceTo gives metres. The strict less-than keeps the earlier server
                        // on a tie, so two servers both 5 km away leave the first one chosen.
                        if (distanceTo >= nearestDistance) {
                            continue;
                        }
                        closestMatch = serverInfo;
                        nearestDistance = distanceTo;
                    }
                }
            }
        }
        catch (Exception ex) {
            AppLogger.log(LogLevel.ERROR.code, "TTQoSTestConfiguration", "Failure to obtain QTServers for location", ex);
        }
        if (closestMatch == null) {
            array[0] = testConfig.defaultDownload;
            array[1] = testConfig.defaultUpload;
            array[2] = testConfig.defaultServer;
        }
        else {
            if (closestMatch.downloadThroughput != null) {
                array[0] = closestMatch.downloadThroughput;
            }
            else {
                array[0] = testConfig.defaultDownload;
            }
            if (closestMatch.uploadThroughput != null) {
                array[1] = closestMatch.uploadThroughput;
            }
            else {
                array[1] = testConfig.defaultUpload;
            }
            if (closestMatch.server != null) {
                array[2] = closestMatch.server;
            }
            else {
                array[2] = testConfig.defaultServer;
            }
        }
        return array;
    }
}
