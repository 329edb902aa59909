/*
 * Groups a header scope with a raw list of items.
 */
package com.selsatec.chat.logic.search.model;

import java.util.List;

import app.search.SearchScope;

public class SearchSection {
	private SearchScope header;
	private List items;

	public SearchSection(SearchScope header, List items) {
		this.header = header;
		this.items = items;
	}

	public SearchScope getHeader() {
		return header;
	}

	public List getItems() {
		return items;
	}

	/**
	 * Returns 0 for a null list, so callers can count a section without checking it first.
	 */
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}
}
