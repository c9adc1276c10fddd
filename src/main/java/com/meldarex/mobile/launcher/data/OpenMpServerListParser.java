/*
 * Turns an open.mp server list, a JSON array of rows holding a "core" object and an optional "ru"
 * object, into launcher rows. parse pulls fields from the first 5,000 rows and passes them to
 * mapRecord, which drops inactive, pending or client-incompatible servers and normalizes text and
 * counts. parse keeps the first row per address:port, then sorts by players, most first, breaking
 * ties by name regardless of case. Rows come out online, typed OFFICIAL, with unknown ping.
 */
package com.meldarex.mobile.launcher.data;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpenMpServerListParser {

    private static final int MAX_SERVERS = 5_000;
    private static final int MAX_TEXT_LENGTH = 160;

    private OpenMpServerListParser() { }

    public static ArrayList<SAMPServerInfo> parse(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            throw new JSONException("Empty open.mp server list");
        }
        // Throws JSONException if the text is not a JSON array; rows that are not objects or lack
        // "core" are skipped silently.
        JSONArray source = new JSONArray(json);
        ArrayList<SAMPServerInfo> servers = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0, limit = Math.min(source.length(), MAX_SERVERS); i < limit; i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) continue;
            JSONObject core = row.optJSONObject("core");
            if (core == null) continue;
            JSONObject runtime = row.optJSONObject("ru");
            // A row without "ru" gets an empty client list, which mapRecord accepts.
            String allowedClients = runtime == null ? "" : runtime.optString("allowed_clients", "");
            SAMPServerInfo server = mapRecord(
                    i,
                    row.optBoolean("active", true),
                    row.optBoolean("pending", false),
                    core.optString("ip", ""),
                    core.optString("hn", ""),
                    core.optInt("pc", 0),
                    core.optInt("pm", 0),
                    core.optString("gm", "SA-MP"),
                    core.optString("la", ""),
                    core.optBoolean("pa", false),
                    core.optBoolean("pr", false),
                    allowedClients,
                    core.optBoolean("omp", false));
            // Dedup runs in source order before sorting, so of two rows for the same endpoint the
            // earlier one survives whatever its player count.
            if (server != null && seen.add(server.getAddress() + ":" + server.getPort())) {
                servers.add(server);
            }
        }
        // Example: a server with 50 players sorts before one with 12; at equal counts "alpha"
        // comes before "Beta".
        Collections.sort(servers, new Comparator<SAMPServerInfo>() {
            @Override public int compare(SAMPServerInfo left, SAMPServerInfo right) {
                int players = Integer.compare(right.getCurrentPlayerCount(), left.getCurrentPlayerCount());
                return players != 0 ? players : left.getServerName().compareToIgnoreCase(right.getServerName());
            }
        });
        return servers;
    }

    /**
     * Same as the full overload with hasOmp false.
     */
    static SAMPServerInfo mapRecord(int id, boolean active, boolean pending, String address,
            String hostname, int playerCount, int maxPlayers, String mode, String language,
            boolean hasPassword, boolean isRestricted, String allowedClients) {
        return mapRecord(id, active, pending, address, hostname, playerCount, maxPlayers, mode, language,
                hasPassword, isRestricted, allowedClients, false);
    }

    static SAMPServerInfo mapRecord(int id, boolean active, boolean pending, String address,
            String hostname, int playerCount, int maxPlayers, String mode, String language,
            boolean hasPassword, boolean isRestricted, String allowedClients, boolean hasOmp) {
        // && binds tighter than ||, so the client check applies only to a non-null, non-empty
        // list: "" passes, a list containing "0.3.7" passes, any other list drops the row.
        if (!active || pending || allowedClients != null && !allowedClients.isEmpty()
                && !allowedClients.contains("0.3.7")) {
            return null;
        }
        ServerEndpoint endpoint;
        try {
            // The port argument is empty, so the port is whatever ServerEndpoint.parse yields from
            // the address alone; a rejected address drops the row.
            endpoint = ServerEndpoint.parse(address, "");
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        SAMPServerInfo server = new SAMPServerInfo();
        server.setId(id);
        server.setAddress(endpoint.getHost());
        server.setPort(endpoint.getPort());
        server.setServerName(safeText(hostname, endpoint.key()));
        server.setServerMode(safeText(mode, "SA-MP"));
        server.setLanguage(safeText(language, ""));
        server.setCurrentPlayerCount(safeCount(playerCount));
        server.setMaxPlayerCount(safeCount(maxPlayers));
        server.setHasPassword(hasPassword);
        server.setPing(-1);
        server.setServerStatus(SAMPServerInfo.Status.ONLINE);
        server.setType(SAMPServerInfo.Official.OFFICIAL);
        server.setUsingOpenMp(hasOmp);
        return server;
    }

    /**
     * Clamps to 0..10,000: -3 becomes 0 and 25,000 becomes 10,000.
     */
    private static int safeCount(int value) {
        return Math.max(0, Math.min(value, 10_000));
    }

    /**
     * Trims, replaces blank with the fallback, cuts to 160 chars; a blank hostname becomes the
     * endpoint key.
     */
    private static String safeText(String value, String fallback) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) safe = fallback;
        return safe.length() > MAX_TEXT_LENGTH ? safe.substring(0, MAX_TEXT_LENGTH) : safe;
    }
}
