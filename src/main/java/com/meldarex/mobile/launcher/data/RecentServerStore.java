/*
 * Keeps up to ten recently joined servers, newest first, as one JSON array string under the
 * "servers" key of a separate preferences file. save decodes the stored array, puts a copy of the
 * new server at the front, drops any older entry for the same host and port, and re-encodes.
 * loadMostRecent and loadAll decode the same string on each call, and order comes from array
 * position, not lastJoin. encode and decode both cap at ten, check endpoints with
 * ServerEndpoint.parse and trim text, skipping bad data instead of throwing.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists recently joined servers as one JSON array entry in SharedPreferences. */
public final class RecentServerStore {

    private static final String PREFERENCES = "sampgo_recent_servers_v1";
    private static final String KEY_SERVERS = "servers";
    private static final int MAX_RECENT = 10;

    private RecentServerStore() { }

    public static void save(Context context, SAMPServerInfo server) {
        // An invalid server leaves the stored list untouched.
        if (!valid(server)) return;
        ArrayList<Entry> previous = decode(preferences(context).getString(KEY_SERVERS, "[]"));
        // The key trims and lowercases the host, so a host differing only in case or surrounding
        // spaces replaces the old entry.
        String key = key(server.getAddress(), server.getPort());
        ArrayList<Entry> updated = new ArrayList<>();
        updated.add(new Entry(copy(server), System.currentTimeMillis()));
        for (Entry entry : previous) {
            // Example: with ten stored servers and a new one, the new one plus the first nine
            // others are kept and the last is dropped; if the new server was already stored, its
            // old slot is removed and all nine others survive.
            if (!key.equals(key(entry.server.getAddress(), entry.server.getPort()))
                    && updated.size() < MAX_RECENT) updated.add(entry);
        }
        preferences(context).edit().putString(KEY_SERVERS, encode(updated)).apply();
    }

    public static SAMPServerInfo loadMostRecent(Context context) {
        ArrayList<Entry> entries = decode(preferences(context).getString(KEY_SERVERS, "[]"));
        // Returns null when nothing valid is stored.
        return entries.isEmpty() ? null : entries.get(0).server;
    }

    public static ArrayList<SAMPServerInfo> loadAll(Context context) {
        ArrayList<SAMPServerInfo> servers = new ArrayList<>();
        for (Entry entry : decode(preferences(context).getString(KEY_SERVERS, "[]"))) {
            servers.add(entry.server);
        }
        return servers;
    }

    static String encode(ArrayList<Entry> entries) {
        JSONArray array = new JSONArray();
        // A null list encodes as "[]".
        if (entries == null) return array.toString();
        for (int i = 0; i < Math.min(entries.size(), MAX_RECENT); i++) {
            Entry entry = entries.get(i);
            // Entries that fail the endpoint check are skipped, and a JSONException from put skips
            // only that entry.
            if (entry == null || !valid(entry.server)) continue;
            try {
                JSONObject item = new JSONObject();
                item.put("host", entry.server.getAddress());
                item.put("port", entry.server.getPort());
                item.put("name", safe(entry.server.getServerName(), 160));
                item.put("mode", safe(entry.server.getServerMode(), 160));
                item.put("language", safe(entry.server.getLanguage(), 80));
                // Negative counts are stored as 0; ping is stored as is.
                item.put("players", Math.max(0, entry.server.getCurrentPlayerCount()));
                item.put("slots", Math.max(0, entry.server.getMaxPlayerCount()));
                item.put("ping", entry.server.getPing());
                item.put("password", entry.server.getHasPassword());
                item.put("lastJoin", entry.lastJoin);
                array.put(item);
            } catch (JSONException ignored) { }
        }
        return array.toString();
    }

    static ArrayList<Entry> decode(String json) {
        ArrayList<Entry> entries = new ArrayList<>();
        // Text over 32,000 chars is not parsed and yields an empty list, as does text that is not
        // a JSON array.
        if (json == null || json.length() > 32_000) return entries;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < Math.min(array.length(), MAX_RECENT); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                ServerEndpoint endpoint;
                try {
                    // A missing port reads as 0 before ServerEndpoint.parse; an entry it rejects
                    // is skipped.
                    endpoint = ServerEndpoint.parse(item.optString("host", ""), Integer.toString(item.optInt("port", 0)));
                } catch (IllegalArgumentException ignored) { continue; }
                SAMPServerInfo server = new SAMPServerInfo();
                server.setAddress(endpoint.getHost());
                server.setPort(endpoint.getPort());
                // The endpoint key is used only when "name" is absent; a stored empty name stays
                // empty because safe has no fallback.
                server.setServerName(safe(item.optString("name", endpoint.key()), 160));
                server.setServerMode(safe(item.optString("mode", "SA-MP"), 160));
                server.setLanguage(safe(item.optString("language", ""), 80));
                server.setCurrentPlayerCount(Math.max(0, item.optInt("players", 0)));
                server.setMaxPlayerCount(Math.max(0, item.optInt("slots", 0)));
                server.setPing(item.optInt("ping", -1));
                server.setHasPassword(item.optBoolean("password", false));
                // Status and type are not read from storage: every decoded row is online and typed
                // CUSTOM.
                server.setServerStatus(SAMPServerInfo.Status.ONLINE);
                server.setType(SAMPServerInfo.Official.CUSTOM);
                entries.add(new Entry(server, item.optLong("lastJoin", 0)));
            }
        } catch (JSONException ignored) { }
        return entries;
    }

    /**
     * The stored entry gets its own SAMPServerInfo, and only the fields set here carry over.
     */
    private static SAMPServerInfo copy(SAMPServerInfo source) {
        SAMPServerInfo copy = new SAMPServerInfo();
        copy.setAddress(source.getAddress());
        copy.setPort(source.getPort());
        copy.setServerName(source.getServerName());
        copy.setServerMode(source.getServerMode());
        copy.setLanguage(source.getLanguage());
        copy.setCurrentPlayerCount(source.getCurrentPlayerCount());
        copy.setMaxPlayerCount(source.getMaxPlayerCount());
        copy.setPing(source.getPing());
        copy.setHasPassword(source.getHasPassword());
        copy.setServerStatus(source.getServerStatus());
        copy.setType(source.getType());
        return copy;
    }

    /**
     * A server is valid when ServerEndpoint.parse accepts its address with its port as a decimal
     * string.
     */
    private static boolean valid(SAMPServerInfo server) {
        if (server == null) return false;
        try {
            ServerEndpoint.parse(server.getAddress(), Integer.toString(server.getPort()));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Lowercasing with the root locale keeps the key the same whatever the device language.
     */
    private static String key(String address, int port) {
        return address.trim().toLowerCase(Locale.ROOT) + ':' + port;
    }

    /**
     * Trims and cuts to max chars; null becomes "", and unlike the parsers' safeText there is no
     * fallback.
     */
    private static String safe(String value, int max) {
        String safe = value == null ? "" : value.trim();
        return safe.length() > max ? safe.substring(0, max) : safe;
    }

    private static SharedPreferences preferences(Context context) {
        // The application context makes every caller's Context reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Pairs a server with its join time in milliseconds; lastJoin is saved and restored but never
     * used for ordering.
     */
    static final class Entry {
        final SAMPServerInfo server; final long lastJoin;
        Entry(SAMPServerInfo server, long lastJoin) { this.server = server; this.lastJoin = lastJoin; }
    }
}
