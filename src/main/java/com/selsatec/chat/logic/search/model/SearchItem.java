/*
 * Holds one row's type, expanded flag and payload object, all fixed at construction; only the
 * state integer, which starts at 0, can change afterwards through setState.
 */
package com.selsatec.chat.logic.search.model;

public class SearchItem {
	private int type;
	private int state = 0;
	private boolean expanded;
	private Object data;

	public SearchItem(int type, boolean expanded, Object data) {
		this.type = type;
		this.expanded = expanded;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setState(int state) {
		this.state = state;
	}
}
