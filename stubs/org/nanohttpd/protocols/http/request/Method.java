// Stand-in for NanoHTTPD 3.0's request method enum (never released): the same constants as 2.3.1's Method.
package org.nanohttpd.protocols.http.request;

/**
 * Lacks NanoHTTPD's lookup(String).
 */
public enum Method {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD,
    OPTIONS,
    TRACE,
    CONNECT,
    PATCH,
    PROPFIND,
    PROPPATCH,
    MKCOL,
    MOVE,
    COPY,
    LOCK,
    UNLOCK
}
