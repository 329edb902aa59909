package app.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * id 到 name 的映射，保持加入顺序；同一 id 再次加入时替换 name，位置不变。
 */
public class IdNameMap {
	private final LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();

	public void put(Object id, Object name) {
		map.put(id, name);
	}

	public Object get(Object id) {
		return map.get(id);
	}

	/**
	 * 按加入顺序的 id 列表（副本）
	 */
	public ArrayList getKeyList() {
		return new ArrayList<Object>(map.keySet());
	}

	public int size() {
		return map.size();
	}
}
