// Stand-in for NanoHTTPD 3.0's session (never released): wraps a NanoHTTPD 2.3.1 session.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.content.CookieHandler;
import org.nanohttpd.protocols.http.request.Method;

class HTTPSession implements IHTTPSession {

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public String getRemoteIpAddress() {
        return session.getRemoteIpAddress();
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @Override
    public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
        try {
            session.parseBody(files);
        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
            throw new NanoHTTPD.ResponseException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, List<String>> getParameters() {
        return session.getParameters();
    }

    // 2.3.1's own cookie handler cuts values at every '=': read the header ourselves
    @Override
    public CookieHandler getCookies() {
        return new CookieHandler(session.getHeaders());
    }

    @Override
    public Method getMethod() {
        return Method.valueOf(session.getMethod().name());
    }
}
