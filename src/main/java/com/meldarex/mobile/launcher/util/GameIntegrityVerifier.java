/*
 * Validates installed game files against manifest entries and scans a directory tree for
 * mod-loader directories, script or code file extensions, and links that resolve outside the tree.
 * The instance methods require a 64-character manifest SHA-256 before deferring to
 * DataStorage.isComplete or accepting a file whose size matches. findForbiddenEntry does a
 * breadth-first walk and returns the first hit as a readable relative path, or an empty string
 * when none is found. No state is kept between calls.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;

import com.meldarex.mobile.launcher.data.DataStorage;
import com.meldarex.mobile.launcher.data.FilesData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class GameIntegrityVerifier {
    /** Upper bound on entries examined by a single scan. */
    private static final int MAX_SCANNED_ENTRIES = 8192;
    /**
     * Compared against lowercased directory names, so entries must stay lowercase.
     */
    private static final Set<String> FORBIDDEN_DIRECTORIES = new HashSet<>(Arrays.asList(
            "cleo", "moonloader", "modloader", "sampfuncs", "aml"
    ));
    /**
     * Suffix-matched against lowercased file names, so entries must stay lowercase and include the
     * dot.
     */
    private static final String[] FORBIDDEN_EXTENSIONS = {
            ".asi", ".cleo", ".cs", ".csa", ".lua", ".luac",
            ".dex", ".jar", ".apk", ".so"
    };
    /**
     * Rejects a null context or a non-positive tag; neither value is stored.
     */
    public GameIntegrityVerifier(Context context, int tag) {
        if (context == null || tag <= 0) {
            throw new IllegalArgumentException("Invalid integrity verifier context");
        }
    }

    /**
     * Only the length of the trimmed, lowercased hash is checked here; the actual comparison with
     * the file is left to DataStorage.isComplete.
     */
    public boolean verifyManagedFile(File file, FilesData expected) throws IOException {
        String expectedHash = normalizeHash(expected.getSha256());
        if (expectedHash.length() != 64) {
            throw new IOException("El manifiesto no tiene SHA-256 válido para "
                    + expected.getPath());
        }
        return DataStorage.isComplete(file, expected);
    }

    /**
     * Throws when the file is absent, its size differs from the manifest, or the hash is not 64
     * characters; otherwise returns without effect.
     */
    public void rememberInstalled(File file, FilesData expected) throws IOException {
        String hash = normalizeHash(expected.getSha256());
        if (!file.isFile() || file.length() != expected.getSize() || hash.length() != 64) {
            throw new IOException("No se puede registrar un archivo no verificado: "
                    + expected.getPath());
        }
    }

    /** Returns the relative path of the first forbidden entry under root, or an empty string. */
    public static String findForbiddenEntry(File root) throws IOException {
        // Canonical paths make symlinks comparable by prefix; the trailing separator keeps a
        // sibling such as "/data/game2" from passing as inside "/data/game".
        File canonicalRoot = root.getCanonicalFile();
        String rootPrefix = canonicalRoot.getPath();
        if (!rootPrefix.endsWith(File.separator)) rootPrefix += File.separator;
        ArrayDeque<File> pending = new ArrayDeque<>();
        pending.add(canonicalRoot);
        // Counts entries across the whole walk, not per directory.
        int examined = 0;
        while (!pending.isEmpty()) {
            File directory = pending.removeFirst();
            File[] children = directory.listFiles();
            // An unreadable directory makes listFiles return null, and it is reported as an error
            // rather than treated as empty.
            if (children == null) {
                throw new IOException("No se pudo revisar " + relativePath(canonicalRoot, directory));
            }
            for (File child : children) {
                // Past 8192 entries a message is returned instead of a path; callers see a
                // non-empty result either way.
                if (++examined > MAX_SCANNED_ENTRIES) {
                    return "demasiados archivos externos (límite "
                            + MAX_SCANNED_ENTRIES + ")";
                }
                // Reject a symlink whose canonical target escapes the game root
                // before following any directory or reporting/opening a file.
                if (!child.getCanonicalFile().getPath().startsWith(rootPrefix)) {
                    return relativePath(canonicalRoot, child) + " (enlace fuera del juego)";
                }
                String name = child.getName().toLowerCase(Locale.US);
                // The escape check above runs first, so a linked directory is never queued; a
                // forbidden directory is reported without descending into it.
                if (child.isDirectory()) {
                    if (FORBIDDEN_DIRECTORIES.contains(name)) {
                        return relativePath(canonicalRoot, child);
                    }
                    // Appending at the tail while taking from the head gives breadth-first order,
                    // so a shallower hit is reported before a deeper one.
                    pending.addLast(child);
                    continue;
                }
                for (String extension : FORBIDDEN_EXTENSIONS) {
                    if (name.endsWith(extension)) {
                        return relativePath(canonicalRoot, child);
                    }
                }
            }
        }
        return "";
    }

    private static String relativePath(File root, File child) {
        try {
            // Relativizes the canonical child against the canonical root and uses '/' separators;
            // if that fails, only the bare name is returned.
            return root.toPath().relativize(child.getCanonicalFile().toPath())
                    .toString().replace(File.separatorChar, '/');
        } catch (IOException | IllegalArgumentException e) {
            return child.getName();
        }
    }

    private static String normalizeHash(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    public void flush() {}
}
