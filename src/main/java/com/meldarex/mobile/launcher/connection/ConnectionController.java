/*
 * Runs the checks and file preparation a game launch needs, then starts the game activity. launch
 * stops at the first failing step: address and port, lifecycle and pending-launch guard, HUD
 * profile, data preflight, settings file, rewriting it with nickname and server, and text assets.
 * Only after all of these pass does it set launchInProgress, start the guard service and the game,
 * and store the server profile and last server. The flag stays set until resetAfterReturn or a
 * start failure clears it.
 */
package com.meldarex.mobile.launcher.connection;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.GameTaskGuardService;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.UpdateActivity;
import com.meldarex.mobile.launcher.data.LastServerStore;
import com.meldarex.mobile.launcher.data.ServerProfileStore;
import com.meldarex.mobile.launcher.util.GameDataPreflight;
import com.meldarex.mobile.launcher.util.GameDiagnostics;
import com.meldarex.mobile.launcher.util.HudStyle;
import com.meldarex.mobile.launcher.util.NicknameStore;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public final class ConnectionController {
    private final MainActivity activity;
    /**
     * Blocks a second launch while one is pending; every early return before the start leaves it
     * unchanged.
     */
    private boolean launchInProgress;

    public ConnectionController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses the nickname saved in NicknameStore.
     */
    public boolean launch(SAMPServerInfo serverInfo, String password) {
        return launch(serverInfo, password, NicknameStore.read(activity));
    }

    public boolean launch(SAMPServerInfo serverInfo, String password, String nickname) {
        // Blank addresses and ports outside 1 to 65535, such as 0 or 70000, are rejected with a
        // message.
        if (serverInfo == null || serverInfo.getAddress() == null || serverInfo.getAddress().trim().isEmpty()
                || serverInfo.getPort() < 1 || serverInfo.getPort() > 65535) {
            Toast.makeText(activity, "La dirección del servidor no es válida.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Rejected without a message, only logged, when a launch is pending or the activity is not
        // resumed, finishing or destroyed, so a repeated tap returns false.
        if (launchInProgress || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || activity.isFinishing() || activity.isDestroyed()) {
            GameDiagnostics.recordLifecycle(activity, "GAME_LAUNCH_REJECTED lifecycle=" + activity.getLifecycle().getCurrentState()
                    + " inProgress=" + launchInProgress);
            return false;
        }

        try {
            HudStyle.ensureActive(activity);
        } catch (IOException exception) {
            GameDiagnostics.recordLifecycle(activity, "GAME_LAUNCH_REJECTED hud_profile=" + exception.getMessage());
            Toast.makeText(activity, "No se pudo preparar el perfil del HUD: " + exception.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!GameDataPreflight.requireReady(activity)) {
            return false;
        }

        // The settings file must already exist, since it is loaded and rewritten in place, not
        // created here.
        File settingsFile = new File(activity.getExternalFilesDir(null), "SAMP/settings.ini");
        if (!settingsFile.isFile()) {
            Toast.makeText(activity, "Los archivos del cliente todavía no están listos. Reabrí SampGo para repararlos.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            Wini ini = new Wini(settingsFile);
            NicknameStore.applyNickname(ini, nickname);
            // The host is trimmed before it is written, and a null password becomes an empty
            // value, so any earlier password is overwritten.
            ini.put("client", "host", serverInfo.getAddress().trim());
            ini.put("client", "port", serverInfo.getPort());
            ini.put("client", "password", password == null ? "" : password);
            ini.store();
        } catch (IOException exception) {
            Log.e("SampGo", "Could not configure selected server", exception);
            Toast.makeText(activity, "No se pudo preparar la conexión con el servidor.", Toast.LENGTH_LONG).show();
            return false;
        }

        File americanDXT = new File(activity.getExternalFilesDir(null), "Text/american.dxt");
        File fontRussian = new File(activity.getExternalFilesDir(null), "Textures/fonts/RussianFont.png");
        // Blocks only when both asset files are missing; either one being present lets the launch
        // go on. The positive button opens the updater in game-data mode and finishes this
        // activity.
        if (!americanDXT.exists() && !fontRussian.exists()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Actualización requerida")
                    .setMessage("El contenido del juego todavía no está completo.\n\nSampGo descargará únicamente los archivos necesarios.")
                    .setCancelable(false)
                    .setPositiveButton("Actualizar ahora", (dialog, which) -> {
                        Intent intent = new Intent(activity, UpdateActivity.class);
                        intent.putExtra("mode", UpdateActivity.UpdateMode.GameDataUpdate.name());
                        activity.startActivity(intent);
                        activity.finish();
                    })
                    .setNegativeButton("Cerrar", null)
                    .show();
            return false;
        }

        // Set before anything is started, so a call that arrives during the start is rejected by
        // the guard above.
        launchInProgress = true;

        try {
            GameTaskGuardService.start(activity);
            GameDiagnostics.beginGameLaunch(activity, serverInfo.getAddress(), serverInfo.getPort());
            Intent gameIntent = new Intent(activity, SAMP.class);
            // These flags reuse an existing game activity in the task instead of stacking a new
            // one on top of it.
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Launch time taken from the monotonic boot clock, which wall-clock changes do not
            // affect.
            gameIntent.putExtra("lsrp_launch_elapsed", SystemClock.elapsedRealtime());
            activity.startActivity(gameIntent);

            // The profile and the last server are saved only once startActivity has returned
            // without throwing.
            ServerProfileStore.save(activity, serverInfo, nickname);
            LastServerStore.save(activity, serverInfo);
            return true;
        } catch (RuntimeException exception) {
            // Clears the flag and stops the guard service, so a later attempt is not blocked.
            launchInProgress = false;
            GameTaskGuardService.stop(activity);
            GameDiagnostics.recordLifecycle(activity, "GAME_LAUNCH_FAILED type=" + exception.getClass().getSimpleName());
            Log.e("SampGo", "Could not start the native game activity", exception);
            Toast.makeText(activity, "No se pudo abrir el juego. Volvé a intentarlo.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Must be called when the user comes back from the game; until then every launch is rejected
     * as in progress.
     */
    public void resetAfterReturn() {
        launchInProgress = false;
    }
}
