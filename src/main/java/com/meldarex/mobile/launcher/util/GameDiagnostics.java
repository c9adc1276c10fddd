/*
 * Tracks one game launch across process boundaries, so that a later launcher start can tell how
 * that session ended, and turns the collected logs into a text report or a queued JSON upload.
 * beginGameLaunch stores a pending-session record in SharedPreferences and removes stale files.
 * The game process then writes its pid to a marker file. hasPendingGameSession and
 * completePendingSession resolve that pid, look up Android's exit history and store the exit
 * fields plus a one-line summary. buildUploadPayload reads those preference fields together with
 * the tails and heads of the lifecycle log, the native log and the exit trace, and redacts them.
 * The outbox methods write each payload atomically and delete it once markReportUploaded is called
 * with its id.
 */
package com.meldarex.mobile.launcher.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.ini4j.Wini;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only holder: all state lives in the PREFS preferences file and in files under the
 * external files directory, so it survives the death of either process.
 */
public final class GameDiagnostics {

    private static final String PREFS = "lsrp_game_diagnostics";
    /**
     * Written together by beginGameLaunch. discardPendingSession clears them together, while
     * finishPendingSession only clears KEY_PENDING, so the start time, pid and target stay
     * readable for the upload payload.
     */
    private static final String KEY_PENDING = "game_session_pending";
    private static final String KEY_START_TIME = "game_session_start_time";
    private static final String KEY_START_PID = "game_session_start_pid";
    private static final String KEY_START_PACKAGE_UPDATE_TIME = "game_session_package_update_time";
    private static final String KEY_TARGET = "game_session_target";
    /**
     * Exit fields are filled by findSystemExitReason, or zeroed by the same-process and
     * no-exit-info paths, and are then read back by buildUploadPayload.
     */
    private static final String KEY_EXIT_REASON = "last_exit_reason";
    private static final String KEY_EXIT_STATUS = "last_exit_status";
    private static final String KEY_EXIT_SIGNAL = "last_exit_signal";
    private static final String KEY_EXIT_PSS = "last_exit_pss";
    private static final String KEY_EXIT_RSS = "last_exit_rss";
    private static final String KEY_LAST_SUMMARY = "last_exit_summary";
    private static final String KEY_INSTALL_ID = "install_id";
    /**
     * The id of the report being built, stored with its kind so that getOrCreateReportIdentifier
     * reuses the id only while the kind stays the same.
     */
    private static final String KEY_PENDING_REPORT_ID = "pending_report_id";
    private static final String KEY_PENDING_REPORT_KIND = "pending_report_kind";
    private static final String EVENT_FILE = "lsrp_lifecycle.txt";
    private static final String EXIT_TRACE_FILE = "lsrp_system_exit_trace.txt";
    private static final String REPORT_FILE = "lsrp_diagnostic_report.txt";
    private static final String GAME_PROCESS_FILE = "lsrp_game_process.txt";
    private static final String UPLOAD_OUTBOX_DIR = "lsrp_diagnostic_outbox";
    private static final String UPLOAD_FILE_SUFFIX = ".json";
    /**
     * trimUploadOutbox keeps at most 32 queued files, and persistUploadPayload refuses any payload
     * over 224 KiB (229,376 UTF-8 bytes) before writing it.
     */
    private static final int MAX_QUEUED_REPORTS = 32;
    private static final int MAX_QUEUED_REPORT_BYTES = 224 * 1024;
    /**
     * 24 h is 86,400,000 ms. A pending session older than this is discarded rather than completed.
     */
    private static final long MAX_PENDING_SESSION_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * 300,000 ms. A start time up to five minutes in the future is tolerated, for a clock that was
     * moved back after launch.
     */
    private static final long CLOCK_TOLERANCE_MS = 5L * 60L * 1000L;
    /**
     * A sentinel that findSystemExitReason returns when no matching exit record exists yet. It is
     * compared with equals and never reaches a summary.
     */
    private static final String EXIT_INFO_PENDING =
            "__LSRP_EXIT_INFO_PENDING__";
    /**
     * Serializes lifecycle-log and outbox file access among threads of one process. It is not a
     * cross-process lock.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Read and written only while holding the class monitor, which makes installation happen once
     * per process.
     */
    private static boolean exceptionHandlerInstalled;

    private GameDiagnostics() {
    }

