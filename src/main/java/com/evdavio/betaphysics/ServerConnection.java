/*
 * Sends one HTTP POST with a multipart/form-data body and turns the outcome into a ServerResult.
 * The constructor fixes the target address once. setFileByteStream optionally attaches the photo,
 * which is then sent with every later call on the same object. performPostCall writes one text
 * part per key/value pair, then the photo part, then the closing boundary, and reads the whole
 * reply as UTF-8. Every failure, from a bad address to a non-200 status or an I/O error, becomes
 * SERVER_FAIL with an empty body.
 */
package com.evdavio.betaphysics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One POST call to the server: the key/value pairs, and the photo when one is set, go as a
 * multipart form. The system property "betaphysics.server" (scheme, host and port, e.g.
 * http://127.0.0.1:8765) replaces the address's own, so that every call reaches that server.
 */
class ServerConnection {
    /**
     * The limit applies separately to connecting and to each read, so a slow reply can take longer
     * than 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30_000;
    private final String mUrl;
    private ByteArrayOutputStream mFileByteStream = null;

    ServerConnection(String url) {
        String server = System.getProperty("betaphysics.server", "");
        // The regex strips a leading lowercase scheme, the "://" and everything up to the first
        // slash. Only the path and query of url are appended to the property value. With the
        // property unset or empty, url is used as given.
        mUrl = server.isEmpty() ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    void setFileByteStream(ByteArrayOutputStream fileByteStream) {
        mFileByteStream = fileByteStream;
    }

    /**
     * @param keyValuePairs keys and values in turn.
     * @return SERVER_OK with the reply body, or SERVER_FAIL with an empty reply on any error.
     */
    ServerResult performPostCall(String... keyValuePairs) {
        HttpURLConnection connection = null;
        try {
            // A fresh random boundary is made for each call, so the separator is unlikely to
            // appear inside the photo bytes or a value.
            String boundary = UUID.randomUUID().toString();
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                // Walks the arguments two at a time; with an odd count the last key has no value
                // and is dropped.
                for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                    // String.valueOf turns a null value into the text "null" instead of failing.
                    writePart(out, boundary, "name=\"" + keyValuePairs[i] + "\"", "text/plain; charset=UTF-8",
                            String.valueOf(keyValuePairs[i + 1]).getBytes(StandardCharsets.UTF_8));
                }
                if (mFileByteStream != null) {
                    writePart(out, boundary, "name=\"file\"; filename=\"photo.jpg\"", "image/jpeg",
                            mFileByteStream.toByteArray());
                }
                // The closing delimiter ends with two extra dashes; it tells the server that no
                // more parts follow.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The status is asked for only after try-with-resources has closed the output stream,
            // so the whole body has been written by then.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ServerResult(ServerResult.SERVER_FAIL, "");
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the reply in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return new ServerResult(ServerResult.SERVER_OK, reply.toString("UTF-8"));
        } catch (Exception e) {
            return new ServerResult(ServerResult.SERVER_FAIL, "");
        } finally {
            // connection stays null only when opening the URL failed, so every opened connection
            // is disconnected, whether the call succeeded or not.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writePart(DataOutputStream out, String boundary, String disposition,
                                  String contentType, byte[] body) throws java.io.IOException {
        // Each part is "--boundary", its two headers, a blank line, the raw body and a CRLF; that
        // trailing CRLF comes before the next delimiter.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition
                + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
