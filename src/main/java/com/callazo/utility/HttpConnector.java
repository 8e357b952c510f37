/*
 * An HTTP client with its own URL, headers and cookie store. getRequest and postRequest build a
 * body, then request runs one exchange per hop: it sends headers, cookies and body, stores the
 * answer's cookies, then follows a redirect itself or reads the answer into result. url and
 * connection are replaced on each hop, so getUrl, getStringResult and disconnect refer to the last
 * request. The static methods open plain connections or run one multipart post on a new instance.
 */
package com.callazo.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP GET and POST with its own cookies and request headers. Redirects are followed here (at most
 * MAX_REDIRECTS), so cookies set on a redirect are kept and getUrl() gives the final URL.
 */
public class HttpConnector {
    private static final int MAX_REDIRECTS = 5;

    public interface Listener {
        void onProgress(int percent);
    }

    /**
     * The connector's cookies, which can be saved as JSON and restored.
     */
    public static class Cookies extends CookieManager {
        private static final Gson gson = new Gson();

        /**
         * Saves only name, value, domain and path of each cookie; expiry and other attributes are
         * not kept.
         */
        public String getJSON() {
            List<Map<String, String>> list = new ArrayList<>();
            for (HttpCookie c : getCookieStore().getCookies()) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("name", c.getName());
                m.put("value", c.getValue());
                m.put("domain", c.getDomain());
                m.put("path", c.getPath());
                list.add(m);
            }
            return gson.toJson(list);
        }

        public void restoreJSON(String json) {
            if (json == null) return;
            // Expects the list-of-maps shape getJSON writes.
            List<Map<String, String>> list = gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {}.getType());
            for (Map<String, String> m : list) {
                HttpCookie c = new HttpCookie(m.get("name"), m.get("value"));
                c.setDomain(m.get("domain"));
                c.setPath(m.get("path"));
                c.setVersion(0);
                getCookieStore().add(null, c);
            }
        }
    }

    private final Cookies cookieManager = new Cookies();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private URL url;
    /**
     * Connect and read timeout in milliseconds, 30 s by default.
     */
    private int timeout = 30000;
    private Listener listener;
    private HttpURLConnection connection;
    private String result;
    /**
     * Only the static multipart openConnection changes it; when false, a 3xx answer is read as the
     * result.
     */
    private boolean followRedirects = true;

    public void setUrl(String url) throws IOException {
        this.url = new URL(url);
    }

    /**
     * @return the URL of the last request, after its redirects
     */
    public URL getUrl() {
        return url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRequestProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Cookies getCookieManager() {
        return cookieManager;
    }

    public void getRequest() throws IOException {
        request(null, null);
    }

    /**
     * Posts the parameters: a FormData as multipart/form-data, any other list URL-encoded.
     */
    public void postRequest(List<Parameter> parameters) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String type;
        if (parameters instanceof FormData) {
            // The current nanosecond clock in hex makes the boundary, e.g. "----1a2b"; it must not
            // occur in the content.
            String boundary = "----" + Long.toHexString(System.nanoTime());
            ((FormData) parameters).write(body, boundary);
            type = "multipart/form-data; boundary=" + boundary;
        } else {
            StringBuilder s = new StringBuilder();
            for (Parameter p : parameters) {
                // Pairs are joined as name=value with '&'; URLEncoder turns spaces into '+' and
                // escapes '&' and '=', so values cannot split the string.
                if (s.length() != 0) s.append('&');
                s.append(encode(p.getName())).append('=').append(encode(p.getValue()));
            }
            body.write(s.toString().getBytes(StandardCharsets.UTF_8));
            type = "application/x-www-form-urlencoded";
        }
        request(body.toByteArray(), type);
    }

    /**
     * @return the body of the last answer
     */
    public String getStringResult() {
        return result;
    }

    public void disconnect() {
        if (connection != null)
            connection.disconnect();
    }

    private void request(byte[] body, String contentType) throws IOException {
        // Each pass handles one hop; redirects counts the hops already followed.
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            // This loop follows redirects instead, so cookies set by each hop are stored and sent
            // on to the next.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            for (Map.Entry<String, String> p : properties.entrySet())
                connection.setRequestProperty(p.getKey(), p.getValue());
            URI uri = toUri(url);
            // The CookieManager gives a "Cookie" header for this URI; empty lists are skipped so
            // no empty header is sent.
            for (Map.Entry<String, List<String>> h : cookieManager.get(uri, Collections.<String, List<String>>emptyMap()).entrySet())
                if (!h.getValue().isEmpty())
                    connection.setRequestProperty(h.getKey(), String.join("; ", h.getValue()));
            if (body != null) {
                // Turning on output also makes HttpURLConnection send a POST instead of a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The length is known beforehand, so the body streams without being buffered again
                // and Content-Length is set.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    for (int off = 0; off < body.length; off += 8192) {
                        out.write(body, off, Math.min(8192, body.length - off));
                        if (listener != null)
                            listener.onProgress((int) (100L * Math.min(body.length, off + 8192) / body.length));
                    }
                }
            }
            // This call sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Stored against this hop's URI before a redirect changes url.
            cookieManager.put(uri, connection.getHeaderFields());
            String location = connection.getHeaderField("Location");
            // Once 5 hops are followed, a further 3xx answer is not followed; it is read and
            // returned like a success.
            if (code >= 300 && code < 400 && location != null && followRedirects && redirects < MAX_REDIRECTS) {
                // Resolves a relative Location against the current URL.
                url = new URL(url, location);
                connection.disconnect();
                // For 301, 302 and 303 the body is dropped, so the next hop is a GET; 305, 307 and
                // 308 repeat the same body.
                if (code != HttpURLConnection.HTTP_USE_PROXY && code != 307 && code != 308)
                    body = null;
                continue;
            }
            // Error answers come through the error stream, which can be null; result is then
            // empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, answer);
                in.close();
            }
            // Set before the error is thrown, so the server's error text stays readable through
            // getStringResult.
            result = answer.toString("UTF-8");
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            return;
        }
    }

    private static URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; callers close them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /**
     * Opens a GET connection, following redirects.
     *
     * @return the connection, or null when the server does not answer 200
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; this connection keeps HttpURLConnection's own
        // redirect handling, and any status but 200 closes it.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        return conn;
    }

    /**
     * Posts body as multipart/form-data and reads the answer.
     *
     * @return the connection, done with
     */
    public static HttpURLConnection openConnection(String url, String accept, FormData body, Listener listener, boolean followRedirects) throws IOException {
        HttpConnector connector = new HttpConnector();
        connector.setUrl(url);
        connector.setRequestProperty("Accept", accept);
        connector.setListener(listener);
        connector.followRedirects = followRedirects;
        connector.postRequest(body);
        // The answer body has already been read and is not returned; this connection still gives
        // status and headers.
        return connector.connection;
    }

    public static InputStream getInputStream(HttpURLConnection conn) throws IOException {
        return conn.getInputStream();
    }

    public static void copyConnToFile(HttpURLConnection conn, File file) throws IOException {
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    public static InputStream getStreamFromUrl(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        // Turns the null answer into an exception, so callers get either a stream or an
        // IOException.
        if (conn == null)
            throw new IOException("No answer from " + url);
        return conn.getInputStream();
    }
}
