/*
 * Observable usable without calling setChanged first.
 */
package observer;

import java.util.Observable;
import java.util.Observer;

/**
 * 观察者列表：notifyObservers 每次都通知全部观察者，参数原样传给 update。
 */
public class ObserverList extends Observable {

	public void removeObserver(Observer o) {
		deleteObserver(o);
	}

	@Override
	public void notifyObservers(Object arg) {
		// Observable notifies only while the changed flag is set and clears it each time, so it is
		// set on every call.
		setChanged();
		super.notifyObservers(arg);
	}
}
