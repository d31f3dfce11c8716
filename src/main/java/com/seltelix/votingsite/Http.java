package com.seltelix.votingsite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Tiny dependency-free HTTP client on {@link HttpURLConnection}.
 *
 * The connection runs off the caller's thread so the main thread is never
 * blocked on the network.
 *
 * Redirects are followed manually so that a downgrade from https to http is
 * never followed.
 */
public final class Http {
    public interface Handler {
        /** Called on the worker thread once the request finished or failed. */
        void done(int status, String body, Exception error);
    }

    /** Redirect hops before giving up. */
    private static final int MAX_REDIRECTS = 5;

    private Http() {
    }

    /**
     * Runs the transfer as an async task; if the scheduler rejects it, falls
     * back to a new daemon thread.
     */
    public static void send(Plugin plugin, String method, String url, Map<String, String> headers, String body,
                            int timeoutMillis, Handler handler) {
        Runnable work = () -> {
            int status;
            String response;
            try {
                String[] transfer = execute(method, url, headers, body, timeoutMillis);
                // The first element is always produced by Integer.toString in execute, so this
                // parse only fails if that contract changes.
                status = Integer.parseInt(transfer[0]);
                response = transfer[1];
            } catch (Exception e) {
                // Transport failures and malformed URLs reach the handler as status 0 with an
                // empty body; the handler runs exactly once either way.
                handler.done(0, "", e);
                return;
            }
            handler.done(status, response, null);
        };

        try {
            Tasks.async(plugin, work);
        } catch (RuntimeException rejected) {
            // Fallback when the scheduler refuses work, for example while the plugin is disabling;
            // the daemon flag keeps a hung request from holding the JVM open.
            Thread t = new Thread(work, "VotingSite-HTTP");
            t.setDaemon(true);
            t.start();
        }
    }

    /** @return {status as string, body} */
    private static String[] execute(String method, String url, Map<String, String> headers, String body,
                                    int timeoutMillis) throws IOException {
        String current = url;
        String verb = method;
        String payload = body;
        // Each pass is one hop; after MAX_REDIRECTS hops a 3xx is returned to the caller as is
        // instead of followed.
        for (int hop = 0; ; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Automatic redirects are off so every hop passes the https-to-http check below.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);
                conn.setUseCaches(false);
                conn.setRequestMethod(verb);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (payload != null && "POST".equals(verb)) {
                    byte[] data = payload.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    // Fixed-length mode sends Content-Length from the UTF-8 byte count, not the
                    // character count, so non-ASCII bodies are sized correctly.
                    conn.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data);
                    }
                }
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400 && status != 304 && hop < MAX_REDIRECTS) {
                    String location = conn.getHeaderField("Location");
                    if (location != null && !location.isEmpty()) {
                        // Location may be relative; it is resolved against the URL of the current
                        // hop, not the original one.
                        URL target = new URL(new URL(current), location);
                        boolean downgrade = current.startsWith("https:")
                            && "http".equalsIgnoreCase(target.getProtocol());
                        if (!downgrade) {
                            // 307/308 preserve the verb and body, other redirects turn a POST into a GET.
                            if (status != 307 && status != 308 && "POST".equals(verb)) {
                                verb = "GET";
                                payload = null;
                            }
                            current = target.toString();
                            // The error stream of the redirect response is closed before the next
                            // hop opens a new connection.
                            drain(conn);
                            continue;
                        }
                    }
                }
                // Only 2xx bodies are read; any other status, including an unfollowed 3xx, comes
                // back with an empty body.
                String response = status / 100 == 2 ? read(conn.getInputStream()) : "";
                if (status / 100 != 2) drain(conn);
                return new String[]{Integer.toString(status), response};
            } finally {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void drain(HttpURLConnection conn) {
        try {
            InputStream err = conn.getErrorStream();
            if (err != null) err.close();
        } catch (IOException ignored) {
        }
    }
}
