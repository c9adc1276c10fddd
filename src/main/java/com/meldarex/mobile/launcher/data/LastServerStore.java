/*
 * Keeps the last joined server in two places: save forwards it to RecentServerStore and also
 * writes flat legacy keys into the "sampgo_launcher" preferences. load asks RecentServerStore
 * first and reads the legacy keys only when that store has no entry, so they matter only when the
 * recent list is empty or unreadable.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;

/** Stores the last joined server; history goes to RecentServerStore, legacy keys serve as fallback. */
public final class LastServerStore {

    private static final String PREFERENCES = "sampgo_launcher";
    private static final String KEY_ADDRESS = "last_server_address";
    private static final String KEY_PORT = "last_server_port";

    private LastServerStore() { }

    /**
     * A null server or a blank address is ignored entirely, so neither store changes.
     */
    public static void save(Context context, SAMPServerInfo server) {
        if (server == null || server.getAddress() == null || server.getAddress().trim().isEmpty()) {
            return;
        }
        RecentServerStore.save(context, server);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load in the same process sees the new values.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADDRESS, server.getAddress().trim())
                .putInt(KEY_PORT, server.getPort())
                .putString("last_server_name", server.getServerName())
                .putString("last_server_mode", server.getServerMode())
                .putString("last_server_language", server.getLanguage())
                .putInt("last_server_players", server.getCurrentPlayerCount())
                .putInt("last_server_slots", server.getMaxPlayerCount())
                .putInt("last_server_ping", server.getPing())
                .putBoolean("last_server_password", server.getHasPassword())
                .apply();
    }

    public static SAMPServerInfo load(Context context) {
        SAMPServerInfo recent = RecentServerStore.loadMostRecent(context);
        if (recent != null) return recent;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String address = preferences.getString(KEY_ADDRESS, "");
        int port = preferences.getInt(KEY_PORT, 0);
        // A missing port reads as 0 and fails the 1..65535 check, so an incomplete legacy record
        // yields null.
        if (address == null || address.trim().isEmpty() || port < 1 || port > 65535) {
            return null;
        }

        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress(address);
        server.setPort(port);
        String name = preferences.getString("last_server_name", "Servidor SA-MP");
        // A stored blank name falls back to the same default as a missing one.
        server.setServerName(name == null || name.trim().isEmpty() ? "Servidor SA-MP" : name);
        server.setServerMode(preferences.getString("last_server_mode", "SA-MP"));
        server.setLanguage(preferences.getString("last_server_language", ""));
        server.setCurrentPlayerCount(preferences.getInt("last_server_players", 0));
        server.setMaxPlayerCount(preferences.getInt("last_server_slots", 0));
        server.setPing(preferences.getInt("last_server_ping", -1));
        server.setHasPassword(preferences.getBoolean("last_server_password", false));
        // Legacy rows are marked online; their type is not set here.
        server.setServerStatus(SAMPServerInfo.Status.ONLINE);
        return server;
    }
}
