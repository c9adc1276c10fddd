package com.meldarex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldarex.mobile.launcher.util.GameDataPreflight;
import com.meldarex.mobile.launcher.util.NicknameStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: running the main looper while real threads work, and fixtures. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, for up to 15 s of real time. Its clock moves
     * 200 ms a step, so delays such as the query cooldowns pass quickly.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("condition not reached in time");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NicknameStore caches the name for the process; the tests run in one. */
    public static void forgetNickname() throws Exception {
        Field cache = NicknameStore.class.getDeclaredField("currentNickname");
        cache.setAccessible(true);
        cache.set(null, "");
    }

    /** Writes every file the launch check requires, and the text file ConnectionController checks. */
    public static void installGameData(Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        for (String path : GameDataPreflight.requiredManifestPaths()) write(new File(root, path), "datos " + path);
        write(new File(root, "Text/american.dxt"), "texto");
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
