/*
 * Remembers a nickname per server endpoint in private SharedPreferences, stored as one JSON object
 * string that maps lower-cased address:port keys to small profile objects. Every read and write
 * parses the whole object again. save rewrites it with commit, first evicting the least recently
 * updated profile when a new server would pass the cap.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldarex.mobile.launcher.util.NicknameValidator;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerProfileStore {

    private static final String PREFERENCES = "sampgo_server_profiles_v1";
    private static final String KEY_PROFILES = "profiles";
    private static final int MAX_PROFILES = 128;

    private ServerProfileStore() {}

    /**
     * Returns the stored nickname only if its trimmed form passes NicknameValidator. A null
     * server, a missing profile, an invalid nickname or stored JSON that fails to parse all yield
     * fallback.
     */
    public static String nickname(Context context, SAMPServerInfo server,
                                  String fallback) {
        if (server == null) return fallback;
        try {
            JSONObject profile = root(context).optJSONObject(key(server));
            String nickname = profile == null
                ? ""
                : profile.optString("nickname", "").trim();
            return NicknameValidator.isValid(nickname) ? nickname : fallback;
        } catch (JSONException ignored) {
            return fallback;
        }
    }

    public static boolean save(Context context, SAMPServerInfo server,
                               String nickname) {
        // The untrimmed nickname is validated, but its trimmed form is what gets stored.
        if (server == null || !NicknameValidator.isValid(nickname)) {
            return false;
        }
        try {
            JSONObject root = root(context);
            // Trimming before the put of a new server keeps the count at most 128. For example, 128
            // profiles drop to 127 and then return to 128. Updating a stored server trims nothing.
            if (!root.has(key(server))) trimOldest(root);
            JSONObject profile = new JSONObject();
            profile.put("endpoint", key(server));
            profile.put("nickname", nickname.trim());
            profile.put("updatedAt", System.currentTimeMillis());
            profile.put("rememberNickname", true);
            root.put(key(server), profile);
            // commit writes synchronously and returns false when the write fails, and that result
            // is passed back to the caller.
            return preferences(context).edit()
                .putString(KEY_PROFILES, root.toString())
                .commit();
        } catch (JSONException ignored) {
            return false;
        }
    }

    private static JSONObject root(Context context) throws JSONException {
        String serialized = preferences(context)
            .getString(KEY_PROFILES, "{}");
        // With no stored value, the empty object is used, so a first save starts from an empty
        // map.
        return new JSONObject(
            serialized == null ? "{}" : serialized);
    }

    /**
     * Removes the entry with the smallest updatedAt until fewer than MAX_PROFILES remain. Entries
     * that are not objects or lack updatedAt count as 0 and go first. On a tie, the first key from
     * the iterator is removed.
     */
    private static void trimOldest(JSONObject root) {
        while (root.length() >= MAX_PROFILES) {
            Iterator<String> keys = root.keys();
            String oldestKey = null;
            long oldestAt = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject profile = root.optJSONObject(key);
                long updatedAt =
                    profile == null ? 0 : profile.optLong("updatedAt", 0);
                if (updatedAt < oldestAt) {
                    oldestAt = updatedAt;
                    oldestKey = key;
                }
            }
            // No entry had a time below Long.MAX_VALUE, so nothing can be removed, and returning
            // here ends the loop.
            if (oldestKey == null) return;
            root.remove(oldestKey);
        }
    }

    private static String key(SAMPServerInfo server) {
        // The address is trimmed and lower-cased, unlike the repository's merge key, which is not
        // trimmed, so padded and unpadded forms share one profile.
        return server.getAddress().trim().toLowerCase(Locale.ROOT)
               + ":" + server.getPort();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
            PREFERENCES, Context.MODE_PRIVATE);
    }
}
