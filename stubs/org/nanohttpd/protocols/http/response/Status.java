// Stand-in for NanoHTTPD 3.0's status enum (never released): the statuses this project answers with,
// usable by NanoHTTPD 2.3.1 as its IStatus.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;

/**
 * Unlike NanoHTTPD's Status, has no lookup(int).
 */
public enum Status implements IStatus {
    OK(200, "OK"),
    FOUND(302, "Found"),
    BAD_REQUEST(400, "Bad Request"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    PRECONDITION_FAILED(412, "Precondition Failed"),
    EXPECTATION_FAILED(417, "Expectation Failed"),
    INTERNAL_ERROR(500, "Internal Server Error");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}
