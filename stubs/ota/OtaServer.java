// Stand-in for the OTA update server, which can't be had here (JDK only). It serves on localhost one
// overlay for one baseline, built from a folder of web files: <baseline>/version.json and the zip under
// /baselines/. Start: java stubs/ota/OtaServer.java <web folder> <baseline t> <overlay t> [port]
package ota;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OtaServer {
    public final long baseline;
    public final long t;
    private final String zipName;
    private final HttpServer http;
    public volatile byte[] zip;
    public volatile String version;

    public OtaServer(long baseline, long t, int port) throws IOException {
        this.baseline = baseline;
        this.t = t;
        zipName = "overlay-" + t + ".zip";
        String folder = "/baselines/" + baseline + "/";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(folder, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(folder.length());
            byte[] body = name.equals("version.json") ? version.getBytes(StandardCharsets.UTF_8)
                : name.equals(zipName) ? zip : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    /** The address to give the app as -Dota.baselines. */
    public String baselines() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/baselines/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The folder's files by path, with the overlay's ota-manifest.json (t, and each file's size and sha256). */
    public static Map<String, byte[]> overlay(Path web, long t) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(web)) {
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(web.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            }
        }
        StringBuilder manifest = new StringBuilder("{\"t\":" + t + ",\"files\":{");
        files.forEach((path, bytes) -> manifest.append(manifest.charAt(manifest.length() - 1) == '{' ? "" : ",")
            .append('"').append(path).append("\":{\"size\":").append(bytes.length)
            .append(",\"sha256\":\"").append(sha256(bytes)).append("\"}"));
        files.put("ota-manifest.json", manifest.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** Zips the entries and serves them as release t, with a version.json that describes the zip. */
    public void serve(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        zip = out.toByteArray();
        version = "{\"t\":" + t + ",\"baked\":" + baseline + ",\"size\":" + zip.length + ",\"zip\":\"" + zipName
            + "\",\"sha256\":\"" + sha256(zip) + "\",\"files\":" + (entries.size() - 1) + "}";
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        OtaServer server = new OtaServer(Long.parseLong(args[1]), Long.parseLong(args[2]),
            args.length > 3 ? Integer.parseInt(args[3]) : 8790);
        server.serve(overlay(Path.of(args[0]), server.t));
        System.out.println("OTA stand-in serving release " + server.t + ": run the app with -Dota.baselines=" + server.baselines());
    }
}
