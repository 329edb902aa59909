/*
 * Serializable pair of an id and a display name; toString gives the name, or "null" when it is
 * null.
 */
package com.selsatec.epc.common.dto;

import java.io.Serializable;

/**
 * id与name的组合（如下拉列表中的一项，显示name）.
 */
public class IdName implements Serializable {
	private Object id;
	private Object name;

	public IdName(Object id, Object name) {
		this.id = id;
		this.name = name;
	}

	public Object getId() {
		return id;
	}

	public Object getName() {
		return name;
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
