/*
 * Performs one blocking HTTP request per call with HttpURLConnection and answers it as a
 * FetchResult. fetch and fetchForecast both go through request, which sets timeouts, caching,
 * language and User-Agent headers, and sends an optional JSON POST body. It reads the whole
 * response, from the error stream when the status is 400 or higher, and never throws.
 */
package app.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's HTTP client: one GET or POST, answered as a FetchResult. A failed connection gives
 * status -1 and no body; nothing is thrown.
 */
public final class ForecastApi {
    // Keys stay in their stored form; the app's key helpers turn them into request keys.
    public static final String legacyKey = "YOUR_FORECAST_KEY";
    private static final String mapKey = "YOUR_MAP_KEY";

    /**
     * Returns the stored map key exactly as it is held.
     */
    public static String decodeKey() {
        return mapKey;
    }

    /**
     * type 0 reads the body as a String, 1 as a byte[]. locale is a language tag or a Context
     * whose locale is sent; tag names the caller in the User-Agent; timeoutMs 0 means 15 s.
     */
    public static FetchResult fetch(String url, int type, Object locale, String tag, boolean noCache, int timeoutMs) {
        return request(url, null, type, locale, tag, noCache, timeoutMs);
    }

    public static FetchResult fetchForecast(String url, Object locale, String tag) {
        return request(url, null, 0, locale, tag, false, 0);
    }

    /** Sends json as a POST body when it is not null. */
    public static FetchResult request(String url, String json, int type, Object locale, String tag, boolean noCache, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // One value serves both timeouts; zero or a negative value falls back to 15000 ms.
            conn.setConnectTimeout(timeoutMs > 0 ? timeoutMs : 15000);
            conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 15000);
            conn.setUseCaches(!noCache);
            if (locale instanceof Context) {
                // A Context is swapped for the language tag of its configured locale before the
                // header is built.
                locale = ((Context) locale).getResources().getConfiguration().locale.toLanguageTag();
            }
            // A null or empty locale sends no Accept-Language header at all.
            if (locale != null && !"".equals(locale)) conn.setRequestProperty("Accept-Language", locale.toString());
            conn.setRequestProperty("User-Agent", "android/" + (tag == null ? "" : tag));
            // The body has to be written before getResponseCode, because reading the code sends
            // the request, and output can no longer be opened after that.
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // A status of 400 or higher is read from the error stream, so error bodies are kept
            // too. getErrorStream can give null, and the loop's null check covers that case.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the stream; the loop also stops on 0.
                for (int n; in != null && (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            // Any type other than 1 yields a String decoded as UTF-8.
            return new FetchResult(code, type == 1 ? buf.toByteArray() : buf.toString("UTF-8"));
        } catch (Exception e) {
            // Bad URLs, timeouts, I/O errors and any other exception all collapse into status -1
            // with a null body.
            return new FetchResult(-1, null);
        } finally {
            // This runs on every path, so the connection is released even when an exception was
            // caught.
            if (conn != null) conn.disconnect();
        }
    }
}
