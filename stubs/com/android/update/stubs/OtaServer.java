/*
 * STAND-IN: the OTA server, which can't be had here. A small HTTP server on the loopback address,
 * on a port that the run chooses, serving one folder: GET /update?build=MILLIS answers the update
 * JSON of the newest .zip there that is newer than that build (its URL on this server, the
 * SHA-256 of its bytes, release notes from release_notes.txt beside it, the validated flag from
 * this server's setting), or 204 when there is none; GET /files/NAME serves the file.
 */
package com.android.update.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class OtaServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    /** The validated flag of the update JSON. */
    public volatile boolean validated;

    public OtaServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", this::update);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String updateUrl() {
        return base() + "/update";
    }

    private void update(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long build = query != null && query.matches(".*\\bbuild=\\d+.*") ? Long.parseLong(query.replaceAll(".*\\bbuild=(\\d+).*", "$1")) : 0;
        File rom = null;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File file : files == null ? new File[0] : files)
            if (file.lastModified() > build && (rom == null || file.lastModified() > rom.lastModified()))
                rom = file;
        if (rom == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        File notes = new File(folder, "release_notes.txt");
        JsonObject json = new JsonObject();
        json.addProperty("url", base() + "/files/" + rom.getName());
        json.addProperty("checksum", sha256(Files.readAllBytes(rom.toPath())));
        json.addProperty("releaseNotes", notes.isFile() ? Files.readString(notes.toPath()) : null);
        json.addProperty("validated", validated);
        send(exchange, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
