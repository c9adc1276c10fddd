/*
 * Builds the settings tab. onCreateView inflates the layout and wires each control to a helper
 * that reads the current value from its store and writes changes back. The name field saves on
 * every valid edit. The spinners go through onSelected, so only real changes act. Picking
 * transparent buttons either commits at once or opens UpdateActivity to fetch missing files. Other
 * buttons show and share the game log, queue a manual report, copy the last server address, open
 * links, and drive UnifiedDiagnosticSystem's profile, flags, dump request and export.
 */
package com.meldarex.mobile.launcher.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.UpdateActivity;
import com.meldarex.mobile.launcher.data.LastServerStore;
import com.meldarex.mobile.launcher.util.GameDiagnostics;
import com.meldarex.mobile.launcher.util.HudStyle;
import com.meldarex.mobile.launcher.util.LocalGameLog;
import com.meldarex.mobile.launcher.util.MobileButtonStyle;
import com.meldarex.mobile.launcher.util.NicknameStore;
import com.meldarex.mobile.launcher.util.NicknameValidator;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.SampGoLinks;
import com.meldarex.mobile.launcher.util.UnifiedDiagnosticSystem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/** Ajustes: player name, HUD and button styles, game log, reports, links and diagnostics. */
public class SettingsFragment extends Fragment {
    /**
     * Spinner positions index this array, so its order is the order shown and the value applied.
     */
    private static final String[] PROFILES = {UnifiedDiagnosticSystem.PROFILE_BASE,
            UnifiedDiagnosticSystem.PROFILE_UIF, UnifiedDiagnosticSystem.PROFILE_NEWGAMERS};
    /**
     * FLAG_VIEWS[i] pairs with FLAGS[i] in bindDiagnostics, so both arrays must keep the same
     * length and order.
     */
    private static final int[] FLAG_VIEWS = {R.id.settings_debug_trace_rpc, R.id.settings_debug_trace_spawn,
            R.id.settings_debug_trace_fonts, R.id.settings_debug_trace_textdraws,
            R.id.settings_debug_trace_page_pool, R.id.settings_debug_hang_watchdog,
            R.id.settings_debug_crash_provenance, R.id.settings_debug_verbose};
    private static final String[] FLAGS = {UnifiedDiagnosticSystem.TRACE_RPC, UnifiedDiagnosticSystem.TRACE_SPAWN,
            UnifiedDiagnosticSystem.TRACE_FONTS, UnifiedDiagnosticSystem.TRACE_TEXTDRAWS,
            UnifiedDiagnosticSystem.TRACE_PAGE_POOL, UnifiedDiagnosticSystem.HANG_WATCHDOG,
            UnifiedDiagnosticSystem.CRASH_PROVENANCE, UnifiedDiagnosticSystem.VERBOSE};

