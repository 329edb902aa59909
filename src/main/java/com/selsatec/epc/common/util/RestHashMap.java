/*
 * HashMap that can be built in a chain: n() creates a raw instance and p() puts a value and
 * returns the same map.
 */
package com.selsatec.epc.common.util;

import java.util.HashMap;

/**
 * 可链式put的HashMap，用于构造REST请求数据.
 */
public class RestHashMap<K, V> extends HashMap<K, V> {
	public static RestHashMap n() {
		return new RestHashMap();
	}

	public RestHashMap<K, V> p(K key, V value) {
		put(key, value);
		return this;
	}
}
