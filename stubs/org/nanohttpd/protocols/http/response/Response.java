// Stand-in for NanoHTTPD 3.0's response (never released): wraps a NanoHTTPD 2.3.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {

    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, txt));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status, mimeType, data));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    // 2.3.1 keeps one value per header name and writes it as is: further cookies go on lines of their own
    public void addCookieHeader(String cookie) {
        String previous = response.getHeader("Set-Cookie");
        response.addHeader("Set-Cookie", previous == null ? cookie : previous + "\r\nSet-Cookie: " + cookie);
    }

    // the 2.3.1 response, for the adapter's server
    public fi.iki.elonen.NanoHTTPD.Response unwrap() {
        return response;
    }
}
