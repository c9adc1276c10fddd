/*
 * Checks before launch that the texture database files exist with non-zero size under the app's
 * external files directory, plus extra button files when MobileButtonStyle reports the transparent
 * style. inspect walks the required list and returns an immutable Result with the missing relative
 * paths and the process ABI. requireReady calls inspect and, when something is missing, logs a
 * diagnostic line and shows a dialog that can send the user to UpdateActivity in game-data mode.
 * requiredManifestPaths and findMissingManifestPaths apply the same required list to a manifest's
 * path set instead of the disk.
 */
package com.meldarex.mobile.launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.launcher.UpdateActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class GameDataPreflight {
    /**
     * Snapshot of one inspection; isReady is true exactly when the missing list is empty.
     */
    public static final class Result {
        private final List<String> missingFiles;
        private final String abi;
        Result(List<String> missingFiles, String abi) {
            // Copies before wrapping, so later changes to the caller's list never alter this
            // result and getMissingFiles cannot be modified.
            this.missingFiles = Collections.unmodifiableList(new ArrayList<>(missingFiles));
            this.abi = abi;
        }
        public boolean isReady() { return missingFiles.isEmpty(); }
        public String userMessage() {
            return "El cliente necesita completar una actualización antes de iniciar.\n\n"
                    + "Archivos pendientes: " + missingFiles.size() + "\n\n"
                    + "Se descargarán únicamente los archivos necesarios, no todo el juego. "
                    + "En la siguiente pantalla vas a ver el tamaño y el progreso.";
        }
        public String getAbi() { return abi; }
        public List<String> getMissingFiles() { return missingFiles; }
    }

    /**
     * Paths relative to the external files directory, forward slashes, eight texture sets of four
     * files each (32 entries). inspect, requiredManifestPaths and findMissingManifestPaths all
     * read this one array, so editing it changes the disk check and the manifest check together.
     */
    private static final String[] REQUIRED_FILES = {
            "texdb/samp/samp.dxt.tmb", "texdb/samp/samp.dxt.dat", "texdb/samp/samp.dxt.toc", "texdb/samp/samp.txt",
            "texdb/mobile/mobile.dxt.tmb", "texdb/mobile/mobile.dxt.dat", "texdb/mobile/mobile.dxt.toc", "texdb/mobile/mobile.txt",
            "texdb/txd/txd.dxt.tmb", "texdb/txd/txd.dxt.dat", "texdb/txd/txd.dxt.toc", "texdb/txd/txd.txt",
            "texdb/gta3/gta3.dxt.tmb", "texdb/gta3/gta3.dxt.dat", "texdb/gta3/gta3.dxt.toc", "texdb/gta3/gta3.txt",
            "texdb/gta_int/gta_int.dxt.tmb", "texdb/gta_int/gta_int.dxt.dat", "texdb/gta_int/gta_int.dxt.toc", "texdb/gta_int/gta_int.txt",
            "texdb/player/player.pvr.tmb", "texdb/player/player.pvr.dat", "texdb/player/player.pvr.toc", "texdb/player/player.txt",
            "texdb/playerhi/playerhi.pvr.tmb", "texdb/playerhi/playerhi.pvr.dat", "texdb/playerhi/playerhi.pvr.toc", "texdb/playerhi/playerhi.txt",
            "texdb/menu/menu.pvr.tmb", "texdb/menu/menu.pvr.dat", "texdb/menu/menu.pvr.toc", "texdb/menu/menu.txt"
    };

    private GameDataPreflight() {}

    /**
     * Returns true only when nothing is missing; false means the caller must not launch, whether
     * or not the dialog could be shown.
     */
    public static boolean requireReady(Activity activity) {
        Result result = inspect(activity);
        if (result.isReady()) return true;
        final String firstMissing = result.getMissingFiles().isEmpty()
                ? "unknown" : result.getMissingFiles().get(0);
        // Logging happens before the activity state check, so a blocked launch is recorded even
        // when no dialog can be displayed.
        GameDiagnostics.recordLifecycle(activity,
                "GAME_LAUNCH_BLOCKED_DATA missing=" + result.getMissingFiles().size()
                        + " first=" + firstMissing
                        + " abi=" + result.getAbi()
                        + " buttons=" + MobileButtonStyle.selected(activity));
        // A dialog needs a live window; a finishing or destroyed activity is left alone and the
        // launch is still refused.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // Not cancelable, so back and outside taps do nothing; "Cancelar" only closes the dialog
        // and leaves the user on the current screen.
        new AlertDialog.Builder(activity)
                .setTitle("Actualización requerida")
                .setMessage(result.userMessage())
                .setCancelable(false)
                .setPositiveButton("Actualizar ahora", (dialog, which) -> {
                    Intent updateIntent = new Intent(activity, UpdateActivity.class);
                    // The update screen receives the enum constant's name as a string under the
                    // key "mode".
                    updateIntent.putExtra(
                            "mode",
                            UpdateActivity.UpdateMode.GameDataUpdate.name());
                    activity.startActivity(updateIntent);
                    // Finishing after starting the update screen keeps the blocked screen out of
                    // the back stack.
                    activity.finish();
                })
                .setNegativeButton("Cancelar", null)
                .show();
        return false;
    }

    public static Result inspect(Context context) {
        // A null context or unavailable external storage yields a single descriptive entry instead
        // of file paths, so the result is not ready with a count of 1.
        File root = context != null ? context.getExternalFilesDir(null) : null;
        ArrayList<String> missing = new ArrayList<>();
        if (root == null) {
            missing.add("directorio de datos de Android");
        } else {
            for (String relative : REQUIRED_FILES) {
                File file = new File(root, relative);
                // A zero-length file, or a directory with the required name, counts as missing
                // just like an absent path.
                if (!file.isFile() || file.length() <= 0) missing.add(relative);
            }
            // Button files are only required when the transparent button style is active.
            if (context != null && MobileButtonStyle.isTransparent(context)) {
                missing.addAll(MobileButtonStyle.findMissingInstalledFiles(context));
            }
        }
        return new Result(missing, selectedAbi());
    }

    public static List<String> requiredManifestPaths() {
        // Arrays.asList writes through to its array, so the clone keeps callers from reaching the
        // static list.
        return Collections.unmodifiableList(Arrays.asList(REQUIRED_FILES.clone()));
    }

    /**
     * Matching ignores case and backslashes, e.g. "TEXDB\Menu\menu.txt" normalizes to
     * "texdb/menu/menu.txt" and satisfies that entry. A null set or null elements count as absent,
     * and the returned mutable list keeps the casing from REQUIRED_FILES.
     */
    public static List<String> findMissingManifestPaths(Set<String> availablePaths) {
        HashSet<String> normalized = new HashSet<>();
        if (availablePaths != null) {
            for (String path : availablePaths) {
                if (path != null) {
                    normalized.add(path.replace('\\', '/').toLowerCase(Locale.US));
                }
            }
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String required : REQUIRED_FILES) {
            if (!normalized.contains(required.toLowerCase(Locale.US))) {
                missing.add(required);
            }
        }
        return missing;
    }

    /**
     * Prefers the first ABI matching the process bitness, then the first ABI the device supports,
     * then "desconocida".
     */
    public static String selectedAbi() {
        String[] processAbis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return processAbis != null && processAbis.length > 0 ? processAbis[0]
                : (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "desconocida");
    }
}
