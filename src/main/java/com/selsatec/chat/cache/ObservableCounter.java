/*
 * Holds a thread-safe integer counter whose changes can be pushed to java.util.Observer listeners.
 * Each mutator takes a flag that chooses whether observers receive the new value.
 */
package com.selsatec.chat.cache;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import observer.ObserverList;

public class ObservableCounter {
	private final AtomicInteger counter = new AtomicInteger(0);

	/** 注册在此列表中的观察者，将在数字counter改变时收到通知 */
	private final ObserverList observers = new ObserverList();

	public void addObserver(Observer o) {
		observers.addObserver(o);
	}

	public int addAndGet(int offset, boolean notifyed) {
		int c = counter.addAndGet(offset);
		if (notifyed)
			observers.notifyObservers(c);

		return c;
	}

	public void reset(boolean notifyed) {
		set(0, notifyed);
	}

	public int get() {
		int c = counter.get();
		// A negative stored value reads as 0 here, while addAndGet and increment return the raw
		// value.
		return c < 0 ? 0 : c;
	}

	public int increment(boolean notifyed) {
		int c = counter.incrementAndGet();
		if (notifyed)
			observers.notifyObservers(c);
		return c;
	}

	public void removeObserver(Observer o) {
		observers.removeObserver(o);
	}

	public void set(int newValue, boolean notifyed) {
		counter.set(newValue);
		if (notifyed)
			observers.notifyObservers(newValue);
	}
}
