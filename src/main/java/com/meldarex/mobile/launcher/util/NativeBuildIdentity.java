/*
 * Builds an identity for the installed native library. read gets the build id through readBuildId,
 * computes a whole-file SHA-256 with sha256, and pairs both with the device's first supported ABI.
 * readBuildId checks the ELF identification bytes, reads header fields at fixed offsets through
 * readUnsigned, and passes each PT_NOTE program header's segment to parseNotes. When the file is
 * readable but has no build id, only that field becomes UNKNOWN. Any exception turns all three
 * fields into fallback values.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Reads the GNU build id and the SHA-256 digest of the installed libsamp.so,
 * together with the device's primary ABI.
 */
final class NativeBuildIdentity {
    /**
     * Caps how many bytes of one note segment parseNotes will scan, whatever size the program
     * header claims.
     */
    private static final long MAX_NOTE_BYTES = 1_048_576L;

    private NativeBuildIdentity() {
    }

    @NonNull
    static Value read(@NonNull Context context) {
        try {
            File lib = new File(
                    context.getApplicationInfo().nativeLibraryDir,
                    "libsamp.so"
            );
            return new Value(
                    readBuildId(lib),
                    sha256(lib),
                    Build.SUPPORTED_ABIS.length > 0
                            ? Build.SUPPORTED_ABIS[0] : "unknown"
            );
        } catch (Exception ignored) {
            // Any failure, from a missing library to an unknown digest algorithm, ends up here, so
            // read never throws.
            return new Value("UNKNOWN", "UNKNOWN", "unknown");
        }
    }

    @NonNull
    private static String readBuildId(@NonNull File lib) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(lib, "r")) {
            byte[] ident = new byte[16];
            // The identification block is 16 bytes, and readFully throws on a shorter file, which
            // read turns into its fallback.
            file.readFully(ident);
            if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F') {
                return "UNKNOWN";
            }
            // EI_CLASS is 1 for 32-bit and 2 for 64-bit, and any other value is rejected.
            boolean elf64 = ident[4] == 2;
            if (!elf64 && ident[4] != 1) {
                return "UNKNOWN";
            }
            // EI_DATA 1 means little-endian. readUnsigned assembles bytes lowest first, so other
            // encodings are rejected rather than misread.
            if (ident[5] != 1) {
                return "UNKNOWN";
            }
            // The program header table offset is at byte 32 in 64-bit files and byte 28 in 32-bit
            // files. The entry size is at 54 or 42, and the entry count is at 56 or 44.
            long phOffset = readUnsigned(file, elf64 ? 32L : 28L,
                    elf64 ? 8 : 4);
            int phEntrySize = (int) readUnsigned(file,
                    elf64 ? 54L : 42L, 2);
            int phCount = (int) readUnsigned(file,
                    elf64 ? 56L : 44L, 2);
            // A zero entry size would read the same header on every pass, and the count limit
            // bounds the loop.
            if (phEntrySize <= 0 || phCount < 0 || phCount > 4096) {
                return "UNKNOWN";
            }
            for (int index = 0; index < phCount; index++) {
                long base = phOffset + ((long) index * phEntrySize);
                long type = readUnsigned(file, base, 4);
                // Only PT_NOTE segments can carry the build id.
                if (type != 4L) {
                    continue;
                }
                // In a 64-bit program header p_flags sits at +4, which moves p_offset to +8 and
                // p_filesz to +32. In 32-bit headers they are at +4 and +16.
                long noteOffset = readUnsigned(file,
                        base + (elf64 ? 8 : 4), elf64 ? 8 : 4);
                long noteSize = readUnsigned(file,
                        base + (elf64 ? 32 : 16), elf64 ? 8 : 4);
                String buildId = parseNotes(file, noteOffset, noteSize);
                // An empty result means this note segment had no GNU build id, so the scan goes on
                // to the next PT_NOTE header.
                if (!buildId.isEmpty()) {
                    return buildId;
                }
            }
            return "UNKNOWN";
        }
    }

    @NonNull
    private static String parseNotes(
            @NonNull RandomAccessFile file, long offset, long size
    ) throws IOException {
        long cursor = offset;
        // The scan ends at offset + size, clamped to MAX_NOTE_BYTES and to the file length: offset
        // 0x200 with size 0x24 gives end 0x224.
        long end = Math.min(file.length(), offset + Math.min(size, MAX_NOTE_BYTES));
        // Each note starts with three 4-byte words: name size, descriptor size and type.
        while (cursor + 12 <= end) {
            long nameSize = readUnsigned(file, cursor, 4);
            long descSize = readUnsigned(file, cursor + 4, 4);
            long noteType = readUnsigned(file, cursor + 8, 4);
            long nameOffset = cursor + 12;
            // The name and the descriptor are each padded to 4 bytes. At cursor 0x200 with
            // nameSize 4, the name starts at 0x20C and the descriptor at 0x210, and descSize 20
            // then puts next at 0x224.
            long descOffset = align4(nameOffset + nameSize);
            long next = align4(descOffset + descSize);
            // Oversized fields, or a note running past end, stop the whole segment with "" before
            // any buffer is allocated.
            if (nameSize > 256 || descSize > 4096 || next <= cursor
                    || next > end) {
                return "";
            }
            byte[] name = new byte[(int) nameSize];
            file.seek(nameOffset);
            file.readFully(name);
            // NT_GNU_BUILD_ID (type 3) owned by "GNU".
            if (noteType == 3 && name.length >= 3
                    && name[0] == 'G' && name[1] == 'N' && name[2] == 'U') {
                byte[] desc = new byte[(int) descSize];
                file.seek(descOffset);
                file.readFully(desc);
                // A 20-byte descriptor becomes a 40-character lowercase hex string.
                return hex(desc);
            }
            cursor = next;
        }
        return "";
    }

    private static long readUnsigned(
            @NonNull RandomAccessFile file, long offset, int bytes
    ) throws IOException {
        file.seek(offset);
        long value = 0;
        for (int index = 0; index < bytes; index++) {
            // Bytes are combined lowest first: 0x34 then 0x12 gives 0x1234.
            value |= ((long) file.readUnsignedByte()) << (index * 8);
        }
        return value;
    }

    @NonNull
    private static String sha256(@NonNull File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            // Reads until the stream returns -1, so every byte of the file goes into the digest.
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    @NonNull
    private static String hex(@NonNull byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte value : data) {
            // The mask stops sign extension: byte -1 prints as "ff".
            out.append(String.format(Locale.US, "%02x", value & 255));
        }
        return out.toString();
    }

    private static long align4(long value) {
        // Rounds up to a multiple of 4: 13 becomes 16, and 16 stays 16.
        return (value + 3L) & ~3L;
    }

    static final class Value {
        @NonNull
        final String buildId;
        @NonNull
        final String sha256;
        @NonNull
        final String abi;

        Value(@NonNull String buildId, @NonNull String sha256,
              @NonNull String abi) {
            this.buildId = buildId;
            this.sha256 = sha256;
            this.abi = abi;
        }
    }
}
