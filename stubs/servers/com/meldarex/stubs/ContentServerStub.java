/*
 * Four handlers on a JDK HttpServer bound to the loopback address handle the requests, and the
 * manifest and file routes read from disk on every request. Every reply, game files included,
 * carries a JSON content type, and an empty reply is sent with no body length.
 */
package com.meldarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the launcher's two outside HTTP services, on 127.0.0.1:
 * - the server directory: GET /internet and GET /hosted serve internet.json and hosted.json from
 *   the lists folder given to it (the open.mp array and the hosted version-1 contract);
 * - the game-data content server: GET /gamedata/manifest.json lists every file of the game-data
 *   folder given to it (name, size, path, url, sha256, computed on each request), and
 *   GET /gamedata/files/PATH serves the file.
 * A missing file answers 404. Either folder may be null.
 */
public final class ContentServerStub implements AutoCloseable {
    private final HttpServer server;
    private final File lists;
    private final File gameData;

    /** Port 0 takes a free one. */
    public ContentServerStub(int port, File lists, File gameData) throws IOException {
        this.lists = lists;
        this.gameData = gameData;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/internet", exchange -> serveFile(exchange, lists, "internet.json"));
        server.createContext("/hosted", exchange -> serveFile(exchange, lists, "hosted.json"));
        server.createContext("/gamedata/manifest.json", this::serveManifest);
        server.createContext("/gamedata/files/", exchange -> serveFile(exchange, gameData,
                exchange.getRequestURI().getPath().substring("/gamedata/files/".length())));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String internetUrl() {
        return baseUrl() + "/internet";
    }

    public String hostedUrl() {
        return baseUrl() + "/hosted";
    }

    public String manifestUrl() {
        return baseUrl() + "/gamedata/manifest.json";
    }

    private void serveManifest(HttpExchange exchange) throws IOException {
        if (gameData == null || !gameData.isDirectory()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Path root = gameData.toPath();
        List<String> entries = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                entries.add("{\"name\":" + quote(file.getFileName().toString())
                        + ",\"size\":" + Files.size(file)
                        + ",\"path\":" + quote(relative)
                        + ",\"url\":" + quote("/gamedata/files/" + relative)
                        + ",\"sha256\":" + quote(sha256(Files.readAllBytes(file))) + "}");
            }
        }
        send(exchange, 200, ("[" + String.join(",", entries) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, File folder, String relative) throws IOException {
        File file = folder == null ? null : new File(folder, relative);
        if (file == null || relative.contains("..") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
