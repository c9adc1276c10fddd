/*
 * Switches the HUD layout between "standard" and "pc" by keeping each style's Adjustable.cfg in
 * its own profile file under SAMP/hud_profiles and copying the chosen one over the active file.
 * The selected style is read from gui/hudstyle in SAMP/settings.ini, while the style last copied
 * into the active file is kept in shared preferences. ensureActive compares the two: when they
 * differ it saves the active file into the old style's profile and then activates the new one;
 * when they match it only restores a missing active file. applySelection writes settings.ini, then
 * calls ensureActive and rolls back if that fails.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.ini4j.Wini;

public final class HudStyle {
    /**
     * Any value other than "pc", compared case-insensitively, normalizes to this.
     */
    public static final String STANDARD = "standard";
    public static final String PC = "pc";
    private static final String ACTIVE_FILE = "Adjustable.cfg";
    private static final String PROFILE_DIRECTORY = "SAMP/hud_profiles";
    private static final String STANDARD_PROFILE = "standard.cfg";
    private static final String PC_PROFILE = "pc.cfg";
    private static final String PC_ASSET = "hud_pc_adjustable.cfg";
    private static final String ACTIVE_STYLE_KEY = "HUD_ACTIVE_STYLE";
    /**
     * Remembers whether the standard style had an active file when last saved, since standard may
     * legitimately run without one.
     */
    private static final String STANDARD_HAS_FILE_KEY = "HUD_STANDARD_HAS_FILE";

    private HudStyle() {}

    /**
     * Falls back to standard when storage is missing, settings.ini is absent or unreadable, or the
     * key is missing (null normalizes to standard).
     */
    public static String selected(Context context) {
        File root = context != null ? context.getExternalFilesDir(null) : null;
        if (root == null) {
            return STANDARD;
        }
        File settings = new File(root, "SAMP/settings.ini");
        if (!settings.isFile()) return STANDARD;
        try {
            return normalize(new Wini(settings).get("gui", "hudstyle"));
        } catch (IOException e) {
            return STANDARD;
        }
    }

    public static boolean isPc(Context context) {
        return PC.equals(selected(context));
    }

    /**
     * Re-selecting the current style still runs ensureActive to repair a missing active file. If
     * activation fails, the previous style is written back and re-activated; a rollback error is
     * attached as suppressed and the original error is rethrown.
     */
    public static void applySelection(Context context, String requestedStyle) throws IOException {
        String style = normalize(requestedStyle);
        String previous = selected(context);
        if (style.equals(previous)) {
            ensureActive(context);
            return;
        }

        writeSelected(context, style);
        try {
            ensureActive(context);
        } catch (IOException e) {
            try {
                writeSelected(context, previous);
                ensureActive(context);
            } catch (IOException rollback) {
                e.addSuppressed(rollback);
            }
            throw e;
        }
    }
    public static void ensureActive(Context context) throws IOException {
        if (context == null) throw new IOException("Contexto de HUD no disponible");
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null)
            throw new IOException("No se pudo abrir la carpeta del juego");
        // With no stored value, the active file is assumed to hold the standard layout, and that
        // assumption is persisted.
        SharedPreferenceCore preferences = new SharedPreferenceCore();
        String selectedStyle = selected(context);
        String storedStyle = normalizeStored(
                preferences.getString(context, ACTIVE_STYLE_KEY));
        if (storedStyle == null) {
            preferences.setString(context, ACTIVE_STYLE_KEY, STANDARD);
            storedStyle = STANDARD;
        }
        File active = new File(externalFilesDir, ACTIVE_FILE);
        File profileDir = new File(externalFilesDir, PROFILE_DIRECTORY);
        ensureDirectory(profileDir);
        File standard = new File(profileDir, STANDARD_PROFILE);
        File pc = new File(profileDir, PC_PROFILE);

        // Save must come before activate, or the outgoing style's edits would be overwritten. The
        // preference is updated last, so a failed copy leaves the old value and the next call
        // retries the switch.
        if (!selectedStyle.equals(storedStyle)) {
            // Profiles are physically distinct files. The active file is only a
            // projection copied atomically, never the sole source of either HUD.
            saveActiveProfile(context, storedStyle, active, standard, pc);
            activateProfile(context, selectedStyle, active, standard, pc);
            preferences.setString(context, ACTIVE_STYLE_KEY, selectedStyle);
            return;
        }

        // Restore a missing active file from the stored profile, leaving the
        // standard style without a file when it had none.
        if (PC.equals(selectedStyle) && !active.isFile()) {
            ensurePcProfile(context, pc);
            atomicCopy(pc, active);
        } else if (STANDARD.equals(selectedStyle)
                && preferences.getBoolean(context, STANDARD_HAS_FILE_KEY)
                && !active.isFile() && standard.isFile()) {
            atomicCopy(standard, active);
        }
    }

    /**
     * For pc, an absent active file leaves the pc profile untouched; for standard, the has-file
     * flag is always rewritten, including to false.
     */
    private static void saveActiveProfile(Context context, String style,
                                          File active, File standard, File pc)
            throws IOException {
        SharedPreferenceCore preferences = new SharedPreferenceCore();
        if (PC.equals(style)) {
            if (active.isFile()) atomicCopy(active, pc);
            return;
        }
        boolean hasStandardFile = active.isFile();
        preferences.setBoolean(context, STANDARD_HAS_FILE_KEY, hasStandardFile);
        if (hasStandardFile) atomicCopy(active, standard);
        // A standard session without a standard profile keeps its own absence
        // intact; it must not inherit the file produced by a previous PC HUD.
    }

    private static void activateProfile(Context context, String style, File active,
                                        File standard, File pc) throws IOException {
        SharedPreferenceCore preferences = new SharedPreferenceCore();
        if (PC.equals(style)) {
            ensurePcProfile(context, pc);
            atomicCopy(pc, active);
            return;
        }
        // Without a saved standard file, the active file is deleted so no pc layout stays active
        // under the standard style.
        if (preferences.getBoolean(context, STANDARD_HAS_FILE_KEY) && standard.isFile()) {
            atomicCopy(standard, active);
        } else {
            Files.deleteIfExists(active.toPath());
        }
    }

    /**
     * A non-empty profile is kept as is. Otherwise the asset is streamed to a fresh .tmp file,
     * synced to disk, and moved into place, so a partly written profile never replaces the real
     * one.
     */
    private static void ensurePcProfile(Context context, File profile) throws IOException {
        if (profile.isFile() && profile.length() > 0) return;
        ensureDirectory(profile.getParentFile());
        File temporary = new File(profile.getParentFile(), profile.getName() + ".tmp");
        Files.deleteIfExists(temporary.toPath());
        try (InputStream asset = context.getAssets().open(PC_ASSET);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = asset.read(buffer)) != -1) output.write(buffer, 0, read);
            output.getFD().sync();
        }
        atomicMove(temporary, profile);
    }

    /**
     * A missing source throws instead of clearing the target; REPLACE_EXISTING overwrites any .tmp
     * left by an earlier failed copy.
     */
    private static void atomicCopy(File source, File target) throws IOException {
        if (!source.isFile()) {
            throw new IOException("Falta el perfil de HUD: " + source.getName());
        }
        ensureDirectory(target.getParentFile());
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        Files.copy(source.toPath(), temporary.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        atomicMove(temporary, target);
    }

    /**
     * Falls back to a plain replacing move where the filesystem cannot rename atomically, so the
     * swap is then not atomic.
     */
    private static void atomicMove(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Requires an existing settings.ini; the file is never created here, so a style cannot be
     * chosen until it exists.
     */
    private static void writeSelected(Context context, String style) throws IOException {
        File root = context != null ? context.getExternalFilesDir(null) : null;
        if (root == null) throw new IOException("No se pudo abrir la carpeta del juego");
        File settings = new File(root, "SAMP/settings.ini");
        if (!settings.isFile()) throw new IOException("settings.ini no disponible");
        Wini ini = new Wini(settings);
        ini.put("gui", "hudstyle", normalize(style));
        ini.store();
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null) throw new IOException("Directorio de perfil invalido");
        // mkdirs also returns false when the directory appears concurrently, hence the final
        // isDirectory check.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("No se pudo crear " + directory.getName());
        }
    }

    private static String normalize(String value) {
        return PC.equalsIgnoreCase(value) ? PC : STANDARD;
    }

    /**
     * Returns null for an unset or blank value so ensureActive can tell first use apart from a
     * stored style.
     */
    private static String normalizeStored(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        return normalize(value);
    }
}
