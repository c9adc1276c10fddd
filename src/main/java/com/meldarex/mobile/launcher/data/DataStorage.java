/*
 * Maps relative data paths to files under a game root or its staging area, refusing any that would
 * land outside, and decides when a staged download is complete. commitVerified takes a staged
 * source and a final destination, checks the size and then the optional hash, and replaces the
 * destination.
 */
package com.meldarex.mobile.launcher.data;

import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resolves data paths inside the game directory and its staging area, and
 * moves staged files into place once their size (and SHA-256, when declared)
 * match the declared values.
 */
public final class DataStorage {
    public static final String STAGING_DIRECTORY = ".download-staging";

    private DataStorage() {
    }

    public static File resolveFinal(File rootDirectory, String relativePath) throws IOException {
        return resolveInside(rootDirectory, relativePath);
    }

    /**
     * For Text/a.dxt this gives root/.download-staging/Text/a.dxt.part, and containment is checked
     * against the staging root.
     */
    public static File resolveStaging(File rootDirectory, String relativePath) throws IOException {
        File stagingRoot = new File(rootDirectory, STAGING_DIRECTORY);
        return resolveInside(stagingRoot, relativePath + ".part");
    }

    private static File resolveInside(File rootDirectory, String relativePath) throws IOException {
        if (relativePath == null || relativePath.trim().isEmpty()) {
            throw new IOException("Empty data path");
        }
        // Backslashes become slashes first, so ..\x is normalized and refused just like ../x.
        String normalizedPath = relativePath.replace('\\', '/');
        if (normalizedPath.startsWith("/")) {
            throw new IOException("Absolute data path is not allowed: " + relativePath);
        }
        Path root = rootDirectory.getCanonicalFile().toPath();
        // normalize collapses dot segments, so a/../b resolves to root/b and is accepted, while
        // ../x lands beside the root and is refused. Path.startsWith compares whole name elements,
        // so a sibling named rootx does not pass.
        Path resolved = root.resolve(normalizedPath).normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException("Data path escapes the game directory: " + relativePath);
        }
        return resolved.toFile();
    }

    public static void ensureParent(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent == null) {
            throw new IOException("File has no parent: " + file);
        }
        // The final isDirectory check accepts a directory that another thread created between the
        // exists and mkdirs calls.
        if (!parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create directory: " + parent);
        }
    }

    public static boolean isComplete(File file, FilesData declaredFile) throws IOException {
        // The size is checked first, so a wrong-size file is never hashed. An empty declared hash
        // means the size alone decides, and hex case is ignored.
        if (!file.isFile() || file.length() != declaredFile.getSize()) return false;
        String expectedSha256 = declaredFile.getSha256();
        return expectedSha256.isEmpty() || expectedSha256.equalsIgnoreCase(sha256(file));
    }

    /**
     * Verifies a staged file and moves it into final storage, atomically when
     * the file system supports it.
     */
    public static void commitVerified(File source, File destination, FilesData declaredFile) throws IOException {
        if (!isComplete(source, declaredFile)) {
            throw new IOException("Downloaded file failed verification: " + declaredFile.getPath());
        }
        ensureParent(destination);
        // A failed check leaves the staged file where it is. When an atomic move is not supported,
        // for example across file systems, the file is still moved and still replaces the
        // destination, only without that guarantee.
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static long availableBytes(File anyPathInsideStorage) {
        return new StatFs(anyPathInsideStorage.getAbsolutePath()).getAvailableBytes();
    }

    /**
     * Reads the file in 128 KiB chunks and returns 64 lowercase hex digits; masking with 0xff
     * turns a byte of -1 into ff instead of a sign-extended ffffffff.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 is unavailable", unavailable);
        }
        byte[] buffer = new byte[128 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }
}
