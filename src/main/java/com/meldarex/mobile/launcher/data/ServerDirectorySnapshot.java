/*
 * Converts one source's server list to and from the versioned JSON snapshot kept on disk. encode
 * writes at most MAX_SERVERS records, skips entries whose endpoint does not parse and trims or
 * clamps every text and count. decode checks schema, source, size, timestamp and record count,
 * throws JSONException on any mismatch, then rebuilds each record as an offline entry typed by its
 * source. The clamp and safe helpers hold both directions to the same bounds.
 */
package com.meldarex.mobile.launcher.data;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerDirectorySnapshot {

    /**
     * decode rejects any other value, including a missing field, which reads as -1.
     */
    static final int SCHEMA = 1;
    static final String SOURCE_INTERNET = "internet";
    static final String SOURCE_HOSTED = "hosted";

    private static final int MAX_SERVERS = 5_000;
    private static final int MAX_TEXT = 160;

    final String source;
    final long timestamp;
    final ArrayList<SAMPServerInfo> servers;

    private ServerDirectorySnapshot(String source, long timestamp,
                                    ArrayList<SAMPServerInfo> servers) {
        this.source = source;
        this.timestamp = timestamp;
        this.servers = servers;
    }

    static String encode(String source, long timestamp,
                         ArrayList<SAMPServerInfo> servers) throws JSONException {
        validateSource(source);
        JSONObject root = new JSONObject();
        root.put("schema", SCHEMA);
        root.put("timestamp", timestamp);
        root.put("source", source);
        JSONArray list = new JSONArray();
        // The cap counts input positions, not written records: with 5,200 servers, of which 10 of
        // the first 5,000 are invalid, 4,990 are written.
        int limit = Math.min(servers == null ? 0 : servers.size(), MAX_SERVERS);
        for (int i = 0; i < limit; i++) {
            SAMPServerInfo info = servers.get(i);
            if (!isValid(info)) continue;
            JSONObject item = new JSONObject();
            item.put("host", info.getAddress());
            item.put("port", info.getPort());
            item.put("name", safe(info.getServerName()));
            item.put("mode", safe(info.getServerMode()));
            item.put("language", safe(info.getLanguage()));
            item.put("players", clamp(info.getCurrentPlayerCount()));
            item.put("maxPlayers", clamp(info.getMaxPlayerCount()));
            item.put("password", info.getHasPassword());
            // Ping is always written as -1, and decode never reads the field.
            item.put("ping", -1);
            item.put("openmp", info.isUsingOpenMp());
            list.put(item);
        }
        root.put("servers", list);
        return root.toString();
    }

    static ServerDirectorySnapshot decode(String source, String json)
        throws JSONException {
        validateSource(source);
        // The size limit is shared with the store, so text the store would refuse to read is
        // refused here too.
        if (json == null || json.length() > ServerDirectorySnapshotStore.MAX_FILE_CHARS) {
            throw new JSONException("Invalid directory snapshot size");
        }
        JSONObject root = new JSONObject(json);
        // The source stored in the file must equal the requested one, so a file for one source
        // never loads as the other.
        if (root.optInt("schema", -1) != SCHEMA
            || !source.equals(root.optString("source", ""))) {
            throw new JSONException("Unsupported directory snapshot");
        }
        long timestamp = root.optLong("timestamp", -1);
        // The timestamp must be positive and at most one minute ahead of the device clock; a
        // snapshot stamped 90 seconds ahead fails.
        if (timestamp <= 0
            || timestamp > System.currentTimeMillis() + 60_000L) {
            throw new JSONException("Invalid directory snapshot timestamp");
        }
        JSONArray array = root.optJSONArray("servers");
        // encode truncates long lists, but decode rejects a file holding more than MAX_SERVERS
        // records outright.
        if (array == null || array.length() > MAX_SERVERS) {
            throw new JSONException("Invalid directory snapshot records");
        }

        ArrayList<SAMPServerInfo> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A bad record is skipped on its own and does not fail the whole snapshot.
            if (item == null) continue;
            ServerEndpoint endpoint;
            try {
                endpoint = ServerEndpoint.parse(
                    item.optString("host", ""),
                    Integer.toString(item.optInt("port", 0)));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            SAMPServerInfo info = new SAMPServerInfo();
            info.setAddress(endpoint.getHost());
            info.setPort(endpoint.getPort());
            // A blank name falls back to the endpoint key, and a blank mode falls back to SA-MP.
            info.setServerName(text(item.optString("name", ""), endpoint.key()));
            info.setServerMode(text(item.optString("mode", ""), "SA-MP"));
            info.setLanguage(text(item.optString("language", ""), ""));
            info.setCurrentPlayerCount(clamp(item.optInt("players", 0)));
            info.setMaxPlayerCount(clamp(item.optInt("maxPlayers", 0)));
            info.setHasPassword(item.optBoolean("password", false));
            info.setPing(-1);
            info.setUsingOpenMp(item.optBoolean("openmp", false));
            // Every decoded entry is offline with ping -1, and its type depends only on the
            // source.
            info.setServerStatus(SAMPServerInfo.Status.OFFLINE);
            info.setType(SOURCE_HOSTED.equals(source)
                ? SAMPServerInfo.Official.HOSTED
                : SAMPServerInfo.Official.OFFICIAL);
            result.add(info);
        }
        return new ServerDirectorySnapshot(source, timestamp, result);
    }

    private static boolean isValid(SAMPServerInfo info) {
        if (info == null) return false;
        try {
            ServerEndpoint.parse(
                info.getAddress(), Integer.toString(info.getPort()));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void validateSource(String source) throws JSONException {
        if (!SOURCE_INTERNET.equals(source) && !SOURCE_HOSTED.equals(source)) {
            throw new JSONException("Unknown directory source");
        }
    }

    private static int clamp(int value) {
        // Bounds counts to 0..10000, so -5 becomes 0 and 12,000 becomes 10,000.
        return Math.max(0, Math.min(value, 10_000));
    }

    /**
     * Null becomes empty; the text is trimmed, then cut to its first 160 characters.
     */
    private static String safe(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > MAX_TEXT
            ? trimmed.substring(0, MAX_TEXT) : trimmed;
    }

    private static String text(String value, String fallback) {
        String safe = safe(value);
        return safe.isEmpty() ? fallback : safe;
    }
}
