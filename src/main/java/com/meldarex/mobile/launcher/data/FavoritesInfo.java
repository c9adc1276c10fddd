/*
 * Keeps favourite servers in a static in-memory list backed by a JSON array string in private
 * shared preferences. Every public method is synchronized on the class and first loads the list,
 * AddServer through IsServerExists, so preferences are read once per application context.
 * AddServer and RemoveServer change memory only; Save writes the whole list back.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The favourite servers in the order they were added. The list loads from preferences on first
 * use; Save writes it back. The int and boolean arguments are accepted for the callers' signature.
 */
public final class FavoritesInfo {
    private static final String PREFERENCES = "sampgo_favorites";
    private static final String KEY_SERVERS = "servers";

    /**
     * Entries match on ip ignoring case and on exact port; AddServer keeps at most one entry per
     * match.
     */
    private static final ArrayList<FavoriteServerData> servers = new ArrayList<>();
    /** The application the list was loaded for; a new one (a new process) loads it again. */
    private static Context loadedFor;

    private FavoritesInfo() {
    }

    public static synchronized void AddServer(Context context, int group, int flags, String ip, int port) {
        // The duplicate check trims and ignores case, so adding " Host " on a port after "host" on
        // that port adds nothing; the stored ip is trimmed too.
        if (ip == null || IsServerExists(context, group, flags, ip, port, false)) return;
        servers.add(new FavoriteServerData(ip.trim(), port));
    }

    public static synchronized void RemoveServer(Context context, String ip, int port) {
        load(context);
        String wanted = ip == null ? "" : ip.trim();
        // Walks backwards so removing an index does not skip the next entry; every matching entry
        // is removed.
        for (int i = servers.size() - 1; i >= 0; i--) {
            if (servers.get(i).ip.equalsIgnoreCase(wanted) && servers.get(i).port == port) {
                servers.remove(i);
            }
        }
    }

    public static synchronized boolean IsServerExists(Context context, int group, int flags, String ip, int port,
                                                      boolean strict) {
        load(context);
        String wanted = ip == null ? "" : ip.trim();
        for (FavoriteServerData server : servers) {
            if (server.ip.equalsIgnoreCase(wanted) && server.port == port) return true;
        }
        return false;
    }

    public static synchronized void Save(Context context) {
        load(context);
        JSONArray array = new JSONArray();
        try {
            for (FavoriteServerData server : servers) {
                array.put(new JSONObject().put("ip", server.ip).put("port", server.port));
            }
        } catch (JSONException ignored) {
            return;
        }
        // commit writes synchronously before returning; the whole list replaces the stored string.
        preferences(context).edit().putString(KEY_SERVERS, array.toString()).commit();
    }

    public static synchronized ArrayList<FavoriteServerData> getServerList(Context context) {
        load(context);
        // A copy, so callers cannot change the shared list outside the lock.
        return new ArrayList<>(servers);
    }

    private static void load(Context context) {
        Context application = context.getApplicationContext();
        // Later changes made directly to the preferences are not seen while the same application
        // context is in use.
        if (loadedFor == application) return;
        loadedFor = application;
        servers.clear();
        try {
            JSONArray array = new JSONArray(preferences(context).getString(KEY_SERVERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Items without an ip are skipped; a missing port becomes 0.
                if (item != null && !item.optString("ip", "").isEmpty()) {
                    servers.add(new FavoriteServerData(item.optString("ip"), item.optInt("port")));
                }
            }
        } catch (JSONException ignored) {
            // A corrupt list starts empty.
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
