package de.dortevo.university.mobile.languageapplication.spot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A plain HTTP GET to a server of the app on 127.0.0.1 (a student's device, as the tests see it). */
public final class LocalHttp {
    /**
     * The HTTP status; the body below is read from the stream that fits this code.
     */
    public final int code;
    public final String body;
    public final HttpURLConnection connection;

    /**
     * getResponseCode sends the request and waits for the status, so it runs before any stream is
     * opened.
     */
    private LocalHttp(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.code = connection.getResponseCode();
        // For 400 and above HttpURLConnection throws on getInputStream, so error bodies come from
        // getErrorStream, which can be null when there is no body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no stream the body stays empty instead of failing.
        if (in != null) in.transferTo(out);
        this.body = out.toString(StandardCharsets.UTF_8);
    }

    /** GET http://127.0.0.1:port + path, with header name/value pairs. */
    public static LocalHttp get(int port, String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A connect timeout of 3 s and a read timeout of 10 s make a silent server fail the test
        // with a timeout instead of hanging it.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        // Headers are taken as name/value pairs; a trailing name without a value is dropped, e.g.
        // three arguments set only the first pair, since 2 + 1 < 3 is false.
        for (int i = 0; i + 1 < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
        return new LocalHttp(connection);
    }

    public String header(String name) {
        // Returns null when the response has no header of that name.
        return connection.getHeaderField(name);
    }
}
