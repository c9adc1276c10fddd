/*
 * Tracks which on-screen button style the game uses, and keeps it in two places: a shared
 * preference and the gui/buttonstyle entry of SAMP/settings.ini under the app's external files
 * directory. Switching to transparent takes two steps. requestTransparent records a pending
 * request, shouldDownloadTransparent then reports that the transparent pack is wanted, and
 * commitPending switches only once all four pack files exist on disk and are non-empty. Both
 * commitPending and selectNormal write settings.ini before the preference and then clear the
 * pending key. Any value other than transparent, compared case-insensitively, is treated as
 * normal.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.ini4j.Wini;

public final class MobileButtonStyle {
    public static final String NORMAL = "normal";
    public static final String TRANSPARENT = "transparent";
    public static final String PREFERENCE_KEY = "BUTTON_STYLE";
    public static final String PENDING_PREFERENCE_KEY = "BUTTON_STYLE_PENDING";

    private static final String[] TRANSPARENT_FILES = {
            "buttonpacks/transparent/mobile.dxt.tmb",
            "buttonpacks/transparent/mobile.dxt.dat",
            "buttonpacks/transparent/mobile.dxt.toc",
            "buttonpacks/transparent/mobile.txt"
    };

    private MobileButtonStyle() {
    }

    @NonNull
    public static String selected(@NonNull Context context) {
        String style = new SharedPreferenceCore().getString(
                context.getApplicationContext(),
                PREFERENCE_KEY
        );
        // Any stored value other than transparent, including a missing one, reads as normal, so
        // callers only ever see one of the two constants.
        return TRANSPARENT.equalsIgnoreCase(style) ? TRANSPARENT : NORMAL;
    }

    public static boolean isTransparent(@NonNull Context context) {
        return TRANSPARENT.equals(selected(context));
    }

    public static void select(@NonNull Context context, @NonNull String style) {
        // Folds input the same way selected does: "Transparent" stores "transparent", and any
        // other text stores "normal".
        String safeStyle = TRANSPARENT.equalsIgnoreCase(style) ? TRANSPARENT : NORMAL;
        new SharedPreferenceCore().setString(
                context.getApplicationContext(),
                PREFERENCE_KEY,
                safeStyle
        );
    }

    public static void requestTransparent(@NonNull Context context) {
        new SharedPreferenceCore().setString(
                context.getApplicationContext(),
                PENDING_PREFERENCE_KEY,
                TRANSPARENT
        );
    }

    public static boolean shouldDownloadTransparent(@NonNull Context context) {
        String pending = new SharedPreferenceCore().getString(
                context.getApplicationContext(),
                PENDING_PREFERENCE_KEY
        );
        // Stays true while a transparent request is pending, even though the active style is still
        // normal, so the pack can be fetched before commitPending runs.
        return isTransparent(context) || TRANSPARENT.equalsIgnoreCase(pending);
    }

    public static void clearPending(@NonNull Context context) {
        new SharedPreferenceCore().setString(
                context.getApplicationContext(),
                PENDING_PREFERENCE_KEY,
                ""
        );
    }

    public static void commitPending(@NonNull Context context) throws IOException {
        String pending = new SharedPreferenceCore().getString(
                context.getApplicationContext(),
                PENDING_PREFERENCE_KEY
        );
        // Without a pending transparent request, including after clearPending has stored an empty
        // string, this returns without touching any file.
        if (!TRANSPARENT.equalsIgnoreCase(pending)) {
            return;
        }

        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IOException("No se pudo abrir la carpeta del juego");
        }
        // Only the first missing path goes into the message. The pending key stays set on this
        // failure, so a later call can try again once the files are present.
        List<String> missing = findMissingInstalledFiles(context);
        if (!missing.isEmpty()) {
            throw new IOException("El paquete transparente quedo incompleto: " + missing.get(0));
        }
        // The INI write comes before the preference update, so if it throws, the stored style and
        // the pending request stay as they were.
        writeSettings(root, TRANSPARENT);
        select(context, TRANSPARENT);
        clearPending(context);
    }

    /** Writes normal to settings.ini first, so a failed write leaves the preference as it was. */
    public static void selectNormal(@NonNull Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IOException("No se pudo abrir la carpeta del juego");
        }
        writeSettings(root, NORMAL);
        select(context, NORMAL);
        clearPending(context);
    }

    private static void writeSettings(@NonNull File root, @NonNull String style) throws IOException {
        Wini settings = new Wini(new File(root, "SAMP/settings.ini"));
        settings.put("gui", "buttonstyle", style);
        settings.store();
    }

    @NonNull
    public static List<String> transparentManifestPaths() {
        // Clones the array so the returned list is not backed by the manifest, and the wrapper
        // also blocks changes.
        return Collections.unmodifiableList(Arrays.asList(TRANSPARENT_FILES.clone()));
    }

    @NonNull
    public static List<String> findMissingTransparentPaths(@Nullable Set<String> downloadedPaths) {
        // Turns backslashes into slashes and lowercases each entry, so
        // "BUTTONPACKS\transparent\mobile.txt" counts as present. Null entries are skipped, and a
        // null set reports all four paths as missing.
        Set<String> normalizedDownloads = new HashSet<>();
        if (downloadedPaths != null) {
            for (String path : downloadedPaths) {
                if (path != null) {
                    normalizedDownloads.add(path.replace('\\', '/').toLowerCase(Locale.US));
                }
            }
        }
        List<String> missing = new ArrayList<>();
        for (String path : TRANSPARENT_FILES) {
            if (!normalizedDownloads.contains(path.toLowerCase(Locale.US))) {
                // Paths are reported in the manifest's own spelling, not the caller's.
                missing.add(path);
            }
        }
        return missing;
    }

    @NonNull
    public static List<String> findMissingInstalledFiles(@Nullable Context context) {
        List<String> missing = new ArrayList<>();
        // A null context or unavailable storage yields a single placeholder entry instead of file
        // paths, so the list is non-empty and commitPending refuses to switch.
        File root = context == null ? null : context.getExternalFilesDir(null);
        if (root == null) {
            missing.add("directorio de datos de Android");
            return missing;
        }
        for (String path : TRANSPARENT_FILES) {
            File file = new File(root, path);
            // A file that exists but has zero length counts as missing.
            if (!file.isFile() || file.length() <= 0L) {
                missing.add(path);
            }
        }
        return missing;
    }
}
