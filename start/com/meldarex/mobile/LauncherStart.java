/*
 * Starts the real MainActivity under Robolectric, backed by a content server and one game server
 * per entry in gameservers.json, whose addresses reach the app through system properties. It opens
 * the tab named by -Dtab, advances the main looper until the tab is settled, prints each visible
 * text in view order and saves a PNG of the window. The game servers are collected in a list and
 * closed in finally, so those already started are closed even when a later one fails.
 */
package com.meldarex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.stubs.ContentServerStub;
import com.meldarex.stubs.GameServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the launcher in Robolectric, its host here, against the stand-ins of stubs/.
 * It starts the directory and content stand-in over the example's lists and game data, and one
 * game-server stand-in per entry of gameservers.json, points the app's addresses at them, opens
 * the tab given (-Dtab=0..3, Inicio by default), runs the app until that tab has loaded, prints
 * the texts on screen and writes a PNG of the window. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        // tab, example and png come from -D system properties, with defaults of tab 0,
        // stubs/example and target/start/tab-<tab>.png.
        int tab = Integer.parseInt(System.getProperty("tab", "0"));
        File example = new File(System.getProperty("example", "stubs/example"));
        File png = new File(System.getProperty("png", "target/start/tab-" + tab + ".png")).getAbsoluteFile();

        List<GameServerStub> gameServers = new ArrayList<>();
        try (ContentServerStub content = new ContentServerStub(0, new File(example, "lists"),
                new File(example, "gamedata"))) {
            JSONArray servers = new JSONArray(new String(Files.readAllBytes(
                    new File(example, "gameservers.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                Map<String, String> rules = new LinkedHashMap<>();
                JSONObject ruleObject = server.optJSONObject("rules");
                // A server entry without a rules object gives a null iterator, so the loop is
                // skipped and that server answers with no rules.
                for (Iterator<String> keys = ruleObject == null ? null : ruleObject.keys();
                     keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    rules.put(key, ruleObject.getString(key));
                }
                gameServers.add(new GameServerStub(server.getInt("port"), server.getString("name"),
                        server.getString("mode"), server.getString("language"), server.getInt("players"),
                        server.getInt("maxPlayers"), server.getBoolean("password"), rules));
            }
            // These properties must be set before the activity is built so the app reads the
            // content server's addresses and not its usual ones.
            System.setProperty("sampgo.directory.internet", content.internetUrl());
            System.setProperty("sampgo.directory.hosted", content.hostedUrl());
            System.setProperty("sampgo.content.url", content.manifestUrl());

            // The host's storage figures, which the updater checks before it downloads.
            File disk = new File(".").getAbsoluteFile();
            // ShadowStatFs takes block counts as int, so each byte figure of the host disk is
            // divided by the 4096-byte block size and capped at Integer.MAX_VALUE.
            ShadowStatFs.registerStats("/", (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / 4096),
                    (int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / 4096),
                    (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / 4096));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.selectMainTab(tab);
            View root = activity.getWindow().getDecorView();
            // Runs the app until the tab shows its content: for Servidores, the list with live pings.
            long deadline = System.currentTimeMillis() + 20_000;
            int settled = 0;
            while (System.currentTimeMillis() < deadline && settled < 10) {
                // Advancing looper time runs the app's delayed main-thread work, and the real
                // sleep gives the stub servers' socket threads time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                boolean loaded = tab != 1 || serversLoaded(root, gameServers);
                settled = loaded ? settled + 1 : 0;
            }

            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("=== SampGo: pestaña " + tab + " ===");
            for (String text : texts) System.out.println(text);

            // The decor view is measured and laid out again at its own size so drawing reflects
            // any changes made while the loop ran.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (FileOutputStream output = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("PNG: " + png);
            // The activity is taken through pause, stop and destroy before the servers are closed.
            controller.pause().stop().destroy();
        } finally {
            for (GameServerStub server : gameServers) server.close();
        }
    }

    /** The list has loaded and the game servers have answered its row pings. */
    private static boolean serversLoaded(View root, List<GameServerStub> gameServers) {
        // Loaded means the progress view is hidden, the list has rows and at least one game server
        // has answered a query, or there are no game servers at all.
        View loading = root.findViewById(R.id.server_loading);
        ViewGroup list = root.findViewById(R.id.server_recycler);
        if (loading == null || list == null || loading.getVisibility() == View.VISIBLE
                || list.getChildCount() == 0) return false;
        int answered = 0;
        for (GameServerStub server : gameServers) answered += server.answered();
        return answered > 0 || gameServers.isEmpty();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is reported as its hint in brackets, e.g. [Nick]; a null hint
            // gives [null].
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