    /**
     * Chains to the handler that was installed before, so the existing crash behaviour still runs
     * after the stack trace is logged. Calling it again in the same process does nothing.
     */
    public static void installExceptionHandler(Context context) {
        synchronized (GameDiagnostics.class) {
            if (exceptionHandlerInstalled) return;
            // Keeps the application context, which lives as long as the process, rather than the
            // caller's context.
            Context appContext = context.getApplicationContext();
            Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                StringWriter stack = new StringWriter();
                error.printStackTrace(new PrintWriter(stack));
                // The line is written before delegating, because the previous handler may end the
                // process.
                append(appContext, "JAVA_UNCAUGHT thread=" + thread.getName() + "\n"
                        + stack);
                if (previous != null) previous.uncaughtException(thread, error);
            });
            exceptionHandlerInstalled = true;
        }
    }

    /**
     * Must run before the game starts. The stored start time is the lower bound used later to
     * match exit records and the pid marker.
     */
    public static void beginGameLaunch(Context context, String host, int port) {
        long now = System.currentTimeMillis();
        String target = host + ":" + port;
        // An empty session id from this call is logged as "disabled".
        String session = UnifiedDiagnosticSystem.beginSession(context, host, port);
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            // Removes a trace left by an earlier exit, so that a report built after this launch
            // cannot show it.
            File exitTrace = new File(dir, EXIT_TRACE_FILE);
            if (exitTrace.isFile() && !exitTrace.delete()) {
                append(context, "SYSTEM_EXIT_TRACE_STALE_DELETE_FAILED");
            }

            // Borrar antes del nuevo juego evita atribuir un proceso
            // anterior al que realmente representa esta sesión.
            File processMarker = new File(dir, GAME_PROCESS_FILE);
            if (processMarker.isFile() && !processMarker.delete()) {
                append(context, "GAME_PROCESS_MARKER_STALE_DELETE_FAILED");
            }
        }

        // commit() writes synchronously and returns success, which apply() does not, so a failed
        // write can be logged here.
        boolean saved = preferences(context).edit()
                .putBoolean(KEY_PENDING, true)
                .putLong(KEY_START_TIME, now)
                .putInt(KEY_START_PID, android.os.Process.myPid())
                .putLong(KEY_START_PACKAGE_UPDATE_TIME,
                        packageUpdateTime(context))
                .putString(KEY_TARGET, target)
                .commit();
        if (!saved) {
            append(context, "GAME_LAUNCH_MARKER_PERSIST_FAILED");
        }
        append(context, "GAME_LAUNCH_BEGIN pid=" + android.os.Process.myPid()
                + " session=" + (session.isEmpty() ? "disabled" : session)
                + " target=" + target
                + " version=1.0.9.9-newgamers-pool-fix"
                + " sdk=" + Build.VERSION.SDK_INT
                + " device=" + Build.MANUFACTURER + "/" + Build.MODEL);
    }

    /**
     * Returns true only when the pending flag is set, the session age is within range and the
     * package has not been updated since launch. Every other case discards the session record.
     */
    public static boolean hasPendingGameSession(Context context) {
        SharedPreferences prefs = preferences(context);
        if (!prefs.getBoolean(KEY_PENDING, false)) return false;

        long now = System.currentTimeMillis();
        long startedAt = prefs.getLong(KEY_START_TIME, 0L);
        // Example: a start of 1,000,000 and a current time of 87,500,000 give an age of
        // 86,500,000, which exceeds 86,400,000, so the session is discarded. An age of -400,000 is
        // below -300,000, so that session is discarded too.
        long age = now - startedAt;
        if (startedAt <= 0L
                || age > MAX_PENDING_SESSION_AGE_MS
                || age < -CLOCK_TOLERANCE_MS) {
            discardPendingSession(context, prefs, "expired ageMs=" + age);
            return false;
        }

        long updateNow = packageUpdateTime(context);
        long updateAtLaunch = prefs.getLong(
                KEY_START_PACKAGE_UPDATE_TIME, 0L);
        // When the update time was stored at launch, any difference counts as an update. When it
        // was stored as 0, an update time more than 5 s after the start counts: a start of 10,000
        // and an update at 16,000 gives 16,000 > 15,000, so the session is discarded.
        if (updateNow > 0L && (updateAtLaunch > 0L
                ? updateNow != updateAtLaunch
                : updateNow > startedAt + 5_000L)) {
            discardPendingSession(context, prefs, "package_updated launch="
                    + updateAtLaunch + " current=" + updateNow);
            return false;
        }
        return true;
    }

    public static int getPendingSessionPid(Context context) {
        return resolveGameProcessPid(context, preferences(context));
    }

    /**
     * Runs in the game process. It writes that process's pid and the write time as two lines,
     * which resolveGameProcessPid parses.
     */
    public static void markGameProcessStarted(Context context) {
        // El marcador se escribe en un archivo temporal y se publica con
        // rename para que nunca se lea a medio escribir.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            append(context, "GAME_PROCESS_MARKER_ROOT_UNAVAILABLE");
            return;
        }

        File marker = new File(dir, GAME_PROCESS_FILE);
        File temporaryMarker = new File(dir,
                GAME_PROCESS_FILE + ".tmp");
        long writtenAtMs = System.currentTimeMillis();
        try (FileOutputStream output = new FileOutputStream(
                temporaryMarker, false);
             OutputStreamWriter writer = new OutputStreamWriter(
                     output, StandardCharsets.UTF_8)) {
            writer.write(Integer.toString(android.os.Process.myPid()));
            writer.write('\n');
            writer.write(Long.toString(writtenAtMs));
            writer.write('\n');
            writer.flush();
            // Forces the bytes to storage before the rename makes the marker visible.
            output.getFD().sync();
        } catch (IOException error) {
            append(context, "GAME_PROCESS_MARKER_WRITE_FAILED type="
                    + error.getClass().getSimpleName());
            return;
        }

        // Se retira un marcador existente en lugar de depender del
        // comportamiento de File.renameTo sobre un destino existente.
        if (marker.isFile() && !marker.delete()) {
            append(context, "GAME_PROCESS_MARKER_REPLACE_FAILED");
            return;
        }
        if (!temporaryMarker.renameTo(marker)) {
            append(context, "GAME_PROCESS_MARKER_COMMIT_FAILED");
            return;
        }

        append(context, "GAME_PROCESS_STARTED gamePid="
                + android.os.Process.myPid());
    }

    /**
     * Tags each event with the calling pid, so lines from the launcher and the game process can be
     * told apart in the shared log.
     */
    public static void recordLifecycle(
            Context context, String event) {
        append(context, event
                + " pid=" + android.os.Process.myPid());
    }

    /**
     * @return resumen del diagnóstico, o null si Android aún no publicó
     * ApplicationExitInfo para el proceso del juego.
     */
    public static String completePendingSession(Context context) {
        // A matching pid means the game ran in this same process. Otherwise the exit history
        // decides. A null return leaves KEY_PENDING set so the caller can try again.
        SharedPreferences prefs = preferences(context);
        long startTime = prefs.getLong(KEY_START_TIME, 0L);
        int launchPid = resolveGameProcessPid(context, prefs);
        String target = prefs.getString(KEY_TARGET, "unknown");
        String diagnostic;
        // Zeroes the exit fields and sets the reason, so values from an older exit are not
        // reported for this session.
        if (launchPid == android.os.Process.myPid()) {
            // El juego corrió dentro del mismo proceso que el launcher.
            prefs.edit()
                    .putString(KEY_EXIT_REASON, "ACTIVITY_FINISHED")
                    .putInt(KEY_EXIT_STATUS, 0)
                    .putInt(KEY_EXIT_SIGNAL, 0)
                    .putLong(KEY_EXIT_PSS, 0L)
                    .putLong(KEY_EXIT_RSS, 0L)
                    .apply();
            diagnostic = "La Activity de GTA terminó dentro del mismo proceso. "
                    + "No fue un cierre del proceso por Android; revisá los eventos "
                    + "SAMP.onPause/onStop/onDestroy.";
        } else {
            diagnostic = findSystemExitReason(context, launchPid, startTime);
            if (EXIT_INFO_PENDING.equals(diagnostic)) {
                append(context, "GAME_EXIT_REASON_PENDING launchPid="
                        + launchPid);
                // Leaves the pending record and the marker file untouched for the next attempt.
                return null;
            }
        }
        return finishPendingSession(
                context, prefs, launchPid, target, diagnostic);
    }

    /**
     * Ends the session without querying ActivityManager. It pairs with repeated null results from
     * completePendingSession.
     */
    public static String completePendingSessionWithoutExitInfo(
            Context context) {
        SharedPreferences prefs = preferences(context);
        int launchPid = resolveGameProcessPid(context, prefs);
        String target = prefs.getString(KEY_TARGET, "unknown");
        String diagnostic = "El proceso cambió, pero Android no publicó "
                + "ApplicationExitInfo después de varios reintentos. Se conservaron "
                + "los logs nativos y de ciclo de vida.";
        // With no exit info the other exit fields are cleared, so an earlier exit's values are not
        // reported for this one.
        prefs.edit()
                .putString(KEY_EXIT_REASON, "EXIT_INFO_UNAVAILABLE")
                .putInt(KEY_EXIT_STATUS, 0)
                .putInt(KEY_EXIT_SIGNAL, 0)
                .putLong(KEY_EXIT_PSS, 0L)
                .putLong(KEY_EXIT_RSS, 0L)
                .apply();
        return finishPendingSession(
                context, prefs, launchPid, target, diagnostic);
    }

    /**
     * The shared ending of both completion paths. It clears only the pending flag, stores the
     * summary and deletes the pid marker, so the next session cannot pick up this pid.
     */
    private static String finishPendingSession(
            Context context, SharedPreferences prefs, int launchPid,
            String target, String diagnostic) {
        String summary = "target=" + target + " | " + diagnostic;
        append(context, "GAME_RETURN_DETECTED launchPid=" + launchPid
                + " currentPid=" + android.os.Process.myPid() + " " + summary);
        prefs.edit()
                .putBoolean(KEY_PENDING, false)
                .putString(KEY_LAST_SUMMARY, summary)
                .apply();
        deleteGameProcessMarker(context);
        return summary;
    }

    /**
     * A marker is accepted only with pid > 0 and a write time between launch - 5 s and now + 5 s.
     * For a launch at 100,000, a write at 97,000 passes and a write at 90,000 is treated as stale.
     */
    private static int resolveGameProcessPid(Context context,
                                             SharedPreferences prefs) {
        File dir = context.getExternalFilesDir(null);
        File marker = dir == null ? null : new File(dir, GAME_PROCESS_FILE);
        if (marker != null && marker.isFile()) {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(marker))) {
                // A missing line makes readLine return null, and parseInt then throws
                // NumberFormatException, which falls through to the stored pid.
                int markerPid = Integer.parseInt(reader.readLine());
                long markerWriteTime =
                        Long.parseLong(reader.readLine());
                long launchTime =
                        prefs.getLong(KEY_START_TIME, 0L);
                long now = System.currentTimeMillis();
                if (markerPid > 0
                        && markerWriteTime
                        >= launchTime - 5_000L
                        && markerWriteTime
                        <= now + 5_000L) {
                    return markerPid;
                }
            } catch (IOException | NumberFormatException ignored) { }
        }
        // Falls back to the pid recorded by beginGameLaunch, or -1 when none was stored.
        return prefs.getInt(KEY_START_PID, -1);
    }

    private static void deleteGameProcessMarker(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return;
        File marker = new File(dir, GAME_PROCESS_FILE);
        if (marker.isFile() && !marker.delete()) {
            append(context, "GAME_PROCESS_MARKER_DELETE_FAILED");
        }
    }

    /**
     * Needs API 30. On older versions, or without ActivityManager, it returns a final text instead
     * of the sentinel, so the session ends there.
     */
    private static String findSystemExitReason(Context context, int launchPid,
                                               long startTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "El proceso cambió y esta versión de Android no expone ApplicationExitInfo.";
        }
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return "El proceso cambió; ActivityManager no está disponible.";
        String packageName = context.getPackageName();
        // Un PID no válido consulta el historial de todos los procesos del paquete.
        List<ApplicationExitInfo> history = activityManager.getHistoricalProcessExitReasons(
                packageName, launchPid > 0 ? launchPid : 0, 8);
        long now = System.currentTimeMillis();
        ApplicationExitInfo selected = null;
        for (ApplicationExitInfo item : history) {
            long timestamp = item.getTimestamp();
            // Keeps the newest record stamped within 5 s before the start and 5 s after now. With
            // a start of 50,000, anything before 45,000 belongs to an earlier session.
            if (timestamp >= startTime - 5_000L
                    && timestamp <= now + 5_000L
                    && (selected == null || timestamp > selected.getTimestamp())) {
                selected = item;
            }
        }
        if (selected == null) {
            // Android puede publicar la entrada del historial con retraso;
            // el llamador recibe el marcador de pendiente y puede reintentar.
            return EXIT_INFO_PENDING;
        }
        saveSystemTrace(context, selected);
        // The status is stored as the signal only for the signaled and native-crash reasons. Every
        // other reason stores 0, which buildUploadPayload may then fill from a crash log line.
        preferences(context).edit()
                .putString(KEY_EXIT_REASON, reasonName(selected.getReason()))
                .putInt(KEY_EXIT_STATUS, selected.getStatus())
                .putInt(KEY_EXIT_SIGNAL,
                        selected.getReason()
                                == ApplicationExitInfo.REASON_SIGNALED
                                || selected.getReason()
                                == ApplicationExitInfo.REASON_CRASH_NATIVE
                                ? selected.getStatus() : 0)
                .putLong(KEY_EXIT_PSS, selected.getPss())
                .putLong(KEY_EXIT_RSS, selected.getRss())
                .apply();
        String description = selected.getDescription();
        // ApplicationExitInfo reports PSS and RSS in kilobytes, hence the Kb suffixes.
        return "Android reason=" + reasonName(selected.getReason())
                + " status=" + selected.getStatus()
                + " importance=" + selected.getImportance()
                + " pssKb=" + selected.getPss()
                + " rssKb=" + selected.getRss()
                + (description == null || description.isEmpty()
                ? "" : " description=" + description);
    }

    /**
     * These names are matched as text later: shouldOfferCrashReport looks for EXIT_SELF and
     * USER_*, and normalizeReportKind looks for NATIVE_CRASH, JAVA_CRASH, ANR, LOW_MEMORY and
     * INITIALIZATION_FAILURE. An unlisted code such as 99 becomes "UNKNOWN(99)".
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "JAVA_CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE_CRASH";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            default: return "UNKNOWN(" + reason + ")";
        }
    }

    /**
     * Returns 0 when the package lookup fails, and callers treat 0 as unknown.
     */
    private static long packageUpdateTime(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0L;
        }
    }

    /**
     * Also removes the exit fields, but leaves KEY_LAST_SUMMARY, so the previous summary stays
     * available for reports.
     */
    private static void discardPendingSession(
            Context context, SharedPreferences prefs, String reason) {
        // commit(), no apply(): el descarte queda persistido antes de continuar.
        prefs.edit()
                .putBoolean(KEY_PENDING, false)
                .remove(KEY_START_TIME)
                .remove(KEY_START_PID)
                .remove(KEY_START_PACKAGE_UPDATE_TIME)
                .remove(KEY_TARGET)
                .remove(KEY_EXIT_REASON)
                .remove(KEY_EXIT_STATUS)
                .remove(KEY_EXIT_SIGNAL)
                .remove(KEY_EXIT_PSS)
                .remove(KEY_EXIT_RSS)
                .commit();
        append(context, "GAME_SESSION_DISCARDED reason=" + reason);
    }

    /**
     * Copies at most 64 KiB of the trace. Reads of 30 KiB give 30, 60 and then min(30, 4) = 4, so
     * 64 KiB is written. With no trace stream, the file removed at launch stays absent.
     */
    private static void saveSystemTrace(Context context, ApplicationExitInfo info) {
        try (InputStream input = info.getTraceInputStream()) {
            if (input == null) return;
            File dir = context.getExternalFilesDir(null);
            if (dir == null) return;
            File output = new File(dir, EXIT_TRACE_FILE);
            try (FileOutputStream stream = new FileOutputStream(output, false)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                int written = 0;
                while ((read = input.read(buffer)) != -1
                        && written < 64 * 1024) {
                    int allowed = Math.min(read, 64 * 1024 - written);
                    stream.write(buffer, 0, allowed);
                    written += allowed;
                }
            }
        } catch (IOException error) {
            append(context, "SYSTEM_EXIT_TRACE unavailable: " + error.getMessage());
        }
    }

    /**
     * Overwrites the same text file on each call. It holds the last 16 KiB of lifecycle events,
     * the last 64 KiB of the native log and the first 48 KiB of the exit trace, each redacted.
     */
    public static File buildReport(Context context) throws IOException {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) throw new IOException("Android no habilitó el almacenamiento de diagnósticos.");
        File report = new File(dir, REPORT_FILE);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(report, false))) {
            writer.write("SAMPGO DIAGNOSTIC\n");
            writer.write("version=1.0.9.9-newgamers-pool-fix code=199\n");
            writer.write("device=" + Build.MANUFACTURER + " " + Build.MODEL
                    + " sdk=" + Build.VERSION.SDK_INT + "\n");
            writer.write("lastSummary=" + preferences(context)
                    .getString(KEY_LAST_SUMMARY, "none") + "\n");
            appendTail(writer, new File(dir, EVENT_FILE), 16 * 1024);
            appendTail(writer, new File(dir, "samp_log.txt"), 64 * 1024);
            appendHead(writer, new File(dir, EXIT_TRACE_FILE), 48 * 1024);
        }
        return report;
    }

    /**
     * Building the payload also writes preferences, because it creates or reuses the report id and
     * the install id. An override summary is used only when it is not blank after trimming.
     */
    public static JSONObject buildUploadPayload(
            Context context, String requestedKind,
            String summaryOverride, String userExplanation)
            throws IOException, JSONException {
        SharedPreferences prefs = preferences(context);
        File dir = context.getExternalFilesDir(null);
        if (dir == null) throw new IOException("Android no habilitó el almacenamiento de diagnósticos.");
        String lifecycle = readTail(new File(dir, EVENT_FILE), 16 * 1024);
        String nativeLog = readTail(new File(dir, "samp_log.txt"), 64 * 1024);
        // Only the part of the log from the last session-start marker is searched for the kind and
        // the crash line, while reportText carries the whole 64 KiB tail.
        String sessionLog = currentSessionLog(nativeLog);
        String systemTrace = readHead(new File(dir, EXIT_TRACE_FILE), 48 * 1024);
        String summary = prefs.getString(KEY_LAST_SUMMARY, "");
        String effectiveSummary = summaryOverride == null
                || summaryOverride.trim().isEmpty()
                ? summary : summaryOverride.trim();
        // The kind is inferred from the stored summary, not the override, so a user-typed summary
        // cannot change the detected category.
        String kind = normalizeReportKind(requestedKind, summary, sessionLog);
        String exitReason = prefs.getString(KEY_EXIT_REASON, "");
        int nativeSignal = prefs.getInt(KEY_EXIT_SIGNAL, 0);
        // For a native crash, the last SAMPGO_CRASH line of this session (else its last LSRP_CRASH
        // line) replaces the summary. Its signal is used only when ApplicationExitInfo gave none.
        if ("native_crash".equals(kind)) {
            String crashLine = findLastLineContaining(sessionLog, "SAMPGO_CRASH");
            if (crashLine.isEmpty()) crashLine = findLastLineContaining(sessionLog, "LSRP_CRASH");
            if (!crashLine.isEmpty()) {
                if (nativeSignal == 0) {
                    nativeSignal = extractInteger(crashLine, "signal=");
                }
                effectiveSummary = crashLine;
            }
            // A native crash found only in the log still gets an exit reason when Android gave
            // none.
            if (exitReason.isEmpty()) exitReason = "NATIVE_CRASH";
        }

        JSONObject app = new JSONObject();
        app.put("version", "1.0.9.9-newgamers-pool-fix");
        app.put("versionCode", 199);
        app.put("packageName", context.getPackageName());

        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("abi", String.join(",", Build.SUPPORTED_ABIS));
        device.put("locale", Locale.getDefault().toLanguageTag());

        JSONObject crash = new JSONObject();
        crash.put("exitReason", exitReason);
        crash.put("signal", nativeSignal);
        crash.put("exitStatus", prefs.getInt(KEY_EXIT_STATUS, 0));
        crash.put("pssKb", prefs.getLong(KEY_EXIT_PSS, 0L));
        crash.put("rssKb", prefs.getLong(KEY_EXIT_RSS, 0L));

        JSONObject metadata = new JSONObject();
        metadata.put("pendingSession", prefs.getBoolean(KEY_PENDING, false));
        metadata.put("launchPid", prefs.getInt(KEY_START_PID, -1));
        metadata.put("currentPid", android.os.Process.myPid());
        metadata.put("hasLifecycleLog", !lifecycle.isEmpty());
        metadata.put("hasNativeLog", !nativeLog.isEmpty());
        metadata.put("hasSystemTrace", !systemTrace.isEmpty());

        JSONObject payload = new JSONObject();
        payload.put("schemaVersion", 1);
        // The same id also names the outbox file, so it must be a valid file name.
        payload.put("clientReportId", getOrCreateReportIdentifier(prefs, kind));
        payload.put("installId", getOrCreateIdentifier(prefs, KEY_INSTALL_ID));
        payload.put("kind", kind);
        // Uses the launch time of the recorded session, and the current time when none is stored.
        payload.put("occurredAt", formatIsoTimestamp(
                prefs.getLong(KEY_START_TIME, System.currentTimeMillis())));
        payload.put("playerName", readPlayerName(context));
        payload.put("lifecyclePhase", lastLifecyclePhase(lifecycle));
        payload.put("app", app);
        payload.put("device", device);
        payload.put("crash", crash);
        payload.put("summary", redactSensitive(effectiveSummary));
        // La explicación del usuario se limita a 1000 caracteres.
        payload.put("userExplanation", limitCharacters(redactSensitive(userExplanation), 1000));
        payload.put("reportText", redactSensitive(
                "===== sampgo_lifecycle.txt =====\n" + lifecycle
                        + "\n===== samp_log.txt =====\n" + nativeLog
                        + "\n===== sampgo_system_exit_trace.txt =====\n" + systemTrace));
        payload.put("metadata", metadata);
        return payload;
    }

    /**
     * Dropping the pending id forces a fresh UUID, so this report gets its own outbox file instead
     * of reusing an earlier report's id and file name.
     */
    public static JSONObject queueUploadPayload(
            Context context, String requestedKind,
            String summaryOverride, String userExplanation) throws Exception {
        // Un informe nuevo descarta el identificador pendiente anterior
        // para recibir un clientReportId propio.
        preferences(context).edit()
                .remove(KEY_PENDING_REPORT_ID)
                .remove(KEY_PENDING_REPORT_KIND)
                .commit();

        JSONObject payload = buildUploadPayload(context,
                requestedKind, summaryOverride, userExplanation);
        persistUploadPayload(context, payload);
        return payload;
    }

    /**
     * Returns null when no pending id is stored. For a stored kind that normalizeReportKind
     * accepts unchanged, getOrCreateReportIdentifier reuses the stored id, so the recovered report
     * keeps its clientReportId.
     */
    public static JSONObject queueLegacyPendingUpload(
            Context context) throws Exception {
        SharedPreferences prefs = preferences(context);
        String legacyId = prefs.getString(KEY_PENDING_REPORT_ID, "");
        if (legacyId == null || legacyId.trim().isEmpty()) return null;

        JSONObject payload = buildUploadPayload(context,
                prefs.getString(KEY_PENDING_REPORT_KIND, "manual_diagnostic"),
                prefs.getString(KEY_LAST_SUMMARY,
                        "Informe pendiente recuperado de una versión anterior del launcher."),
                "");
        persistUploadPayload(context, payload);
        append(context, "DIAGNOSTIC_LEGACY_RECOVERED id="
                + payload.optString("clientReportId", ""));
        return payload;
    }

    /**
     * The size is checked before any file is touched, so an oversized payload throws
     * IllegalStateException and leaves the outbox unchanged. The write goes to a .tmp file, is
     * synced, then renamed, and the outbox is trimmed afterwards.
     */
    private static void persistUploadPayload(
            Context context, JSONObject payload) throws Exception {
        String reportId = payload.getString("clientReportId");
        String serialized = payload.toString();
        if (serialized.getBytes(StandardCharsets.UTF_8).length
                > MAX_QUEUED_REPORT_BYTES) {
            throw new IllegalStateException(
                    "El diagnóstico supera el tamaño permitido.");
        }

        synchronized (FILE_LOCK) {
            File outbox = requireUploadOutbox(context);
            File finalFile = new File(outbox, reportId + UPLOAD_FILE_SUFFIX);
            File temporaryFile = new File(outbox,
                    reportId + UPLOAD_FILE_SUFFIX + ".tmp");
            try (FileOutputStream output = new FileOutputStream(
                    temporaryFile, false);
                 OutputStreamWriter writer = new OutputStreamWriter(
                         output, StandardCharsets.UTF_8)) {
                writer.write(serialized);
                writer.flush();
                output.getFD().sync();
            }
            if (!temporaryFile.renameTo(finalFile)) {
                throw new IOException("No se pudo guardar el informe para reintentar.");
            }
            trimUploadOutbox(context, outbox);
        }
        append(context, "DIAGNOSTIC_QUEUED id=" + reportId);
    }

    /**
     * Returns the oldest report that parses. Unparseable files are renamed out of the .json
     * pattern and the loop moves on. It returns null when the outbox is missing or every file is
     * corrupt. Files stay in place until markReportUploaded removes them.
     */
    public static JSONObject getOldestQueuedUpload(Context context) {
        synchronized (FILE_LOCK) {
            File outbox = getUploadOutbox(context);
            if (outbox == null) return null;
            for (File report : listQueuedReports(outbox)) {
                try {
                    // Los informes en cola no superan MAX_QUEUED_REPORT_BYTES.
                    String serialized = readTail(report,
                            MAX_QUEUED_REPORT_BYTES);
                    return new JSONObject(serialized);
                } catch (Exception corrupt) {
                    preserveCorruptReport(context, report);
                }
            }
            return null;
        }
    }

    /**
     * Does not create the directory. When it is missing, the answer is false.
     */
    public static boolean hasQueuedUpload(Context context) {
        synchronized (FILE_LOCK) {
            File outbox = getUploadOutbox(context);
            return outbox != null && listQueuedReports(outbox).length > 0;
        }
    }

    /**
     * Also counts a pending id stored in preferences without an outbox file, which
     * queueLegacyPendingUpload can rebuild.
     */
    public static boolean hasPendingUpload(Context context) {
        String legacyId = preferences(context)
                .getString(KEY_PENDING_REPORT_ID, "");
        return hasQueuedUpload(context)
                || (legacyId != null && !legacyId.trim().isEmpty());
    }

    /**
     * A null or blank id skips the file deletion but still logs success. The preference id is
     * cleared only when it equals the uploaded id.
     */
    public static void markReportUploaded(
            Context context, String clientReportId) {
        String reportId = clientReportId == null
                ? "" : clientReportId.trim();
        if (!reportId.isEmpty()) {
            synchronized (FILE_LOCK) {
                File outbox = getUploadOutbox(context);
                if (outbox != null) {
                    File uploaded = new File(outbox,
                            reportId + UPLOAD_FILE_SUFFIX);
                    if (uploaded.isFile() && !uploaded.delete()) {
                        append(context, "DIAGNOSTIC_OUTBOX_DELETE_FAILED id="
                                + reportId);
                    }
                }
            }
        }

        SharedPreferences prefs = preferences(context);
        if (reportId.equals(prefs.getString(KEY_PENDING_REPORT_ID, ""))) {
            prefs.edit()
                    .remove(KEY_PENDING_REPORT_ID)
                    .remove(KEY_PENDING_REPORT_KIND)
                    .apply();
        }
        append(context, "DIAGNOSTIC_UPLOAD_OK id=" + reportId);
    }

    /**
     * Used by the write path: creates the outbox when needed and throws if that fails.
     * getUploadOutbox, for the read paths, returns null instead.
     */
    private static File requireUploadOutbox(Context context)
            throws IOException {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            throw new IOException("Android no habilitó el almacenamiento de diagnósticos.");
        }
        File outbox = new File(dir, UPLOAD_OUTBOX_DIR);
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("No se pudo preparar la cola de diagnósticos.");
        }
        return outbox;
    }

    private static File getUploadOutbox(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return null;
        File outbox = new File(dir, UPLOAD_OUTBOX_DIR);
        return outbox.isDirectory() ? outbox : null;
    }

    /**
     * Names ending in .tmp or .corrupt-<time> do not end with .json, so half-written and
     * quarantined files are never listed.
     */
    private static File[] listQueuedReports(File outbox) {
        File[] reports = outbox.listFiles((directory, name) ->
                name.endsWith(UPLOAD_FILE_SUFFIX));
        if (reports == null) return new File[0];
        // Los identificadores son UUID aleatorios; se ordena por fecha de
        // modificación, del más antiguo al más reciente.
        Arrays.sort(reports, Comparator.comparingLong(File::lastModified));
        return reports;
    }

    /**
     * With 34 files the excess is 2, so indices 0 and 1, the oldest, are deleted. The report just
     * renamed has the newest modification time and survives. With 32 or fewer, the loop does
     * nothing.
     */
    private static void trimUploadOutbox(Context context, File outbox) {
        File[] reports = listQueuedReports(outbox);
        int excess = reports.length - MAX_QUEUED_REPORTS;
        for (int index = 0; index < excess; index++) {
            String name = reports[index].getName();
            if (reports[index].delete()) {
                append(context, "DIAGNOSTIC_OUTBOX_TRIMMED file=" + name);
            }
        }
    }

    /**
     * The timestamp suffix keeps the names of several quarantined copies of the same report
     * distinct.
     */
    private static void preserveCorruptReport(Context context, File report) {
        File corrupt = new File(report.getParentFile(),
                report.getName() + ".corrupt-" + System.currentTimeMillis());
        boolean preserved = report.renameTo(corrupt);
        append(context, "DIAGNOSTIC_OUTBOX_CORRUPT file="
                + report.getName() + " preserved=" + preserved);
    }

    /**
     * Null or empty input gives true. A finish inside the same process gives false. EXIT_SELF
     * needs a non-zero status: "Android reason=EXIT_SELF status=1" gives true and status=0 gives
     * false. A user request or stop gives false, and every other text gives true.
     */
    public static boolean shouldOfferCrashReport(String diagnostic) {
        String value = diagnostic == null ? "" : diagnostic.toUpperCase(Locale.US);
        if (value.contains("ACTIVITY DE GTA TERMINÓ DENTRO DEL MISMO PROCESO")) {
            return false;
        }
        if (value.contains("ANDROID REASON=EXIT_SELF")) {
            return extractInteger(value, "STATUS=") != 0;
        }
        return !value.contains("ANDROID REASON=USER_REQUESTED")
                && !value.contains("ANDROID REASON=USER_STOPPED");
    }

    /**
     * Copies the last maxBytes of the file. A 20 KiB file with a 16 KiB limit is read from offset
     * 4 KiB. A missing file writes "(missing)" under its header.
     */
    private static void appendTail(BufferedWriter writer, File file,
                                   int maxBytes) throws IOException {
        writer.write("\n===== " + file.getName() + " =====\n");
        if (!file.isFile()) {
            writer.write("(missing)\n");
            return;
        }
        long offset = Math.max(0L, file.length() - maxBytes);
        byte[] bytes = new byte[(int) (file.length() - offset)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            input.readFully(bytes);
        }
        writer.write(redactSensitive(new String(bytes, StandardCharsets.UTF_8)));
        writer.write('\n');
    }

    private static void appendHead(BufferedWriter writer, File file, int maxBytes)
            throws IOException {
        writer.write("\n===== " + file.getName() + " =====\n");
        if (!file.isFile()) {
            writer.write("(missing)\n");
            return;
        }
        writer.write(redactSensitive(readHead(file, maxBytes)));
        writer.write('\n');
    }

    /**
     * Returns "" for a null, missing or empty file. Otherwise it reads the first min(length,
     * maxBytes) bytes.
     */
    private static String readHead(File file, int maxBytes) throws IOException {
        if (file == null || !file.isFile() || file.length() <= 0L) return "";
        byte[] bytes = new byte[(int) Math.min(file.length(), maxBytes)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Same empty cases as readHead. A 300-byte file with a 100-byte limit returns bytes 200 to
     * 299.
     */
    private static String readTail(File file, int maxBytes) throws IOException {
        if (file == null || !file.isFile() || file.length() <= 0L) return "";
        long offset = Math.max(0L, file.length() - maxBytes);
        byte[] bytes = new byte[(int) (file.length() - offset)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            input.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Limita por cantidad de caracteres, no por bytes.
     */
    static String limitCharacters(String value, int maxCharacters) {
        // A null value or a limit of zero or less gives "". Length is counted in UTF-16 units.
        if (value == null || maxCharacters <= 0) return "";
        if (value.length() <= maxCharacters) return value;
        return value.substring(0, maxCharacters);
    }

    private static String normalizeReportKind(
            String requestedKind, String summary, String sessionLog) {
        // An accepted requested kind wins. Anything else, including null, falls through to text
        // evidence.
        String kind = requestedKind == null
                ? "" : requestedKind.trim().toLowerCase(Locale.US);
        switch (kind) {
            case "native_crash":
            case "java_crash":
            case "anr":
            case "low_memory":
            case "initialization_failure":
            case "unexpected_exit":
            case "manual_diagnostic":
                return kind;
            default:
                break;
        }

        // The checks run in order and the first match wins. A summary of "Android
        // reason=NATIVE_CRASH status=11" gives native_crash before the ANR or memory checks are
        // reached. No match gives manual_diagnostic.
        String evidence = (summary + "\n" + sessionLog)
                .toUpperCase(Locale.US);
        if (evidence.contains("NATIVE_CRASH")
                || evidence.contains("SAMPGO_CRASH")
                || evidence.contains("LSRP_CRASH")) {
            return "native_crash";
        }
        if (evidence.contains("JAVA_CRASH")
                || evidence.contains("JAVA_UNCAUGHT")) {
            return "java_crash";
        }
        if (evidence.contains("ANR")) return "anr";
        if (evidence.contains("LOW_MEMORY")) return "low_memory";
        if (evidence.contains("INITIALIZATION_FAILURE")) {
            return "initialization_failure";
        }
        return "manual_diagnostic";
    }

    /**
     * Cuts from whichever session-start marker appears later. Markers at 100 and 5,000 give the
     * text from 5,000 on. When neither marker is present the result is "", so detection then
     * relies on the summary alone.
     */
    private static String currentSessionLog(String nativeLog) {
        if (nativeLog == null || nativeLog.isEmpty()) return "";
        int currentMarker = Math.max(
                nativeLog.lastIndexOf("SAMPGO_SESSION_START"),
                nativeLog.lastIndexOf("LSRP_SESSION_START"));
        return currentMarker < 0 ? "" : nativeLog.substring(currentMarker);
    }

    /**
     * Returns the trimmed full line around the last occurrence. For "a\nb SIG c\nd" with needle
     * "SIG", the result is "b SIG c".
     */
    private static String findLastLineContaining(String text, String needle) {
        int index = text.lastIndexOf(needle);
        if (index < 0) return "";
        int lineStart = text.lastIndexOf('\n', index);
        int lineEnd = text.indexOf('\n', index);
        return text.substring(lineStart < 0 ? 0 : lineStart + 1,
                lineEnd < 0 ? text.length() : lineEnd).trim();
    }

    /**
     * Reads '-' and digits right after the first occurrence of the key. "signal=11 x" gives 11.
     * "signal=abc", "signal=1-2" and values past int range all fail to parse and give 0.
     */
    private static int extractInteger(String text, String key) {
        int keyIndex = text.indexOf(key);
        if (keyIndex < 0) return 0;

        int start = keyIndex + key.length();
        int end = start;
        while (end < text.length()
                && (text.charAt(end) == '-'
                || Character.isDigit(text.charAt(end)))) {
            end++;
        }
        try {
            return Integer.parseInt(text.substring(start, end));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * commit() stores the new UUID at once, so later calls return the same install id.
     */
    private static String getOrCreateIdentifier(
            SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    /**
     * With pending kind "anr" and id X, a call for "native_crash" creates id Y and stores it with
     * the new kind. A later "anr" call then gets a new id as well.
     */
    private static String getOrCreateReportIdentifier(
            SharedPreferences prefs, String kind) {
        String pendingKind =
                prefs.getString(KEY_PENDING_REPORT_KIND, "");
        String value =
                prefs.getString(KEY_PENDING_REPORT_ID, "");
        if (value == null || value.isEmpty()
                || !kind.equals(pendingKind)) {
            value = UUID.randomUUID().toString();
            // Persistir identidad y categoría juntas, para que un
            // diagnóstico posterior con otra categoría no reutilice
            // un clientReportId ajeno.
            prefs.edit()
                    .putString(KEY_PENDING_REPORT_ID, value)
                    .putString(KEY_PENDING_REPORT_KIND, kind)
                    .commit();
        }
        return value;
    }

    /**
     * Reads the name key of the [client] section. A missing directory, file or key gives "", and
     * so does an IOException.
     */
    private static String readPlayerName(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) return "";
            File settings = new File(dir, "SAMP/settings.ini");
            if (!settings.isFile()) return "";
            Wini ini = new Wini(settings);
            String nick = ini.get("client", "name");
            return nick == null ? "" : nick.trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Returns the last non-blank line, redacted and cut to 80 characters. That length includes the
     * 23-character timestamp and the space that append puts before each event.
     */
    private static String lastLifecyclePhase(String lifecycle) {
        String[] lines = lifecycle.split("\\r?\\n");
        for (int index = lines.length - 1; index >= 0; index--) {
            String line = lines[index].trim();
            if (!line.isEmpty()) {
                line = redactSensitive(line);
                return line.substring(0, Math.min(80, line.length()));
            }
        }
        return "";
    }

    /**
     * "Authorization: Bearer abc" becomes "Authorization: [REDACTADO]". "token=abc, x" becomes
     * "token=[REDACTADO], x". "?key=abc&x=1" becomes "?key=[REDACTADO]&x=1". A null value gives
     * "".
     */
    static String redactSensitive(String value) {
        if (value == null) return "";
        return value
                .replaceAll("(?i)(authorization\\s*[:=]\\s*)(?:bearer\\s+)?[^\\s,;]+",
                        "$1[REDACTADO]")
                .replaceAll("(?i)((?:[\\\"']?(?:password|passwd|clave|token|secret|cookie|session)"
                                + "[\\\"']?)\\s*[:=]\\s*)"
                                + "(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\r\\n,;}]+)",
                        "$1[REDACTADO]")
                .replaceAll("(?i)([?&](?:access_token|token|key|secret|password)=)[^&#\\s]+",
                        "$1[REDACTADO]");
    }

    /**
     * Formats in the default time zone with its offset, for example +02:00, or Z at UTC. A value
     * of zero or less uses the current time.
     */
    private static String formatIsoTimestamp(long value) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                Locale.US).format(new Date(value > 0L
                ? value : System.currentTimeMillis()));
    }

    /**
     * Drops the message when external storage is unavailable and ignores write errors, so logging
     * never throws into callers, including the uncaught-exception handler.
     */
    private static void append(Context context, String message) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return;
        synchronized (FILE_LOCK) {
            File events = new File(dir, EVENT_FILE);
            trimEventFile(events);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(events, true))) {
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date());
                writer.write(timestamp + " " + message);
                writer.newLine();
                // The same timestamped line is also handed to the unified session file.
                UnifiedDiagnosticSystem.appendSessionFile(
                        context, "lifecycle.txt", timestamp + " " + message);
            } catch (IOException ignored) { }
        }
    }

    /**
     * Once the file passes 256 KiB it is rewritten with only its last 128 KiB, so its size stays
     * between those bounds. The kept text starts wherever the 128 KiB cut falls.
     */
    private static void trimEventFile(File events) {
        if (!events.isFile() || events.length() <= 256 * 1024) return;
        try {
            String recent = readTail(events, 128 * 1024);
            try (BufferedWriter writer =
                         new BufferedWriter(new FileWriter(events, false))) {
                writer.write(recent);
                if (!recent.endsWith("\n")) writer.newLine();
            }
        } catch (IOException ignored) { }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
