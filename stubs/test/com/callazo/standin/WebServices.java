/*
 * Stand-in for the web services the app uploads log files to, on this machine (the JDK's own
 * HTTP server): the SavvyAnalysis site (login form with a CSRF token and a session cookie, the
 * aircraft-select page, the per-aircraft upload that stores the file and answers its id) and the
 * Control-J report endpoint that stores the multipart form it receives, and Dropbox: the authorize
 * page (redirects to the app's return page with a code, or with an error when denying), the return
 * page (redirects to the app's db-<key>://app-data URI), the token endpoint (code for a bearer
 * token) and the upload endpoint (stores the body under the Dropbox-API-Arg path for that token).
 * The app finds them through the system properties bluemax.savvy.url, bluemax.upload.url,
 * bluemax.dropbox.url, bluemax.dropbox.api.url, bluemax.dropbox.content.url and bluemax.vendor.url.
 * For the library it also stands in for the remote log (HEAD /syslog.php, keeping each message),
 * the crash report server (the same report endpoint) and a file host (GET /files/<name>), found
 * through callazo.syslogger.url and callazo.crashlogger.url.
 */
package com.callazo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebServices {
    private final HttpServer server;
    /** Savvy accounts: e-mail to password. */
    public final Map<String, String> accounts = new HashMap<>();
    /** Savvy aircraft: tail to model. */
    public final Map<String, String> aircraft = new LinkedHashMap<>();
    /** Files uploaded to Savvy: aircraft id and file name to content. */
    public final Map<String, String> savvyFiles = new LinkedHashMap<>();
    /** Forms posted to Control-J, as received. */
    public final List<String> reports = new ArrayList<>();
    public int logins;
    /** Files uploaded to Dropbox: path to content. */
    public final Map<String, String> dropboxFiles = new LinkedHashMap<>();
    /** Makes the Dropbox sign-in answer with an error. */
    public boolean dropboxDenies;
    /** Messages sent to the remote log. */
    public final List<String> syslog = new ArrayList<>();
    /** Files served under /files/. */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final String token = UUID.randomUUID().toString();

    public WebServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", this::login);
        server.createContext("/upload_aircraft_select", this::aircraftSelect);
        server.createContext("/home", e -> send(e, 200, "<html><body>SavvyAnalysis: " + user(e) + "</body></html>", null));
        server.createContext("/upload/", this::savvyUpload);
        server.createContext("/report/crashreport.php", e -> {
            reports.add(new String(body(e), StandardCharsets.UTF_8));
            send(e, 200, "OK", null);
        });
        server.createContext("/oauth2/authorize", this::authorize);
        server.createContext("/app-data/", e -> send(e, 302, "",
                "db-" + e.getRequestURI().getPath().replaceAll(".*/|\\.php$", "") + "://app-data?" + e.getRequestURI().getRawQuery()));
        server.createContext("/oauth2/token", this::token);
        server.createContext("/2/files/upload", this::dropboxUpload);
        server.createContext("/syslog.php", e -> {
            syslog.add(query(e.getRequestURI().getRawQuery()).get("message"));
            send(e, 200, "", null);
        });
        server.createContext("/files/", e -> {
            byte[] data = files.get(e.getRequestURI().getPath().substring("/files/".length()));
            e.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            try (OutputStream out = e.getResponseBody()) {
                if (data != null) out.write(data);
            }
        });
        server.start();
        String base = url();
        for (String name : new String[]{"dropbox", "dropbox.api", "dropbox.content", "vendor"})
            System.setProperty("bluemax." + name + ".url", base);
        System.setProperty("bluemax.savvy.url", base);
        System.setProperty("bluemax.upload.url", base + "/report/crashreport.php");
        System.setProperty("callazo.crashlogger.url", base + "/report/crashreport.php");
        System.setProperty("callazo.syslogger.url", base + "/syslog.php");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] body(HttpExchange e) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = e.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange e, int code, String body, String location) throws IOException {
        if (location != null) e.getResponseHeaders().add("Location", location);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(b);
        }
    }

    private String user(HttpExchange e) {
        String cookie = e.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";\\s*"))
                if (c.startsWith("sessionid="))
                    return sessions.get(c.substring("sessionid=".length()));
        return null;
    }

    private static final String LOGIN_PAGE = "<html><body>SavvyAnalysis<form method=post>Enter your username and password to login"
            + "<input type=hidden name=csrfmiddlewaretoken value=\"%s\">%s</form></body></html>";

    private void login(HttpExchange e) throws IOException {
        if (e.getRequestMethod().equals("GET")) {
            send(e, 200, String.format(LOGIN_PAGE, token, ""), null);
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(e), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        String password = accounts.get(form.get("username"));
        if (!token.equals(form.get("csrfmiddlewaretoken")) || password == null || !password.equals(form.get("password"))) {
            send(e, 200, String.format(LOGIN_PAGE, token, "Please enter a correct username and password."), null);
            return;
        }
        logins++;
        String session = UUID.randomUUID().toString();
        sessions.put(session, form.get("username"));
        e.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        send(e, 302, "", "/home");
    }

    private void aircraftSelect(HttpExchange e) throws IOException {
        if (user(e) == null) {
            send(e, 302, "", "/login");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body>SavvyAnalysis<table id=\"aircraft-table\"><tr><th>#</th><th>Tail</th><th>Aircraft Model</th></tr>");
        int id = 1;
        for (Map.Entry<String, String> a : aircraft.entrySet())
            page.append("<tr data-url=\"/upload/").append(id++).append("/\"><td>").append(id - 1).append("</td><td>")
                    .append(a.getKey()).append("</td><td>").append(a.getValue()).append("</td></tr>");
        send(e, 200, page.append("</table></body></html>").toString(), null);
    }

    private void savvyUpload(HttpExchange e) throws IOException {
        if (user(e) == null) {
            send(e, 302, "", "/login");
            return;
        }
        String form = new String(body(e), StandardCharsets.ISO_8859_1);
        String id = e.getRequestURI().getPath().split("/")[2];
        String name = field(form, "name");
        savvyFiles.put(id + "/" + name, field(form, "file"));
        send(e, 200, "{\"status\":\"OK\",\"id\":\"" + (100 + savvyFiles.size()) + "\"}", null);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return q;
    }

    private void authorize(HttpExchange e) throws IOException {
        Map<String, String> q = query(e.getRequestURI().getRawQuery());
        if (dropboxDenies) {
            send(e, 302, "", q.get("redirect_uri") + "?error=access_denied&error_description=denied");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, q.get("client_id"));
        send(e, 302, "", q.get("redirect_uri") + "?code=" + code);
    }

    private void token(HttpExchange e) throws IOException {
        Map<String, String> form = query(new String(body(e), StandardCharsets.UTF_8));
        if (codes.remove(form.get("code")) == null || !"authorization_code".equals(form.get("grant_type"))) {
            send(e, 400, "{\"error\":\"invalid_grant\"}", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(e, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}", null);
    }

    private void dropboxUpload(HttpExchange e) throws IOException {
        String auth = e.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
            send(e, 401, "{\"error\":\"invalid_access_token\"}", null);
            return;
        }
        String path = new com.google.gson.JsonParser().parse(e.getRequestHeaders().getFirst("Dropbox-API-Arg"))
                .getAsJsonObject().get("path").getAsString();
        dropboxFiles.put(path, new String(body(e), StandardCharsets.UTF_8));
        send(e, 200, "{\"path_display\":\"" + path + "\"}", null);
    }

    /**
     * @return the content of a multipart field
     */
    public static String field(String form, String name) {
        int at = form.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = form.indexOf("\r\n\r\n", at) + 4;
        return form.substring(start, form.indexOf("\r\n--", start));
    }
}
