/*
 * Carries a node id and whether this is the first tree request.
 */
package com.fenrenix.wfm.request;

public class TreeRequest {

    private boolean first;
    private String nodeId;

    public TreeRequest() {

    }

    public boolean isFirst() {
        return first;
    }

    public String getNodeId() {
        return nodeId;
    }
}
