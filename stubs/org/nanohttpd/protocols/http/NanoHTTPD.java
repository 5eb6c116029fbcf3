// Stand-in for NanoHTTPD 3.0's server class (never released): an adapter handing all HTTP work on to
// NanoHTTPD 2.3.1 (fi.iki.elonen.NanoHTTPD), with only the members this project calls.
package org.nanohttpd.protocols.http;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {

    public static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());

    public static class ResponseException extends Exception {

        public ResponseException(String message, Exception e) {
            super(message, e);
        }
    }

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        // inside this body 2.3.1's nested types would shadow ours: names are written out in full
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return handOn(session);
            }
        };
    }

    // A null response goes on as null: 2.3.1 then answers 500
    private fi.iki.elonen.NanoHTTPD.Response handOn(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        Response response = serve(new HTTPSession(session));
        return response == null ? null : response.unwrap();
    }

    protected abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public static void safeClose(Object closeable) {
        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not close", e);
        }
    }
}
