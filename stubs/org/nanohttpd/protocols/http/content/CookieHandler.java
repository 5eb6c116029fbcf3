// Stand-in for NanoHTTPD 3.0's cookie reader (never released). Each pair is split at its first '=',
// so values such as base64 with '=' padding are read whole.
package org.nanohttpd.protocols.http.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike NanoHTTPD's, it cannot set cookies.
 */
public class CookieHandler {

    private final Map<String, String> cookies = new HashMap<>();

    public CookieHandler(Map<String, String> httpHeaders) {
        String raw = httpHeaders.get("cookie");
        if (raw != null) {
            for (String token : raw.split(";")) {
                String pair = token.trim();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    public String read(String name) {
        return cookies.get(name);
    }
}
