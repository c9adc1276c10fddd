/*
 * Keeps the player's nickname in three layers: a volatile in-memory field, a private
 * SharedPreferences file, and the client/name entry of SAMP/settings.ini. read checks the layers
 * in that order and copies what it finds into the faster ones. remember updates only memory and
 * preferences, while publish and persist also write settings.ini and read it back to confirm.
 * Stored and returned values pass through normalize, which trims the name and turns anything
 * NicknameValidator rejects into "".
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public final class NicknameStore {
    private static final String PREFERENCES = "com.sampgo.mobile.player_identity";
    private static final String KEY_NICKNAME = "nickname";
    // Serializes access to settings.ini; reads use the volatile cache without locking.
    private static final Object SETTINGS_LOCK = new Object();
    /**
     * Empty means nothing is cached yet. Only normalized names are ever assigned to it.
     */
    private static volatile String currentNickname = "";

    private NicknameStore() {
    }

    @NonNull
    public static String read(@NonNull Context context) {
        String current = normalize(currentNickname);
        if (!current.isEmpty()) {
            return current;
        }
        SharedPreferences preferences = preferences(context);
        String stored = normalize(preferences.getString(KEY_NICKNAME, ""));
        if (!stored.isEmpty()) {
            currentNickname = stored;
            return stored;
        }
        // Reached only when neither memory nor preferences holds a valid name. A missing or
        // unreadable settings.ini gives "".
        synchronized (SETTINGS_LOCK) {
            try {
                File file = settingsFile(context);
                if (!file.isFile()) {
                    return "";
                }
                Wini settings = new Wini(file);
                String persisted = normalize(settings.get("client", "name", String.class));
                if (!persisted.isEmpty()) {
                    currentNickname = persisted;
                    // Copying the name into preferences means a read in a later process stops at
                    // the preference layer. commit writes synchronously.
                    preferences.edit().putString(KEY_NICKNAME, persisted).commit();
                }
                return persisted;
            } catch (IOException ignored) {
                return "";
            }
        }
    }

    public static boolean remember(@NonNull Context context, @Nullable String nickname) {
        String normalized = normalize(nickname);
        if (normalized.isEmpty()) {
            return false;
        }
        currentNickname = normalized;
        return preferences(context).edit().putString(KEY_NICKNAME, normalized).commit();
    }

    public static boolean publish(@NonNull Context context, @Nullable String nickname) throws IOException {
        String normalized = normalize(nickname);
        if (normalized.isEmpty()) {
            return false;
        }
        synchronized (SETTINGS_LOCK) {
            currentNickname = normalized;
            // Memory and preferences are updated before the file check, so a missing settings.ini
            // throws but leaves the name remembered. The return value reflects only the preference
            // commit.
            boolean cached = preferences(context).edit().putString(KEY_NICKNAME, normalized).commit();
            File settingsFile = settingsFile(context);
            if (!settingsFile.isFile()) {
                throw new IOException("settings.ini no disponible");
            }
            writeVerifiedSettings(settingsFile, normalized);
            return cached;
        }
    }

    @NonNull
    public static String applyToSettings(@NonNull Context context,
                                         @NonNull Wini settings) throws IOException {
        // Changes only the in-memory Wini, and the caller must store it. If no valid nickname is
        // known, read returns "" and applyNickname throws.
        return applyNickname(settings, read(context));
    }

    @NonNull
    public static String applyNickname(@NonNull Wini settings,
                                       @Nullable String nickname) throws IOException {
        String normalized = normalize(nickname);
        if (normalized.isEmpty()) {
            throw new IOException("El nickname no es válido.");
        }
        settings.put("client", "name", normalized);
        return normalized;
    }

    /** Same as {@link #publish(Context, String)}. */
    public static boolean persist(@NonNull Context context, @Nullable String nickname) throws IOException {
        return publish(context, nickname);
    }

    static void writeVerifiedSettings(@NonNull File file, @NonNull String nickname) throws IOException {
        String normalized = normalize(nickname);
        if (normalized.isEmpty()) {
            throw new IOException("El nickname no es válido");
        }
        Wini settings = new Wini(file);
        settings.put("client", "name", normalized);
        settings.store();
        // A fresh Wini re-reads the file from disk. If the value read back differs, or fails
        // normalize, this throws even though store succeeded.
        String persisted = normalize(new Wini(file).get("client", "name", String.class));
        if (!normalized.equals(persisted)) {
            throw new IOException("No se pudo verificar el nickname guardado");
        }
    }

    @NonNull
    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @NonNull
    private static File settingsFile(@NonNull Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IOException("Almacenamiento externo no disponible");
        }
        return new File(root, "SAMP/settings.ini");
    }

    @NonNull
    static String normalize(@Nullable String nickname) {
        if (nickname == null) {
            return "";
        }
        String trimmed = nickname.trim();
        // Trimming comes before validation: " Ana_Lopez " becomes "Ana_Lopez", while "Ana Lopez"
        // becomes "".
        return NicknameValidator.isValid(trimmed) ? trimmed : "";
    }
}
