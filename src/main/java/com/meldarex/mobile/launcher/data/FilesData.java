/*
 * Holds one declared downloadable file, with no setters: its name, expected size, relative path,
 * source URL and an optional SHA-256.
 */
package com.meldarex.mobile.launcher.data;

public class FilesData {

    private String path, name, url, sha256;
    private long size;

    public FilesData(String name, long size, String path, String url) {
        this(name, size, path, url, "");
    }

    public FilesData(String name, long size, String path, String url, String sha256) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.url = url;
        // A null hash becomes an empty string and any other is trimmed; an empty value means
        // verification checks only the size.
        this.sha256 = sha256 == null ? "" : sha256.trim();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSha256() {
        return sha256;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }
}
