/*
 * Runs a one-time migration. migrate writes CANONICAL_VERSION into client/version of the given
 * settings.ini. In a single commit it then removes the legacy VERSION preference, stores
 * RUNTIME_VERSION and sets a done flag in the configlauncher preferences. plan returns the same
 * outcome as data, built from its arguments alone.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/** Canonicalizes the local runtime version. */
public final class RuntimeVersionMigration {
    public static final String CANONICAL_VERSION = "0.3.7";

    static final String CANONICAL_KEY = "RUNTIME_VERSION";
    // Legacy preference key removed by the migration.
    static final String LEGACY_INDEX_KEY = "VERSION";
    static final String MIGRATION_KEY = "SAMPGO_RUNTIME_VERSION_CANONICAL_V1";

    private RuntimeVersionMigration() {
    }

    public static boolean migrate(@NonNull Context context,
                                  @Nullable File settingsFile) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("configlauncher", Context.MODE_PRIVATE);
        // Once the flag is set, every later call returns true without opening the file.
        if (preferences.getBoolean(MIGRATION_KEY, false)) {
            return true;
        }
        if (settingsFile == null || !settingsFile.isFile()) {
            // Returns false without setting the flag, so a later call with an existing file can
            // still migrate.
            return false;
        }
        try {
            Wini settings = new Wini(settingsFile);
            canonicalize(settings);
            // The INI is stored before the preference commit, so a failed store leaves the flag
            // unset and the next call repeats the work. Repeating it writes the same value again.
            settings.store();

            return preferences.edit()
                    .remove(LEGACY_INDEX_KEY)
                    .putString(CANONICAL_KEY, CANONICAL_VERSION)
                    .putBoolean(MIGRATION_KEY, true)
                    .commit();
        } catch (IOException | RuntimeException ignored) {
            // Both I/O and runtime errors report false and leave the flag unset.
            return false;
        }
    }

    static void canonicalize(@NonNull Wini settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings == null");
        }
        settings.put("client", "version", CANONICAL_VERSION);
    }

    static MigrationPlan plan(@Nullable Integer legacyIndexVersion,
                              @Nullable String iniVersion,
                              boolean alreadyMigrated) {
        // Example: plan(5, "0.3.5", false) gives shouldWrite true, removesLegacyIndex true and
        // previousIniVersion "0.3.5". A null INI version becomes "".
        boolean write = !alreadyMigrated;
        return new MigrationPlan(
                write,
                CANONICAL_VERSION,
                legacyIndexVersion != null,
                iniVersion == null ? "" : iniVersion
        );
    }

    static final class MigrationPlan {
        final boolean shouldWrite;
        final String canonicalVersion;
        final boolean removesLegacyIndex;
        final String previousIniVersion;

        MigrationPlan(boolean shouldWrite, String canonicalVersion,
                      boolean removesLegacyIndex, String previousIniVersion) {
            this.shouldWrite = shouldWrite;
            this.canonicalVersion = canonicalVersion;
            this.removesLegacyIndex = removesLegacyIndex;
            this.previousIniVersion = previousIniVersion;
        }
    }
}
