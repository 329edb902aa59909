/*
 * Wraps an ArrayList and reports changes through java.util.Observable as an ObservableUpdate. A
 * single insert reports add with the item, and a single removal reports remove with the removed
 * item. Bulk operations report unknow with null data. Every mutator takes a notify flag, so
 * several changes can be made silently and then announced once through notifyObservers.
 */
package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 可被观察的列表：数据改动（notify 参数为 true 时）后，观察者收到一个 {@link ObservableUpdate}，
 * 其中为改动类型和涉及的数据项（批量改动时为 null）。通知在调用改动方法的线程上同步发出。
 *
 * @param <T> 列表元素类型
 */
public class ArrayListObservable<T> extends Observable {

	/** 通知中的改动类型 */
	public enum UpdateTypeToObserver {
		/** 新增了一项 */
		add,
		/** 移除了一项 */
		remove,
		/** 其它改动（批量加入、替换、清空等） */
		unknow
	}

	/** 发给观察者的改动说明 */
	public static class ObservableUpdate {
		private final UpdateTypeToObserver updateType;
		/**
		 * The added or removed item, or null for a bulk change.
		 */
		private final Object data;

		public ObservableUpdate(UpdateTypeToObserver updateType, Object data) {
			this.updateType = updateType;
			this.data = data;
		}

		public UpdateTypeToObserver getUpdateType() {
			return updateType;
		}

		public UpdateTypeToObserver getType() {
			return updateType;
		}

		public Object getData() {
			return data;
		}

		public Object getItem() {
			return data;
		}
	}

	/**
	 * getDataList and getItems return this list itself, so changes made through them send no
	 * notification.
	 */
	private final ArrayList<T> dataList = new ArrayList<T>();

	public ArrayList<T> getDataList() {
		return dataList;
	}

	public ArrayList<T> getItems() {
		return dataList;
	}

	public T get(int index) {
		return dataList.get(index);
	}

	/** 加到末尾并通知 */
	public void append(T item) {
		// Passing the current size appends at the end.
		insert(dataList.size(), item, true);
	}

	/** 加到 index 处并通知 */
	public void add(int index, T item) {
		insert(index, item, true);
	}

	public void insert(int index, T item, boolean notify) {
		// An out-of-range index throws from ArrayList before any notification is sent.
		dataList.add(index, item);
		if (notify) {
			notifyObservers(new ObservableUpdate(UpdateTypeToObserver.add, item));
		}
	}

	public void addAll(ArrayList<T> items, boolean notify) {
		// A null items list throws here, whereas putData treats null as an empty replacement.
		dataList.addAll(items);
		if (notify) {
			notifyObservers(new ObservableUpdate(UpdateTypeToObserver.unknow, null));
		}
	}

	/** 用 items 替换全部数据 */
	public void putData(ArrayList<T> items, boolean notify) {
		// Cleared first, so putData(null, ...) leaves the list empty.
		dataList.clear();
		if (items != null) {
			dataList.addAll(items);
		}
		if (notify) {
			notifyObservers(new ObservableUpdate(UpdateTypeToObserver.unknow, null));
		}
	}

	public T remove(int index, boolean notify) {
		T removed = dataList.remove(index);
		if (notify) {
			notifyObservers(new ObservableUpdate(UpdateTypeToObserver.remove, removed));
		}
		return removed;
	}

	public void clear(boolean notify) {
		dataList.clear();
		if (notify) {
			notifyObservers(new ObservableUpdate(UpdateTypeToObserver.unknow, null));
		}
	}

	/**
	 * 通知全部观察者（无论此前是否有改动）
	 */
	@Override
	public void notifyObservers(Object update) {
		// Observable delivers only after setChanged, and super.notifyObservers clears the flag
		// again. Setting it on every call makes each call reach the observers, even when nothing
		// changed.
		setChanged();
		super.notifyObservers(update);
	}

	public void notifyUpdate(ObservableUpdate update) {
		notifyObservers(update);
	}

	public void dispatchUpdate(ObservableUpdate update) {
		notifyObservers(update);
	}

	public void addDataObserver(Observer observer) {
		addObserver(observer);
	}

	public void removeDataObserver(Observer observer) {
		deleteObserver(observer);
	}

	public void removeObserver(Observer observer) {
		deleteObserver(observer);
	}

	public void unregisterObserver(Observer observer) {
		deleteObserver(observer);
	}
}
