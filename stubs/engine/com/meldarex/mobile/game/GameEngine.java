package com.meldarex.mobile.game;

import android.os.Handler;
import android.os.Looper;

import org.ini4j.Wini;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * STAND-IN for the game engine (the native renderer and network client, libsamp), which is not
 * rebuilt here. It reads the client name, host and port from SAMP/settings.ini, reports the
 * connection on the loading screen, hides it once "in game", and writes the session start and
 * each chat line the player sends to samp_log.txt, the game log the launcher reads. It draws
 * nothing and talks to no server.
 */
public final class GameEngine {
    private static final long CONNECT_DELAY_MS = 800L;

    private final SAMP screen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String name = "";
    private boolean inGame;

    public GameEngine(SAMP screen) {
        this.screen = screen;
    }

    public void start() {
        File root = screen.getExternalFilesDir(null);
        String host = "";
        String port = "";
        try {
            Wini settings = new Wini(new File(root, "SAMP/settings.ini"));
            name = value(settings.get("client", "name"));
            host = value(settings.get("client", "host"));
            port = value(settings.get("client", "port"));
        } catch (IOException exception) {
            screen.setLoadingStatus("No se pudo leer settings.ini: " + exception.getMessage());
            return;
        }
        String target = host + ":" + port;
        screen.setLoadingStatus("Conectando a " + target + "…");
        log("SAMPGO_SESSION_START target=" + target + " name=" + name);
        handler.postDelayed(() -> {
            inGame = true;
            log("Conectado a " + target);
            screen.hideLoadingScreen();
            screen.showChatInput();
        }, CONNECT_DELAY_MS);
    }

    /** A tap on the render surface opens the chat once in game. */
    public void touch() {
        if (inGame) screen.showChatInput();
    }

    public void sendInput(String line) {
        if (line == null || line.trim().isEmpty()) return;
        log("[chat] " + name + ": " + line);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (inGame) log("SAMPGO_SESSION_END");
        inGame = false;
    }

    private void log(String line) {
        File root = screen.getExternalFilesDir(null);
        if (root == null) return;
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        try (Writer writer = new FileWriter(new File(root, "samp_log.txt"), true)) {
            writer.write("[" + time + "] " + line + "\n");
        } catch (IOException ignored) {
            // The stand-in keeps running without its log.
        }
    }

    private static String value(String text) {
        return text == null ? "" : text.trim();
    }
}
