/*
 * Stand-in for the firmware update server, on this machine: GET /report/update.php?appkey=&version=
 * lists, newest first, the firmware releases it holds for that model that are newer than the
 * version asked about (versions times ten), and /firmware/<file> downloads one. The app finds it
 * through the system property bluemax.update.url.
 */
package com.callazo.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
    private final HttpServer server;
    private final List<Map<String, Object>> releases = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report/update.php", this::updates);
        server.createContext("/firmware/", this::download);
        server.start();
        System.setProperty("bluemax.update.url", url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addRelease(String model, int version, String changes, String filename, byte[] data) {
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("model", model);
        release.put("version", version);
        release.put("changes", changes);
        release.put("url", url() + "firmware/" + filename);
        release.put("filename", filename);
        releases.add(0, release);
        files.put(filename, data);
    }

    public void stop() {
        server.stop(0);
    }

    private void updates(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        List<Map<String, Object>> newer = new ArrayList<>();
        for (Map<String, Object> release : releases)
            if (release.get("model").equals(query.get("appkey"))
                    && (Integer) release.get("version") > Integer.parseInt(query.get("version")))
                newer.add(release);
        send(exchange, 200, new Gson().toJson(newer).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath().substring("/firmware/".length()));
        send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
