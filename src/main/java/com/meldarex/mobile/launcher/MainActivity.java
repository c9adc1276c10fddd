/*
 * Hosts the launcher. On creation it installs the crash handler, makes sure the client settings
 * file exists and migrates it, then builds four tab views whose clicks swap one fragment into a
 * single container. Fragments call back into it for the shared server list, for launching a game
 * through ConnectionController and for the Home nickname. A successful launch sets a flag. The
 * next onResume, or a pending session reported by GameDiagnostics, resets the controller and stops
 * the foreground guard service. A pending session is then closed with retries, and a crash report
 * may be offered.
 */
package com.meldarex.mobile.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.connection.ConnectionController;
import com.meldarex.mobile.launcher.fragments.AccountFragment;
import com.meldarex.mobile.launcher.fragments.HomeFragment;
import com.meldarex.mobile.launcher.fragments.ServersFragment;
import com.meldarex.mobile.launcher.fragments.SettingsFragment;
import com.meldarex.mobile.launcher.util.GameDiagnostics;
import com.meldarex.mobile.launcher.util.NicknameStore;
import com.meldarex.mobile.launcher.util.NicknameValidator;
import com.meldarex.mobile.launcher.util.RuntimeVersionMigration;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** The launcher: four tabs (Inicio, Servidores, Ajustes, Cuenta) over one fragment container. */
public class MainActivity extends AppCompatActivity {
    /**
     * The label, icon and selected-icon arrays are indexed together by tab position, so they must
     * keep the same length and order; tabs is sized from TAB_LABELS.
     */
    private static final String[] TAB_LABELS = {"Inicio", "Servidores", "Ajustes", "Cuenta"};
    private static final int[] TAB_ICONS = {R.drawable.ic_mainmenu, R.drawable.ic_server,
            R.drawable.ic_settingsmenu, R.drawable.ic_accountmenu};
    private static final int[] TAB_ICONS_SELECTED = {R.drawable.ic_mainmenu_on, R.drawable.ic_serveron,
            R.drawable.ic_settingsmenu_on, R.drawable.ic_accountmenu_on};
    /** How often a missing exit record is asked for again, and how long apart. */
    private static final int EXIT_INFO_ATTEMPTS = 3;
    /**
     * Attempt 1 runs at once, attempt 2 after 1 s and attempt 3 after 2 s, so the session is
     * closed without an exit record after about 2 seconds of waiting.
     */
    private static final long EXIT_INFO_RETRY_MS = 1_000L;

    private final ArrayList<SAMPServerInfo> serverList = new ArrayList<>();
    /**
     * Bound to the main looper so retries run on the UI thread and can show a dialog; onDestroy
     * drops any queued retry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View[] tabs = new View[TAB_LABELS.length];
    private ConnectionController connectionController;
    /**
     * -1 means nothing is selected yet, so the first selectMainTab call always commits a fragment,
     * even for tab 0.
     */
    private int selectedTab = -1;
    /**
     * Lives only in this instance and is lost when the activity is recreated; the pending-session
     * check in onResume covers that case.
     */
    private boolean gameLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDiagnostics.installExceptionHandler(this);
        // Runs before the migration because migrate receives this file, which is null when there
        // is no external files folder.
        File settings = ensureClientSettings();
        RuntimeVersionMigration.migrate(this, settings);
        setContentView(R.layout.activity_main);
        connectionController = new ConnectionController(this);

