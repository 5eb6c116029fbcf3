package com.fenrenix.wfm.webservice;

/**
 * Data object for a node
 *
 */
public class NodeData {
	
	/**
	 * Stored as given; the constructor does not check for null.
	 */
	private String path;

	public NodeData(String path) {
		this.path = path;
	}
	
}
