package com.fenrenix.wfm.webservice.api.response.ui_tree_node;

import com.fenrenix.wfm.webservice.NodeData;

/**
 * DTO for sending a node of the directory tree to the UI (a jstree node)
 *
 */
public class UiNode {

	private String id;
	private String text;
	private String parent;
	private String icon;
	private NodeData data;

	public UiNode(String id, String text, String parent, String icon, NodeData data) {
		this.id = id;
		this.text = text;
		this.parent = parent;
		this.icon = icon;
		this.data = data;
	}

	public UiNode(String id, String text, String parent) {
		this(id, text, parent, null, null);
	}

}
