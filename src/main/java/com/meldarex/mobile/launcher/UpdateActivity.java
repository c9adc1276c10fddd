/*
 * Downloads game data listed in a JSON manifest fetched over HTTP. The update starts only when the
 * intent's mode extra names GameDataUpdate; otherwise the launcher is reopened at once. A
 * background thread reads the manifest, filters it with selectFiles, keeps the entries DataStorage
 * does not count as complete, checks free space, then downloads, verifies and commits each entry.
 * Progress reaches the views through runOnUiThread. Success ends in finishUpdate, which commits
 * the pending button-style choice and returns to MainActivity; any IOException shows its message
 * and a retry button.
 */
package com.meldarex.mobile.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.data.DataStorage;
import com.meldarex.mobile.launcher.data.FilesData;
import com.meldarex.mobile.launcher.util.GameDataPreflight;
import com.meldarex.mobile.launcher.util.GameIntegrityVerifier;
import com.meldarex.mobile.launcher.util.MobileButtonStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads the game data that is missing or incomplete, as listed by the content manifest, and
 * returns to the launcher when everything is in place.
 */
public class UpdateActivity extends AppCompatActivity {
    /**
     * The single mode; its name is the value of the mode extra checked in onCreate and sent by
     * SettingsFragment.
     */
    public enum UpdateMode { GameDataUpdate }

