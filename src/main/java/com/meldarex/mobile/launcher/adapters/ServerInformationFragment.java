/*
 * Shows one server's details in a bottom-sheet dialog and lets the user toggle it as a favorite or
 * connect to it. onCreate fills the labels through refreshServerData, prefills the nickname and
 * hides the password field for servers without one. The favorite button writes through
 * FavoritesInfo, saves, copies the stored state into the server object and then runs the optional
 * callback. The connect button validates the nickname and hands the launch to the host activity,
 * closing only on success. onStart and focus gains keep the sheet transparent, full width and
 * expanded.
 */
package com.meldarex.mobile.launcher.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.data.FavoritesInfo;
import com.meldarex.mobile.launcher.data.ServerProfileStore;
import com.meldarex.mobile.launcher.util.NicknameStore;
import com.meldarex.mobile.launcher.util.NicknameValidator;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

public class ServerInformationFragment extends BottomSheetDialog {

    private final Activity activity;
    private final SAMPServerInfo server;
    /**
     * Run after every favorite toggle once the change is saved; may be null, which the
     * adapter-style constructor always passes.
     */
    private final Runnable favoriteChanged;

    public ServerInformationFragment(Activity activity, SAMPServerInfo server, Runnable favoriteChanged) {
        super(activity);
        this.activity = activity;
        this.server = server;
        this.favoriteChanged = favoriteChanged;
    }

    /**
     * Acepta adapter y position por compatibilidad de firma; ambos se ignoran.
     */
    public ServerInformationFragment(
            Activity activity,
            ServerAdapter adapter,
            int position,
            SAMPServerInfo initialServer
    ) {
        this(activity, initialServer, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alertdialog_server);

        // Must come after setContentView: refreshServerData looks its views up by id and returns
        // early while the title view cannot be found.
        refreshServerData();

        final Button saveFavorites = findViewById(R.id.save_favorites);
        final Button connectToServer = findViewById(R.id.server_connect);
        final EditText playerName = findViewById(R.id.server_player_name);
        final EditText serverPassword = findViewById(R.id.server_password);

        // The per-server profile store is asked for a nickname, with the launcher's current
        // nickname as the extra argument. The result is prefilled only if NicknameValidator
        // accepts it; otherwise the field starts empty.
        final String profileNickname =
                ServerProfileStore.nickname(getContext(), server, readPlayerName());
        playerName.setText(NicknameValidator.isValid(profileNickname) ? profileNickname : "");
        serverPassword.setVisibility(server.getHasPassword() ? View.VISIBLE : View.GONE);

        updateFavoriteButton(saveFavorites);
        // Reads the stored state at click time rather than a cached flag, so the toggle matches
        // the favorites list even if it changed elsewhere. Favorites are keyed by address and
        // port, with the two leading numeric arguments fixed at zero here and in isFavorite.
        saveFavorites.setOnClickListener(view -> {
            if (isFavorite()) {
                FavoritesInfo.RemoveServer(getContext(), server.getAddress(), server.getPort());
            } else {
                FavoritesInfo.AddServer(
                        getContext(),
                        0,
                        0,
                        server.getAddress(),
                        server.getPort()
                );
            }

            FavoritesInfo.Save(getContext());
            // Re-queries after saving, so the server object and the button label follow the stored
            // list rather than the branch that just ran.
            server.setFavorite(isFavorite());
            updateFavoriteButton(saveFavorites);

            if (favoriteChanged != null) {
                favoriteChanged.run();
            }
        });

        connectToServer.setOnClickListener(view -> {
            // Only the nickname is trimmed before validation and launch; the password below is
            // passed exactly as typed, spaces included.
            String playerNick = playerName.getText().toString().trim();

            if (!NicknameValidator.isValid(playerNick)) {
                playerName.setError(NicknameValidator.errorMessage());
                playerName.requestFocus();
                return;
            }

            // Outside a MainActivity host the click does nothing and the dialog stays open.
            if (!(activity instanceof MainActivity)) {
                return;
            }

            boolean launched = ((MainActivity) activity).connectToServer(
                    server,
                    serverPassword.getText().toString(),
                    playerNick
            );

            // A false result leaves the dialog open with its inputs, so the user can correct them
            // and try again.
            if (launched) {
                dismiss();
            }
        });

        findViewById(R.id.server_close).setOnClickListener(view -> dismiss());
    }

