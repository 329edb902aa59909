/*
 * Pairs a group with an integer match type; GroupViewHolder reads both, turning types 1 and 2 into
 * an extra line of text.
 */
package com.selsatec.chat.logic.search.model;

import com.selvanor.chat.http.logic.dto.GroupEntity;

public class GroupSearchResult {
	private GroupEntity group = null;
	private int matchType;

	public GroupSearchResult(GroupEntity group, int matchType) {
		this.group = group;
		this.matchType = matchType;
	}

	public GroupEntity getGroup() {
		return group;
	}

	public int getMatchType() {
		return matchType;
	}
}
