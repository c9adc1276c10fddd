/*
 * Reads and writes one JSON snapshot file per source under the app's private files directory, and
 * leaves the format to ServerDirectorySnapshot. Neither method lets an error escape: save gives up
 * silently, and load returns null, which the repository treats as having no cache.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.util.AtomicFile;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;

final class ServerDirectorySnapshotStore {

    /**
     * Checked against the encoded length before writing, and against file size and characters read
     * when loading.
     */
    static final int MAX_FILE_CHARS = 3_000_000;

    private final File directory;

    ServerDirectorySnapshotStore(Context context) {
        directory = new File(
            context.getApplicationContext().getFilesDir(), "server-directory");
    }

    void save(String source, ArrayList<SAMPServerInfo> servers,
              long timestamp) {
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return;
            }
            String encoded = ServerDirectorySnapshot.encode(
                source, timestamp, servers);
            // An oversized encoding is never written, so any earlier file stays in place.
            if (encoded.length() > MAX_FILE_CHARS) return;
            // AtomicFile replaces the target only in finishWrite, and failWrite restores the
            // previous file, so a failed write leaves the last good snapshot readable.
            AtomicFile atomicFile = new AtomicFile(file(source));
            FileOutputStream out = null;
            try {
                out = atomicFile.startWrite();
                out.write(encoded.getBytes(StandardCharsets.UTF_8));
                out.flush();
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                if (out != null) atomicFile.failWrite(out);
            }
        } catch (JSONException ignored) {}
    }

    ServerDirectorySnapshot load(String source) {
        File file = file(source);
        // Missing, empty or oversized files mean no cache and are never opened.
        if (!file.isFile() || file.length() <= 0
            || file.length() > MAX_FILE_CHARS) return null;
        StringBuilder contents = new StringBuilder((int) file.length());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8_192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                contents.append(buffer, 0, read);
                // Stops reading if the file holds more characters than the limit, even after the
                // length check passed.
                if (contents.length() > MAX_FILE_CHARS) return null;
            }
            // decode reports validation failures as JSONException, so these also come back as
            // null.
            return ServerDirectorySnapshot.decode(source, contents.toString());
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    private File file(String source) {
        return new File(directory, source + "-v1.json");
    }
}
