/*
 * Keeps the launcher's diagnostic switches and profile in private preferences and mirrors them
 * into a diagnostics.ini under external storage, where the game can read them. Each game launch
 * gets a session id, stored as the last session, with its own folder of text files that callers
 * append to. The folder can later be bundled into one export file. Every settings change rewrites
 * the ini from the stored session and server label, so beginSession must run before per-session
 * files or the ini carry a session id.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class UnifiedDiagnosticSystem {

    public static final String TRACE_RPC = "trace_rpc";
    public static final String TRACE_SPAWN = "trace_spawn";
    public static final String TRACE_FONTS = "trace_fonts";
    public static final String TRACE_TEXTDRAWS = "trace_textdraws";
    public static final String TRACE_BPLUSTREE = "trace_bplustree";
    public static final String TRACE_PAGE_POOL = "trace_page_pool";
    public static final String HANG_WATCHDOG = "hang_watchdog";
    public static final String CRASH_PROVENANCE = "crash_provenance";
    public static final String VERBOSE = "verbose";

    public static final String PROFILE_BASE = "BASE";
    public static final String PROFILE_UIF = "UIF";
    public static final String PROFILE_NEWGAMERS = "NEWGAMERS";

    private static final String PREFS = "sampgo_unified_diagnostics";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_LAST_SESSION = "last_session";
    private static final String KEY_LAST_SERVER = "last_server";
    private static final String DIAGNOSTICS_DIR = "diagnostics";
    private static final String CONFIG_RELATIVE_PATH = "SAMP/diagnostics.ini";
    private static final String DUMP_REQUEST = "dump.request";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object FILE_LOCK = new Object();
    /**
     * Whitelist of per-session file names, in the order exportLastSession concatenates them;
     * appendSessionFile refuses any name not listed here.
     */
    private static final String[] SESSION_FILES = {"lifecycle.txt", "game_log.txt", "rpc.txt", "hang.txt", "font.txt",
            "allocator.txt", "crash.txt", "build_metadata.txt", "config.txt"};

    private UnifiedDiagnosticSystem() {}

    public static boolean getFlag(Context context, String key) {
        SharedPreferences prefs = preferences(context);
        ensureDefaults(prefs);
        // Unknown keys read as false even if something stored them, and a missing known key also
        // defaults to false.
        return isKnownFlag(key) && prefs.getBoolean(key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        if (!isKnownFlag(key)) return;
        SharedPreferences prefs = preferences(context);
        ensureDefaults(prefs);
        // commit writes synchronously, so the rewritten ini below already sees the new value.
        prefs.edit().putBoolean(key, value).commit();
        rewriteCurrentConfig(context);
    }

    public static String getProfile(Context context) {
        SharedPreferences prefs = preferences(context);
        ensureDefaults(prefs);
        return prefs.getString(KEY_PROFILE, PROFILE_BASE);
    }

    public static void activateProfile(Context context, String profile) {
        // Anything but the three profile constants is ignored; a null profile also fails all three
        // equals checks.
        if (!PROFILE_BASE.equals(profile) && !PROFILE_UIF.equals(profile)
                && !PROFILE_NEWGAMERS.equals(profile)) return;
        SharedPreferences prefs = preferences(context);
        ensureDefaults(prefs);
        prefs.edit().putString(KEY_PROFILE, profile).commit();
        rewriteCurrentConfig(context);
    }

    /**
     * Starts a diagnostic session for a game launch: a new id, stored with the server's label,
     * its own folder and a fresh diagnostics.ini, of which the folder keeps a copy.
     */
    public static String beginSession(Context context, String server, int port) {
        String session = createSessionId();
        String label = serverLabel(server);
        // Committed before any appends because appendSessionFile looks up the session from these
        // preferences; build_metadata.txt below depends on that.
        preferences(context).edit()
                .putString(KEY_LAST_SESSION, session)
                .putString(KEY_LAST_SERVER, label)
                .commit();
        File directory = sessionDirectory(context, session);
        // If the folder cannot be made, the id is still returned and stored, but no ini or
        // metadata is written.
        if (!directory.isDirectory() && !directory.mkdirs()) return session;
        NativeBuildIdentity.Value build = NativeBuildIdentity.read(context);
        // Passing the build read above saves writeRuntimeConfig a second read; the ini is written
        // before it is copied, so config.txt reflects this session.
        writeRuntimeConfig(context, session, label, build);
        File root = context.getExternalFilesDir(null);
        try {
            if (root != null) copyIfPresent(new File(root, CONFIG_RELATIVE_PATH), new File(directory, "config.txt"));
        } catch (IOException ignored) {
            // The session runs without its copy of the config.
        }
        appendSessionFile(context, "build_metadata.txt", "server=" + label + ":" + port
                + " native_build_id=" + build.buildId + " libsamp_sha256=" + build.sha256 + " abi=" + build.abi);
        return session;
    }

    /** Appends one line to a file of the current session; unknown file names are ignored. */
    public static void appendSessionFile(Context context, String fileName, String content) {
        String session = getLastSession(context);
        // Also a no-op before the first beginSession, when the stored session is empty.
        if (!isSessionFile(fileName) || session.isEmpty()) return;
        // Serialised with exportLastSession so an export never reads a half-appended line.
        synchronized (FILE_LOCK) {
            File directory = sessionDirectory(context, session);
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(new File(directory, fileName), true), StandardCharsets.UTF_8)) {
                // Opened in append mode; null content still yields an empty line.
                writer.write(content == null ? "" : content);
                writer.write('\n');
            } catch (IOException ignored) {
                // Diagnostics never interrupt the caller.
            }
        }
    }

    /** Leaves the request file that asks the game for a dump of its state. */
    public static boolean requestDump(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) return false;
        File request = new File(root, "SAMP/" + DUMP_REQUEST);
        File parent = request.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(request, false), StandardCharsets.UTF_8)) {
            writer.write("session=" + sanitizeValue(getLastSession(context)) + "\n");
            writer.write("requested_at=" + System.currentTimeMillis() + "\n");
            return true;
        } catch (IOException failed) {
            return false;
        }
    }

    public static String getLastSession(Context context) {
        return preferences(context).getString(KEY_LAST_SESSION, "");
    }

    /** Gathers the last session's files, with the game log, into one text file. */
    public static File exportLastSession(Context context) throws IOException {
        String session = getLastSession(context);
        // Error messages are user-facing text and are passed through unchanged.
        if (session.isEmpty()) throw new IOException("Todavía no hay una sesión de diagnóstico para exportar.");
        File directory = sessionDirectory(context, session);
        if (!directory.isDirectory()) throw new IOException("La carpeta de la última sesión no existe.");
        synchronized (FILE_LOCK) {
            File root = context.getExternalFilesDir(null);
            // Refreshes game_log.txt from the game's current log, replacing the previous copy.
            if (root != null) copyIfPresent(new File(root, "samp_log.txt"), new File(directory, "game_log.txt"));
            // Written beside the session folders, named by the random suffix: a session ending in
            // "-0F3A9C" exports to sampgo-session-0F3A9C.txt, overwriting an earlier export of it.
            File export = new File(directory.getParentFile(), "sampgo-session-" + shortSession(session) + ".txt");
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(export, false), StandardCharsets.UTF_8)) {
                writer.write("session=" + session + "\n");
                for (String name : SESSION_FILES) {
                    File part = new File(directory, name);
                    // Files never written for this session are skipped without a header.
                    if (!part.isFile()) continue;
                    writer.write("\n===== " + name + " =====\n");
                    writer.write(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
                }
            }
            return export;
        }
    }

    public static Uri shareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.sampgo.mobile.provider", file);
    }

    private static void rewriteCurrentConfig(Context context) {
        // A null build makes writeRuntimeConfig read the native build again; with no session yet
        // the ini carries an empty session and the label UNKNOWN.
        writeRuntimeConfig(context, getLastSession(context), preferences(context).getString(KEY_LAST_SERVER, "UNKNOWN"), null);
    }

    private static void copyIfPresent(File source, File destination) throws IOException {
        // A missing source leaves the destination untouched rather than emptying it.
        if (source == null || !source.isFile()) return;
        byte[] buffer = new byte[32 * 1024];
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(destination, false)) {
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        }
    }

    private static void writeRuntimeConfig(
            Context context,
            String session,
            String server,
            NativeBuildIdentity.Value buildIdentity
    ) {
        File root = context.getExternalFilesDir(null);
        // Without external storage the game has no ini to read, so nothing is written; FILE_LOCK
        // is not taken here.
        if (root == null) return;
        File file = new File(root, CONFIG_RELATIVE_PATH);
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return;
        // The temporary file sits next to the target so the rename stays within one directory.
        File temp = new File(file.getAbsolutePath() + ".tmp");
        Map<String, Boolean> flags = currentFlags(context);
        try {
            NativeBuildIdentity.Value runtimeBuild = buildIdentity != null
                    ? buildIdentity : NativeBuildIdentity.read(context);
            try (FileOutputStream output = new FileOutputStream(temp, false);
                 OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                writer.write("enabled=1\n");
                writer.write("profile=" + sanitizeValue(getProfile(context)) + "\n");
                writer.write("session=" + sanitizeValue(session) + "\n");
                writer.write("server=" + sanitizeValue(server) + "\n");
                writer.write("git_commit=" + sanitizeValue("dff190d7eef7") + "\n");
                writer.write("native_build_id=" + sanitizeValue(runtimeBuild.buildId) + "\n");
                writer.write("libsamp_sha256=" + sanitizeValue(runtimeBuild.sha256) + "\n");
                writer.write("abi=" + sanitizeValue(runtimeBuild.abi) + "\n");
                // LinkedHashMap keeps allFlags order, so flags appear as fixed key=1 or key=0
                // lines after the header fields.
                for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
                    writer.write(entry.getKey() + "=" + (entry.getValue() ? "1" : "0") + "\n");
                }
                writer.flush();
                // Forces the bytes to disk before the old ini is removed, so a crash cannot leave
                // a truncated replacement.
                output.getFD().sync();
            }
            // Replace the config only after the temporary file is fully written.
            if (file.isFile() && !file.delete()) return;
            temp.renameTo(file);
        } catch (IOException ignored) {
            // Config write failures are ignored.
        }
    }

    private static Map<String, Boolean> currentFlags(Context context) {
        SharedPreferences prefs = preferences(context);
        ensureDefaults(prefs);
        Map<String, Boolean> flags = new LinkedHashMap<>();
        for (String key : allFlags()) flags.put(key, prefs.getBoolean(key, false));
        return flags;
    }

    private static void ensureDefaults(SharedPreferences prefs) {
        // TRACE_RPC doubles as the "initialised" marker: it is written on first use, so later
        // calls return here and never reset user choices.
        if (prefs.contains(TRACE_RPC)) return;
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_PROFILE, PROFILE_BASE);
        // Every flag is first cleared, then the four default-on flags are set.
        for (String key : allFlags()) editor.putBoolean(key, false);
        editor.putBoolean(TRACE_RPC, true)
                .putBoolean(TRACE_SPAWN, true)
                .putBoolean(HANG_WATCHDOG, true)
                .putBoolean(CRASH_PROVENANCE, true)
                .commit();
    }

    private static String[] allFlags() {
        return new String[]{TRACE_RPC, TRACE_SPAWN, TRACE_FONTS, TRACE_TEXTDRAWS,
                TRACE_BPLUSTREE, TRACE_PAGE_POOL, HANG_WATCHDOG, CRASH_PROVENANCE,
                VERBOSE};
    }

    private static boolean isKnownFlag(String key) {
        for (String known : allFlags()) {
            if (known.equals(key)) return true;
        }
        return false;
    }

    private static boolean isSessionFile(String fileName) {
        for (String allowed : SESSION_FILES) {
            if (allowed.equals(fileName)) return true;
        }
        return false;
    }

    private static String createSessionId() {
        // Ids sort by creation time; the random suffix separates sessions started in the same
        // second.
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        byte[] value = new byte[3];
        RANDOM.nextBytes(value);
        // Masking with 0xff keeps each byte non-negative: byte -13 becomes 243 and prints as F3,
        // not FFFFFFF3.
        return date + "-" + String.format(Locale.US, "%02X%02X%02X",
                value[0] & 0xff, value[1] & 0xff, value[2] & 0xff);
    }

    private static String serverLabel(String server) {
        // Null and surrounding spaces are removed and case folded before matching.
        String normalized = server == null ? "" : server.trim().toLowerCase(Locale.US);
        // One fixed address and any host containing "newgamers" are labelled with the matching
        // profile name; any other host is kept, sanitised, e.g. "My Server" becomes "my_server".
        if (normalized.equals("203.0.113.10")) return PROFILE_UIF;
        if (normalized.contains("newgamers")) return PROFILE_NEWGAMERS;
        return normalized.isEmpty() ? "UNKNOWN" : sanitizeValue(normalized);
    }

    private static String sanitizeValue(String value) {
        // Anything outside letters, digits and . _ : - becomes an underscore, so '=' and line
        // breaks cannot split an ini line; null becomes an empty string.
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9._:-]", "_");
    }

    private static String shortSession(String session) {
        int dash = session.lastIndexOf('-');
        // Text after the last hyphen, or the whole id when there is no hyphen or it ends with one.
        return dash >= 0 && dash + 1 < session.length() ? session.substring(dash + 1) : session;
    }

    private static File diagnosticsRoot(Context context) {
        File storage = context.getExternalFilesDir(null);
        return storage == null ? null : new File(storage, DIAGNOSTICS_DIR);
    }

    private static File sessionDirectory(Context context, String session) {
        File root = diagnosticsRoot(context);
        // Falls back to internal app storage when external storage is unavailable, so appends
        // still land in a folder.
        return new File(root == null ? new File(context.getFilesDir(), DIAGNOSTICS_DIR)
                : root, "session-" + sanitizeValue(session));
    }

    private static SharedPreferences preferences(Context context) {
        // The application context is used so the same preferences are reached from any caller's
        // context.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
