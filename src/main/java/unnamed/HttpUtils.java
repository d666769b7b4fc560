/*
 * Turns a url, optional params and optional headers into one HttpURLConnection request with
 * 10-second connect and read timeouts, and reads the whole body back as UTF-8 text. get and post
 * differ only in where the encoded params go, and both pass through encode, resolveUrl and request
 * in that order. A non-2xx code is logged as a warning and an IOException is logged with its
 * trace, so callers only ever test the result for null.
 */
package unnamed;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Small blocking HTTP helper for the web services the artwork lookups call. Each call returns the
 * response body on a 2xx answer and null otherwise.
 * <p>
 * The system property {@value #BASE_URL_PROPERTY} is the one setting for where the services are:
 * when set (e.g. "http://127.0.0.1:8080"), it replaces the scheme, host and port of every url, so a
 * stand-in server can answer; unset, the hosts the callers name are used.
 */
public final class HttpUtils {
    public static final String BASE_URL_PROPERTY = "web.service.url";

    private HttpUtils() {
    }

    public static String get(final String url, final Map<String, String> params, final Map<String, String> headers) {
        String query = encode(params);
        // Adds the query with '&' when the url already has one, else with '?'; e.g. "a?x=1" with
        // {y=2} gives "a?x=1&y=2", and with no params the url is sent as given.
        String fullUrl = TextUtils.isEmpty(query) ? url : url + (url.contains("?") ? "&" : "?") + query;
        return request("GET", fullUrl, headers, null);
    }

    /**
     * Sends params as a form body.
     */
    public static String post(final String url, final Map<String, String> params, final Map<String, String> headers) {
        String body = encode(params);
        // A non-null body, even an empty one, makes request switch to output mode and set the form
        // content type, so a post without params still sends an empty form body.
        return request("POST", url, headers, body == null ? "" : body);
    }

    static String resolveUrl(final String url) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // A url without "://" cannot be split into host and path, so it is used unchanged.
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + rest;
    }

    private static String encode(final Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // UTF-8 is a charset every Java platform supports, so the checked exception is only
        // rethrown unchecked; a null value is sent as "key=".
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String request(final String method, final String url, final Map<String, String> headers,
                                  final String body) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // resolveUrl is applied only here, so the warning below logs the url as the caller
            // passed it.
            connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body has to be written before getResponseCode, which is what sends the
                // request and waits for the answer.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger2.warn("HTTP {0} {1}: {2}", method, url, code);
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            Logger2.logError(e);
            return null;
        } finally {
            // Runs on every path, the early null returns included, so the stream and the
            // connection are released after failures too.
            StorageUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
