package com.meldarex.mobile.game;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.ui.CustomKeyboard;
import com.meldarex.mobile.game.ui.LoadingScreen;
import com.meldarex.mobile.launcher.util.GameDiagnostics;

/**
 * The game screen: a full-screen render surface with the loading screen and the chat row on top.
 * The engine draws into the surface and asks the screen for the rest through the methods below.
 */
public class SAMP extends AppCompatActivity implements CustomKeyboard.InputListener {
    private LoadingScreen loadingScreen;
    private CustomKeyboard keyboard;
    private GameEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDiagnostics.markGameProcessStarted(this);
        setContentView(R.layout.main_render_screen);
        loadingScreen = new LoadingScreen(this);
        keyboard = new CustomKeyboard(this);
        findViewById(R.id.main_sv).setOnClickListener(view -> engine.touch());
        engine = new GameEngine(this);
        engine.start();
    }

    /** Called by the engine while it loads and connects. */
    public void setLoadingStatus(String status) {
        loadingScreen.setStatus(status);
    }

    /** Called by the engine once the player is in game. */
    public void hideLoadingScreen() {
        loadingScreen.hide();
    }

    /** Called by the engine when the player opens the chat. */
    public void showChatInput() {
        runOnUiThread(() -> keyboard.ShowInputLayout());
    }

    @Override
    public void OnInputEnd(String input) {
        engine.sendInput(input);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (keyboard.IsShowing()) {
            keyboard.HideInputLayout();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (engine != null) engine.stop();
        super.onDestroy();
    }
}