        ViewGroup bar = findViewById(R.id.main_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int index = 0; index < tabs.length; index++) {
            View tab = inflater.inflate(R.layout.tablayout_item, bar, false);
            ((TextView) tab.findViewById(R.id.tab_label)).setText(TAB_LABELS[index]);
            // A per-iteration copy, because the click lambda can only capture an effectively final
            // value.
            final int position = index;
            tab.setOnClickListener(view -> selectMainTab(position));
            bar.addView(tab);
            tabs[index] = tab;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        // A first start, or a restored state with an empty container, shows tab 0; otherwise the
        // saved tab is used. Because selectedTab is back at -1 after recreation, the restored
        // fragment is replaced by a fresh instance.
        selectMainTab(savedInstanceState == null || shown == null ? 0 : savedInstanceState.getInt("tab", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reopen the same tab after recreation.
        outState.putInt("tab", selectedTab);
    }

    /**
     * Writes SAMP/settings.ini from the bundled default when it is missing. Returns the file, or
     * null when Android gives no external files folder.
     */
    private File ensureClientSettings() {
        File root = getExternalFilesDir(null);
        if (root == null) return null;
        File settings = new File(root, "SAMP/settings.ini");
        // An existing file is never overwritten, so edits made to it are kept across launches.
        if (settings.isFile()) return settings;
        File parent = settings.getParentFile();
        // If the folder cannot be created, the path is returned without writing anything.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return settings;
        // Copies the bundled asset in 8 KB chunks. On an IOException the error is only logged and
        // the same path is still returned.
        try (InputStream input = getAssets().open("SAMP/settings.ini");
             OutputStream output = new FileOutputStream(settings)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (IOException exception) {
            Log.e("SampGo", "Could not write the default settings.ini", exception);
        }
        return settings;
    }

    public void selectMainTab(int index) {
        if (index < 0 || index >= tabs.length) return;
        // Styling runs before the early return, so clicking the current tab still refreshes every
        // icon, colour and selected state.
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == index;
            ((ImageView) tabs[i].findViewById(R.id.icon))
                    .setImageResource(selected ? TAB_ICONS_SELECTED[i] : TAB_ICONS[i]);
            ((TextView) tabs[i].findViewById(R.id.tab_label)).setTextColor(
                    getColor(selected ? R.color.sampgo_primary : R.color.sampgo_text_muted));
            tabs[i].setSelected(selected);
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        // Re-selecting the shown tab keeps its fragment; a new one is built only when the tab
        // changes or the container is empty.
        if (index == selectedTab && current != null) return;
        selectedTab = index;
        Fragment fragment;
        if (index == 0) fragment = new HomeFragment();
        else if (index == 1) fragment = new ServersFragment();
        else if (index == 2) fragment = new SettingsFragment();
        else fragment = new AccountFragment();
        // commitAllowingStateLoss lets a switch happen after state has been saved without
        // throwing, though such a switch can be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_place, fragment)
                .commitAllowingStateLoss();
    }

    public ArrayList<SAMPServerInfo> getServerList() {
        // Returns the live list rather than a copy, so every fragment sees the same entries and
        // any changes made to them.
        return serverList;
    }

    public boolean connectToServer(SAMPServerInfo server, String password) {
        boolean launched = connectionController.launch(server, password);
        // |= keeps an earlier successful launch from being cleared by a later failed one.
        gameLaunched |= launched;
        return launched;
    }

    public boolean connectToServer(SAMPServerInfo server, String password, String nickname) {
        boolean launched = connectionController.launch(server, password, nickname);
        gameLaunched |= launched;
        return launched;
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (focused == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /** The name typed in Home when it is valid (and then remembered), else the stored one. */
    public String synchronizeHomeNickname() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        // Only the Home fragment's field is read; with another tab shown the typed text is empty.
        View view = current instanceof HomeFragment ? current.getView() : null;
        EditText field = view == null ? null : view.findViewById(R.id.home_nickname);
        String typed = field == null ? "" : field.getText().toString().trim();
        if (NicknameValidator.isValid(typed)) {
            // A valid typed name is remembered, so later reads of the store return it even after
            // Home is gone.
            NicknameStore.remember(this, typed);
            return typed;
        }
        return NicknameStore.read(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        // AccountFragment gets the first chance to consume back; only when it declines does the
        // activity handle it.
        if (current instanceof AccountFragment && ((AccountFragment) current).handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean pendingSession = GameDiagnostics.hasPendingGameSession(this);
        if (gameLaunched || pendingSession) {
            // Cleared first so a later resume does not reset the controller or stop the service
            // again.
            gameLaunched = false;
            connectionController.resetAfterReturn();
            GameTaskGuardService.stop(this);
            // Retries start at attempt 1 and are counted up in closeGameSession.
            if (pendingSession) closeGameSession(1);
        }
    }

    /** Closes the game session; Android may publish the exit record a little late. */
    private void closeGameSession(int attempt) {
        String summary = GameDiagnostics.completePendingSession(this);
        // null means the exit record is not available yet.
        if (summary == null) {
            if (attempt < EXIT_INFO_ATTEMPTS) {
                // Re-posted on the main handler with the next attempt number; onDestroy removes
                // these callbacks, so no retry runs after the activity is gone.
                handler.postDelayed(() -> closeGameSession(attempt + 1), EXIT_INFO_RETRY_MS);
                return;
            }
            summary = GameDiagnostics.completePendingSessionWithoutExitInfo(this);
        }
        // isFinishing is checked because a dialog should not be shown on an activity that is
        // closing.
        if (GameDiagnostics.shouldOfferCrashReport(summary) && !isFinishing()) {
            offerCrashReport(summary);
        }
    }

    private void offerCrashReport(String summary) {
        new AlertDialog.Builder(this)
                .setTitle("El juego se cerró inesperadamente")
                .setMessage("¿Querés guardar un informe para que podamos revisarlo?\n\n" + summary)
                .setPositiveButton("Guardar informe", (dialog, which) -> {
                    try {
                        // Queued with a null type, the session summary and an empty explanation.
                        // Any exception is caught and its message shown in a toast.
                        String id = GameDiagnostics.queueUploadPayload(this, null, summary, "")
                                .optString("clientReportId", "");
                        Toast.makeText(this, "Informe guardado: " + id, Toast.LENGTH_LONG).show();
                    } catch (Exception exception) {
                        Toast.makeText(this, "No se pudo guardar el informe: " + exception.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Ahora no", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
