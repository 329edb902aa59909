/*
 * Keeps id-to-name pairs in an IdNameMap so a name can be looked up by id, and turns them back
 * into IdName objects for display. The constructor and fillItems both pass every pair through add.
 * A repeated id therefore behaves as IdNameMap.put does for an existing key.
 */
package app.ui;

import com.selsatec.epc.common.dto.IdName;

import java.util.ArrayList;

import app.util.IdNameMap;
import app.util.Logs;

/** 
 * id和name快速关联.
 * 
 */
public class IdNameList {
	private IdNameMap items = new IdNameMap();
	
	/**
	 * 构造方法.
	 * 
	 * @param items
	 */
	public IdNameList(IdName[] items) {
		// Split into parallel arrays of equal length, so fillItems pairs them by index.
		Object[] ids = new Object[items.length]; 
		Object[] names = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			ids[i] = items[i].getId();
			names[i] = items[i].getName();
		}
		
		fillItems(ids, names);
	}
	
	/**
	 * 新增项.
	 * 
	 * @param id
	 * @param nameObjectOrString
	 */
	public IdNameList add(Object id, Object nameObjectOrString) {
		this.items.put(id, nameObjectOrString);
		return this;
	}

	public IdName[] toIdNameArray() {
		ArrayList idsArr = items.getKeyList();
		// An empty list gives an empty array. Order follows getKeyList.
		IdName[] items = new IdName[this.items.size()];
		for (int i = 0; i < idsArr.size(); i++) {
			Object id = idsArr.get(i);
			items[i] = new IdName(id, this.items.get(id));
		}

		return items;
	}

	public ArrayList getItems() {
		return this.items.getKeyList();
	}
	
	/**
	 * 以id查找对应的name值.
	 * @param id
	 * @return
	 */
	public Object getNameOrId(Object id) {
		// Falls back to the id itself when it is null or unmapped, e.g. id 7 with no entry returns
		// 7.
		Object obj = id != null ? this.items.get(id) : null;
		if (obj == null)
			return id;
		
		return obj;
	}
	
	public void fillItems(Object[] ids, Object[] names) {
		// A length mismatch is only logged. The loop runs over ids.length, so extra names are
		// ignored and a shorter names array throws ArrayIndexOutOfBoundsException.
		if(ids.length != names.length) {
			Logs.error("id和name数组的长度不一致，请确认！");
		}
		
		for (int i = 0; i < ids.length; i++) {
			this.add(ids[i], names[i]);
		}
	}
}