    /**
     * Kept so updateDiagnosticsStatus can refresh it after a profile change; cleared in
     * onDestroyView.
     */
    private TextView diagnosticsStatus;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        bindNickname(view.findViewById(R.id.settings_nickname));
        bindHudStyle(view.findViewById(R.id.hud_style_spinner));
        bindButtonStyle(view.findViewById(R.id.button_style_spinner));
        view.findViewById(R.id.settings_view_game_log).setOnClickListener(v -> showGameLog());
        view.findViewById(R.id.settings_report_crash).setOnClickListener(v -> saveReport(view));
        view.findViewById(R.id.settings_copy_ip).setOnClickListener(v -> copyLastServer());
        view.findViewById(R.id.settings_website).setOnClickListener(v -> open(SampGoLinks.WEBSITE));
        view.findViewById(R.id.settings_discord).setOnClickListener(v -> open(SampGoLinks.DISCORD));
        bindDiagnostics(view);
        return view;
    }

    private void bindNickname(EditText field) {
        // The stored name is set before the watcher is attached, so filling the field does not
        // trigger a save.
        field.setText(NicknameStore.read(requireContext()));
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed before checking, so surrounding spaces are allowed in the field but
                // never stored.
                String value = editable.toString().trim();
                // An invalid name only shows the error; the stored name stays as it was.
                if (!NicknameValidator.isValid(value)) {
                    field.setError(NicknameValidator.errorMessage());
                    return;
                }
                try {
                    // Saves on each edit that leaves a valid name; a false result and an
                    // IOException show the same error.
                    if (!NicknameStore.publish(requireContext(), value)) field.setError("No se pudo guardar el nombre");
                } catch (IOException exception) {
                    field.setError("No se pudo guardar el nombre");
                }
            }
        });
    }

    private void bindHudStyle(Spinner spinner) {
        spinner.setAdapter(options("Estándar", "PC"));
        // Selected without animation before onSelected records its starting position, so the
        // stored style is not applied again at bind time.
        spinner.setSelection(HudStyle.isPc(requireContext()) ? 1 : 0, false);
        onSelected(spinner, position -> {
            try {
                HudStyle.applySelection(requireContext(), position == 1 ? HudStyle.PC : HudStyle.STANDARD);
            } catch (IOException exception) {
                Toast.makeText(requireContext(), "No se pudo cambiar el HUD: " + exception.getMessage(),
                        Toast.LENGTH_LONG).show();
                // Puts the spinner back on the style that is actually stored after a failed
                // switch.
                spinner.setSelection(HudStyle.isPc(requireContext()) ? 1 : 0, false);
            }
        });
    }

    private void bindButtonStyle(Spinner spinner) {
        spinner.setAdapter(options("Normal", "Transparente"));
        spinner.setSelection(MobileButtonStyle.isTransparent(requireContext()) ? 1 : 0, false);
        onSelected(spinner, position -> {
            Context context = requireContext();
            // Normal switches directly; on failure only a toast appears and the spinner stays on
            // Normal.
            if (position == 0) {
                try {
                    MobileButtonStyle.selectNormal(context);
                } catch (IOException exception) {
                    Toast.makeText(context, "No se pudo cambiar los botones: " + exception.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The request is recorded first. When every pack file is already installed it is
            // committed here; otherwise UpdateActivity downloads them and its finishUpdate commits
            // it.
            MobileButtonStyle.requestTransparent(context);
            if (MobileButtonStyle.findMissingInstalledFiles(context).isEmpty()) {
                try {
                    MobileButtonStyle.commitPending(context);
                } catch (IOException exception) {
                    Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            Toast.makeText(context, "Descargando el paquete de botones transparentes…", Toast.LENGTH_SHORT).show();
            // The mode extra makes UpdateActivity run the update instead of returning straight to
            // the launcher.
            startActivity(new Intent(context, UpdateActivity.class)
                    .putExtra("mode", UpdateActivity.UpdateMode.GameDataUpdate.name()));
        });
    }

    private void showGameLog() {
        LocalGameLog.Snapshot snapshot;
        try {
            snapshot = LocalGameLog.readPreview(requireContext());
        } catch (IOException exception) {
            Toast.makeText(requireContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_game_log, null, false);
        ((TextView) content.findViewById(R.id.game_log_text)).setText(snapshot.text);
        // Sizes use integer division by 1024: 1,536,000 bytes shows as 1500 KB. A truncated
        // preview also shows how much of the tail is displayed.
        String meta = (snapshot.originalBytes / 1024) + " KB · modificado "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(snapshot.modifiedAtMillis));
        if (snapshot.truncated) meta += " · últimos " + (snapshot.previewBytes / 1024) + " KB";
        ((TextView) content.findViewById(R.id.game_log_meta)).setText(meta);
        new AlertDialog.Builder(requireContext())
                .setTitle("samp_log.txt")
                .setView(content)
                .setPositiveButton("Compartir", (dialog, which) -> startActivity(Intent.createChooser(
                        LocalGameLog.createShareIntent(requireContext(), snapshot.file), "Compartir samp_log.txt")))
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private void saveReport(View view) {
        // Sent as typed, untrimmed and possibly empty.
        String explanation = ((EditText) view.findViewById(R.id.settings_report_explanation)).getText().toString();
        TextView status = view.findViewById(R.id.settings_report_status);
        try {
            // Queued as a manual_diagnostic report with no summary. Any exception is caught and
            // its message shown in the status line.
            String id = GameDiagnostics.queueUploadPayload(requireContext(), "manual_diagnostic", null, explanation)
                    .optString("clientReportId", "");
            status.setText("Informe guardado: " + id);
        } catch (Exception exception) {
            status.setText("No se pudo guardar el informe: " + exception.getMessage());
        }
    }

    private void copyLastServer() {
        // null means no server has been stored yet.
        SAMPServerInfo server = LastServerStore.load(requireContext());
        if (server == null) {
            Toast.makeText(requireContext(), "Todavía no jugaste en ningún servidor.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied as address:port so it can be pasted in one piece.
        String address = server.getAddress() + ":" + server.getPort();
        ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("IP del servidor", address));
        Toast.makeText(requireContext(), "IP copiada: " + address, Toast.LENGTH_SHORT).show();
    }

    private void open(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void bindDiagnostics(View view) {
        Context context = requireContext();
        diagnosticsStatus = view.findViewById(R.id.settings_debug_diagnostics_status);
        Spinner profile = view.findViewById(R.id.settings_debug_diagnostics_profile);
        profile.setAdapter(options(PROFILES));
        String currentProfile = UnifiedDiagnosticSystem.getProfile(context);
        for (int i = 0; i < PROFILES.length; i++) {
            // There is no break; when the stored profile matches none, the spinner stays on its
            // first item.
            if (PROFILES[i].equals(currentProfile)) profile.setSelection(i, false);
        }
        onSelected(profile, position -> {
            // The position indexes PROFILES directly, and the status line is refreshed to show the
            // new profile.
            UnifiedDiagnosticSystem.activateProfile(requireContext(), PROFILES[position]);
            updateDiagnosticsStatus();
        });
        for (int i = 0; i < FLAGS.length; i++) {
            CompoundButton flag = view.findViewById(FLAG_VIEWS[i]);
            String key = FLAGS[i];
            // The checked state is set before the listener is attached, so binding writes nothing.
            flag.setChecked(UnifiedDiagnosticSystem.getFlag(context, key));
            flag.setOnCheckedChangeListener((button, checked) ->
                    UnifiedDiagnosticSystem.setFlag(requireContext(), key, checked));
        }
        // requestDump's boolean picks the message; the dump itself is written later by the game.
        view.findViewById(R.id.settings_debug_dump_now).setOnClickListener(v -> Toast.makeText(requireContext(),
                UnifiedDiagnosticSystem.requestDump(requireContext())
                        ? "Volcado pedido: el juego lo escribe en la próxima pasada."
                        : "No se pudo pedir el volcado.", Toast.LENGTH_SHORT).show());
        view.findViewById(R.id.settings_debug_export).setOnClickListener(v -> exportSession());
        updateDiagnosticsStatus();
    }

    private void exportSession() {
        try {
            File export = UnifiedDiagnosticSystem.exportLastSession(requireContext());
            // The read-URI grant lets the receiving app open the exported file through the shared
            // URI.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, UnifiedDiagnosticSystem.shareUri(requireContext(), export))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Compartir diagnóstico"));
        } catch (IOException exception) {
            Toast.makeText(requireContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void updateDiagnosticsStatus() {
        String session = UnifiedDiagnosticSystem.getLastSession(requireContext());
        // An empty last-session value is shown as none.
        diagnosticsStatus.setText("Perfil " + UnifiedDiagnosticSystem.getProfile(requireContext())
                + " · última sesión: " + (session.isEmpty() ? "ninguna" : session));
    }

    private ArrayAdapter<String> options(String... labels) {
        // Every spinner here uses the same custom item and dropdown layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.lsrp_spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.lsrp_spinner_dropdown_item);
        return adapter;
    }

    private interface Selection {
        void onSelected(int position);
    }

    /** Only choices the player makes count; the spinner's first callback is its initial state. */
    private static void onSelected(Spinner spinner, Selection selection) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured when the listener is attached, after the initial setSelection. With PC
            // stored, last is 1, so the first callback for position 1 is ignored and a later
            // choice of 0 goes through.
            private int last = spinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-reporting the current position is not a change, so nothing is applied.
                if (position == last) return;
                last = position;
                selection.onSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view so the fragment does not hold the old layout's text view.
        diagnosticsStatus = null;
        super.onDestroyView();
    }
}