    /**
     * Public so the labels can be refilled after the server object changes; it returns early while
     * the layout is not set. The player count shows as 12/100 only when the maximum is above zero,
     * and a ping of -1 shows the unavailable text while 0 shows 0 ms.
     */
    public void refreshServerData() {
        final TextView title = findViewById(R.id.server_hostname);

        if (title == null) {
            return;
        }

        title.setText(server.getServerName());

        ((TextView) findViewById(R.id.server_ip)).setText(server.getAddress());
        ((TextView) findViewById(R.id.server_port)).setText(String.valueOf(server.getPort()));

        ((TextView) findViewById(R.id.server_online)).setText(
                server.getMaxPlayerCount() > 0
                        ? server.getCurrentPlayerCount() + "/" + server.getMaxPlayerCount()
                        : "Sin datos"
        );

        ((TextView) findViewById(R.id.server_ping)).setText(
                server.getPing() >= 0 ? server.getPing() + " ms" : "No disponible"
        );

        // A blank mode, or the exact value Android, is replaced by the fixed default label.
        final String serverMode = server.getServerMode();
        ((TextView) findViewById(R.id.server_mode)).setText(
                serverMode == null || serverMode.trim().isEmpty() || "Android".equals(serverMode)
                        ? "SA-MP"
                        : serverMode
        );

        final String language = server.getLanguage();
        ((TextView) findViewById(R.id.server_language)).setText(
                language == null || language.trim().isEmpty()
                        ? "No informado"
                        : language
        );

        final TextView rulesView = findViewById(R.id.server_rules);
        final String rules = server.getRulesSummary();
        // Rules that are null or only whitespace hide the view entirely instead of leaving an
        // empty gap.
        final boolean hasRules = rules != null && !rules.trim().isEmpty();

        rulesView.setVisibility(hasRules ? View.VISIBLE : View.GONE);
        rulesView.setText(rules);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stabilizeBottomSheet();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            stabilizeBottomSheet();
        }
    }

    /**
     * Makes the window background transparent, dims what is behind it to 0.72 and sets full width,
     * then looks up the Material sheet container. If that container is not found, the method stops
     * before touching the behavior.
     */
    private void stabilizeBottomSheet() {
        final Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);

            final WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        final FrameLayout bottomSheet = findViewById(
                com.google.android.material.R.id.design_bottom_sheet
        );

        if (bottomSheet == null) {
            return;
        }

        applySheetBounds(bottomSheet);

        // Fit-to-contents with the collapsed state skipped makes the sheet open straight to its
        // full content height, and dragging it down goes to hidden instead of collapsed.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setFitToContents(true);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Vuelve a aplicar el ancho completo en la siguiente pasada del hilo de la vista.
        bottomSheet.post(() -> applySheetBounds(bottomSheet));
    }

    /**
     * Sets the sheet to match-parent width only when it differs, so repeated calls from focus
     * changes and the posted pass do not request layout needlessly; the window width is rewritten
     * every time.
     */
    private void applySheetBounds(FrameLayout bottomSheet) {
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);

        final ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

        if (params != null && params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomSheet.setLayoutParams(params);
        }

        final Window window = getWindow();

        if (window != null) {
            final WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowParams);
        }
    }

    /**
     * Asks FavoritesInfo on every call, so the answer reflects the current stored list, not a
     * value kept by the dialog.
     */
    private boolean isFavorite() {
        return FavoritesInfo.IsServerExists(
                getContext(),
                0,
                0,
                server.getAddress(),
                server.getPort(),
                false
        );
    }

    private void updateFavoriteButton(Button button) {
        button.setText(isFavorite() ? "Quitar favorito" : "Agregar favorito");
    }

    /**
     * A MainActivity host supplies its home-screen nickname through synchronizeHomeNickname; any
     * other activity falls back to the value in NicknameStore.
     */
    private String readPlayerName() {
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).synchronizeHomeNickname();
        }

        return NicknameStore.read(activity);
    }
}
