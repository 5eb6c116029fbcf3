// Stand-in for NanoHTTPD 3.0's request interface (never released); HTTPSession implements it over 2.3.1.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.content.CookieHandler;
import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {

    String getUri();

    String getRemoteIpAddress();

    // header names in lower case
    Map<String, String> getHeaders();

    // a raw POST body goes in as "postData", a multipart file field as its temp file's path
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;

    Map<String, List<String>> getParameters();

    CookieHandler getCookies();

    Method getMethod();
}
