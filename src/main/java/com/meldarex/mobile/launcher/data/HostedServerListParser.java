/*
 * Turns a Hosted JSON response into launcher server rows. parse checks the envelope (version 1,
 * status "ok", a servers array), then hands each of the first 500 items to mapRecord, which builds
 * a row or returns null to drop it. parse keeps only the first row for each address:port pair, and
 * every row starts offline with no players and no ping, typed HOSTED.
 */
package com.meldarex.mobile.launcher.data;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses the Hosted v1 response into the launcher's server row model. */
public final class HostedServerListParser {

    /**
     * Items past index 499 are never read, even when earlier items were dropped.
     */
    private static final int MAX_SERVERS = 500;
    private static final int MAX_TEXT_LENGTH = 160;

    private HostedServerListParser() {}

    /**
     * Throws JSONException for blank input, malformed JSON or a wrong envelope; a valid envelope
     * with an empty servers array yields an empty list.
     */
    public static ArrayList<SAMPServerInfo> parse(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            throw new JSONException("Empty SAMP GO Hosted response");
        }
        JSONObject root = new JSONObject(json);
        if (root.optInt("version", -1) != 1 || !"ok".equals(root.optString("status"))) {
            throw new JSONException("Unsupported SAMP GO Hosted contract");
        }
        JSONArray source = root.optJSONArray("servers");
        if (source == null) {
            throw new JSONException("Missing Hosted servers array");
        }

        ArrayList<SAMPServerInfo> servers = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0, limit = Math.min(source.length(), MAX_SERVERS); i < limit; i++) {
            SAMPServerInfo server = mapRecord(i, source.optJSONObject(i));
            // seen.add returns false for a repeat, so a later row with the same address:port is
            // skipped; the key is case-sensitive.
            if (server != null && seen.add(server.getAddress() + ":" + server.getPort())) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Returns null for a non-object item or an endpoint that ServerEndpoint.parse rejects; id is
     * the array index, so ids skip dropped items.
     */
    static SAMPServerInfo mapRecord(int id, JSONObject record) {
        if (record == null) return null;
        ServerEndpoint endpoint;
        try {
            endpoint = ServerEndpoint.parse(
                    record.optString("host", ""),
                    Integer.toString(record.optInt("port", 7777)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        SAMPServerInfo server = new SAMPServerInfo();
        server.setId(id);
        server.setAddress(endpoint.getHost());
        server.setPort(endpoint.getPort());
        server.setServerName(safeText(record.optString("name", ""), endpoint.key()));
        server.setServerMode(safeText(record.optString("mode", ""), "SA-MP"));
        server.setLanguage(safeText(record.optString("language", ""), ""));
        server.setCurrentPlayerCount(0);
        server.setMaxPlayerCount(0);
        server.setPing(-1);
        server.setServerStatus(SAMPServerInfo.Status.OFFLINE);
        server.setType(SAMPServerInfo.Official.HOSTED);
        return server;
    }

    /**
     * Trims, swaps in the fallback when blank, then cuts to 160 chars, so a 200-char name keeps
     * its first 160.
     */
    private static String safeText(String value, String fallback) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) safe = fallback;
        return safe.length() > MAX_TEXT_LENGTH ? safe.substring(0, MAX_TEXT_LENGTH) : safe;
    }
}
