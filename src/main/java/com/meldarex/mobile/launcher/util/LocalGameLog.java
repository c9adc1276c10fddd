package com.meldarex.mobile.launcher.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class LocalGameLog {
    public static final int DEFAULT_PREVIEW_BYTES = 256 * 1024;

    private LocalGameLog() {
    }

    public static File resolve(@NonNull Context context) throws IOException {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            throw new IOException("Android no habilitó la carpeta privada del juego.");
        }
        return new File(directory, "samp_log.txt");
    }

    @NonNull
    public static Snapshot readPreview(@NonNull Context context) throws IOException {
        return readTail(resolve(context), DEFAULT_PREVIEW_BYTES);
    }

    @NonNull
    static Snapshot readTail(@NonNull File file, int maximumBytes) throws IOException {
        if (maximumBytes <= 0) {
            throw new IllegalArgumentException("maximumBytes");
        }
        if (!file.isFile() || file.length() <= 0L) {
            throw new IOException("Todavía no hay un samp_log.txt para mostrar.");
        }

        try (RandomAccessFile randomAccess = new RandomAccessFile(file, "r")) {
            long fileLength = randomAccess.length();
            long start = Math.max(0L, fileLength - maximumBytes);
            boolean truncated = start > 0;

            // Move the start of a tail to the beginning of the next line,
            // scanning at most 4 KiB for the line break.
            if (truncated) {
                randomAccess.seek(start);
                final int alignmentLimit = 4 * 1024;
                for (int scanned = 0; scanned < alignmentLimit; scanned++) {
                    int value = randomAccess.read();
                    if (value < 0) {
                        break;
                    }
                    if (value == '\n') {
                        start = randomAccess.getFilePointer();
                        break;
                    }
                }
            }

            randomAccess.seek(start);
            int bytesToRead = (int) Math.min(maximumBytes, Math.max(0L, fileLength - start));
            byte[] bytes = new byte[bytesToRead];
            int read = 0;
            while (read < bytes.length) {
                int count = randomAccess.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            if (read != bytes.length) {
                bytes = Arrays.copyOf(bytes, read);
            }
            // Replace NUL characters with spaces.
            String text = new String(bytes, StandardCharsets.UTF_8)
                    .replace('\u0000', ' ');
            return new Snapshot(
                    file,
                    text,
                    fileLength,
                    read,
                    truncated,
                    file.lastModified()
            );
        }
    }

    @NonNull
    public static Intent createShareIntent(@NonNull Context context, @NonNull File file) {
        Uri uri = FileProvider.getUriForFile(
                context,
                "com.sampgo.mobile.provider",
                file
        );
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, "samp_log.txt - SampGo");
        send.setClipData(ClipData.newUri(
                context.getContentResolver(),
                "samp_log.txt",
                uri
        ));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    public static final class Snapshot {
        @NonNull
        public final File file;
        @NonNull
        public final String text;
        public final long originalBytes;
        public final int previewBytes;
        public final boolean truncated;
        public final long modifiedAtMillis;

        Snapshot(
                @NonNull File file,
                @NonNull String text,
                long originalBytes,
                int previewBytes,
                boolean truncated,
                long modifiedAtMillis
        ) {
            this.file = file;
            this.text = text;
            this.originalBytes = originalBytes;
            this.previewBytes = previewBytes;
            this.truncated = truncated;
            this.modifiedAtMillis = modifiedAtMillis;
        }
    }
}
