/*
 * Stand-in for the Elnero desktop app's HttpAgent: a plain HTTP client on HttpURLConnection.
 */
package com.paterva.elnero.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpAgent {

    private final URL url;
    private int connectTimeout;
    private int readTimeout;
    private HttpURLConnection connection;
    private int responseCode = -1;

    public HttpAgent(URL url) {
        this.url = url;
    }

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    /**
     * Sends the body and waits for the status line, so that a failure to reach the host is
     * thrown here and getResponseCode needs no I/O.
     */
    public void doPost(String contentType, String body) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        responseCode = connection.getResponseCode();
    }

    /**
     * The status of the last POST, or -1 before one was answered.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getContentAsString() throws IOException {
        return read(connection.getInputStream());
    }

    public String getErrorAsString() throws IOException {
        return read(connection.getErrorStream());
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