    /** The content manifest's address; the system property points it elsewhere. */
    static final String CONTENT_URL_PROPERTY = "sampgo.content.url";
    private static final String DEFAULT_CONTENT_URL = "https://launcher.example/gamedata/manifest.json";
    /**
     * Used as both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15_000;

    private TextView installationText;
    private TextView fileName;
    private TextView fileCount;
    private TextView filePercent;
    private ProgressBar fileProgress;
    private ProgressBar totalProgress;
    private Button retry;
    /**
     * Written on the UI thread and cleared on the worker thread, so it is volatile; it keeps a
     * second worker from starting while one runs.
     */
    private volatile boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        installationText = findViewById(R.id.installation_text);
        fileName = findViewById(R.id.fileName);
        fileCount = findViewById(R.id.fileCount);
        filePercent = findViewById(R.id.fileProgressPercent);
        fileProgress = findViewById(R.id.progressBar);
        totalProgress = findViewById(R.id.progressBar2);
        retry = findViewById(R.id.button_positive);
        // Retry reruns the whole update; entries that are already complete on disk are skipped by
        // the completeness check in runUpdate.
        retry.setOnClickListener(view -> startUpdate());
        if (UpdateMode.GameDataUpdate.name().equals(getIntent().getStringExtra("mode"))) {
            startUpdate();
        } else {
            returnToLauncher();
        }
    }

    private void startUpdate() {
        // Checked and set on the UI thread, so repeated clicks start at most one worker; the
        // finally clears it however the worker ends.
        if (running) return;
        running = true;
        retry.setVisibility(View.GONE);
        installationText.setText("Buscando archivos del juego…");
        new Thread(() -> {
            try {
                runUpdate();
                // Reached only when runUpdate returned without throwing.
                runOnUiThread(this::finishUpdate);
            } catch (IOException exception) {
                runOnUiThread(() -> showFailure(exception.getMessage()));
            } finally {
                running = false;
            }
        }, "sampgo-update").start();
    }

    private void runUpdate() throws IOException {
        File root = getExternalFilesDir(null);
        if (root == null) throw new IOException("Android no habilitó la carpeta del juego.");
        // The system property, when set, replaces the default manifest address.
        URL manifestUrl = new URL(System.getProperty(CONTENT_URL_PROPERTY, DEFAULT_CONTENT_URL));
        // selectFiles can refuse the manifest before any download or space check.
        List<FilesData> files = selectFiles(readManifest(manifestUrl),
                MobileButtonStyle.shouldDownloadTransparent(this));

        List<FilesData> pending = new ArrayList<>();
        long bytesToFetch = 0;
        for (FilesData file : files) {
            // Only incomplete entries are queued, so bytesToFetch counts just what still has to
            // come down.
            if (!DataStorage.isComplete(DataStorage.resolveFinal(root, file.getPath()), file)) {
                pending.add(file);
                bytesToFetch += file.getSize();
            }
        }
        if (bytesToFetch > DataStorage.availableBytes(root)) {
            // The size is shown in MB with integer division plus one: 157,286,400 bytes is 150 MB
            // exactly and reads as 151 MB.
            throw new IOException("No hay espacio suficiente: se necesitan "
                    + (bytesToFetch / (1024 * 1024) + 1) + " MB libres.");
        }

        // flush is reached only after every pending file has been committed.
        GameIntegrityVerifier verifier = new GameIntegrityVerifier(this, 1);
        long fetched = 0;
        for (int index = 0; index < pending.size(); index++) {
            FilesData file = pending.get(index);
            // 1-based for display, so the third of ten files reads as 3 of 10.
            int number = index + 1;
            long before = fetched;
            long total = bytesToFetch;
            runOnUiThread(() -> {
                installationText.setText("Descargando los archivos del juego");
                fileName.setText(file.getName());
                fileCount.setText(number + " de " + pending.size());
            });
            File staging = DataStorage.resolveStaging(root, file.getPath());
            File destination = DataStorage.resolveFinal(root, file.getPath());
            // The entry's url is resolved against the manifest address, so a relative url points
            // next to the manifest.
            download(new URL(manifestUrl, file.getUrl()), staging, file, before, total);
            // Advances by the manifest size, not the bytes actually read, so the next file's
            // total-progress base follows the manifest.
            fetched += file.getSize();
            // Entries without a SHA-256 skip the verifier here; commitVerified still receives the
            // entry.
            if (!file.getSha256().isEmpty() && !verifier.verifyManagedFile(staging, file)) {
                // A rejected staging file is deleted before the error is raised, so it does not
                // remain on disk.
                staging.delete();
                throw new IOException("El archivo " + file.getPath()
                        + " no coincide con el manifiesto (tamaño o SHA-256).");
            }
            try {
                // A failure here is reported with the same mismatch message, and the original
                // exception's message is not passed on.
                DataStorage.commitVerified(staging, destination, file);
            } catch (IOException mismatch) {
                staging.delete();
                throw new IOException("El archivo " + file.getPath()
                        + " no coincide con el manifiesto (tamaño o SHA-256).");
            }
            // Only entries with a hash are recorded as installed in the verifier.
            if (!file.getSha256().isEmpty()) verifier.rememberInstalled(destination, file);
        }
        verifier.flush();
    }

    /**
     * Refuses a manifest without the required game data, or without the transparent pack when it
     * is wanted; when it is not wanted, the pack's entries are left out.
     */
    static List<FilesData> selectFiles(List<FilesData> manifest, boolean transparentWanted) throws IOException {
        Set<String> paths = new HashSet<>();
        // Raw manifest paths feed both preflight checks.
        for (FilesData file : manifest) paths.add(file.getPath());
        List<String> missing = GameDataPreflight.findMissingManifestPaths(paths);
        if (!missing.isEmpty()) {
            // Only the first missing path is named in the message.
            throw new IOException("El servidor de contenido no ofrece todos los archivos del juego (falta "
                    + missing.get(0) + ").");
        }
        List<String> missingPack = MobileButtonStyle.findMissingTransparentPaths(paths);
        // A missing transparent pack is an error only when the pack is wanted.
        if (transparentWanted && !missingPack.isEmpty()) {
            throw new IOException("El servidor de contenido no ofrece el paquete transparente (falta "
                    + missingPack.get(0) + ").");
        }
        Set<String> pack = new HashSet<>();
        // Pack paths are only lowercased, while manifest paths are also turned from backslashes to
        // slashes, so a manifest entry written as A\B.PNG matches a pack path a/b.png.
        for (String path : MobileButtonStyle.transparentManifestPaths()) pack.add(path.toLowerCase(Locale.US));
        List<FilesData> selected = new ArrayList<>();
        for (FilesData file : manifest) {
            // When the pack is wanted, every entry is kept; otherwise only the pack's own entries
            // are dropped.
            if (transparentWanted || !pack.contains(file.getPath().replace('\\', '/').toLowerCase(Locale.US))) {
                selected.add(file);
            }
        }
        return selected;
    }

    private static List<FilesData> readManifest(URL url) throws IOException {
        // open throws for any non-200 status before the body is read.
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) body.write(buffer, 0, read);
            // The whole body is buffered and parsed as one UTF-8 JSON array. Each item needs name,
            // size, path and url; sha256 defaults to empty.
            JSONArray array = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            List<FilesData> files = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                files.add(new FilesData(item.getString("name"), item.getLong("size"),
                        item.getString("path"), item.getString("url"), item.optString("sha256", "")));
            }
            return files;
        } catch (JSONException malformed) {
            // JSON errors become an IOException so the worker's catch shows them like any other
            // failure.
            throw new IOException("El manifiesto del contenido no es válido.");
        } finally {
            connection.disconnect();
        }
    }

    private void download(URL url, File staging, FilesData file, long before, long total) throws IOException {
        DataStorage.ensureParent(staging);
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(staging, false)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                // Both percentages use the manifest size; if the server sends more bytes than
                // listed, percent caps the value at 100.
                int filePercentDone = percent(done, file.getSize());
                int totalPercentDone = percent(before + done, total);
                // Posts one UI update per 64 KB chunk read.
                runOnUiThread(() -> {
                    fileProgress.setProgress(filePercentDone);
                    filePercent.setText(filePercentDone + " %");
                    totalProgress.setProgress(totalPercentDone);
                });
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request; any status other than 200, including 206 or 304, is
        // treated as failure.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("El servidor de contenido respondió " + status + " para " + url.getPath());
        }
        return connection;
    }

    private static int percent(long done, long total) {
        // A total of zero or less reads as 100, so an empty file shows complete; 30 MB done of 120
        // MB gives 3000/120 = 25.
        return total <= 0 ? 100 : (int) Math.min(100, done * 100 / total);
    }

    private void showFailure(String message) {
        installationText.setText("No se pudo completar la actualización.\n" + message);
        retry.setVisibility(View.VISIBLE);
    }

    private void finishUpdate() {
        try {
            // If committing the button style fails, the update screen stays open with the error
            // and the retry button instead of returning.
            MobileButtonStyle.commitPending(this);
        } catch (IOException exception) {
            showFailure(exception.getMessage());
            return;
        }
        installationText.setText("Actualización completa");
        fileProgress.setProgress(100);
        totalProgress.setProgress(100);
        returnToLauncher();
    }

    private void returnToLauncher() {
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, so the
        // update screen does not stay on the back stack.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
