/*
 * Observes an ArrayListObservable and checks the update each change hands over: none for an insert
 * asked to stay silent, add with the item, remove with the item, and an unknow update with no data
 * for a clear. A second test sends one update object straight to the observers twice.
 */
package com.selsatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * What the chat screens and contact lists are told when their list changes: an add with the new
 * item (new message: scroll or count unread), a remove with the removed item, nothing when the
 * change asks for no notice.
 */
public class ArrayListObservableRuleTest {

    @Test
    public void changesNotifyTheirTypeAndItemOnlyWhenAsked() {
        ArrayListObservable<String> list = new ArrayListObservable<>();
        List<ArrayListObservable.ObservableUpdate> updates = new ArrayList<>();
        list.addObserver((o, arg) -> updates.add((ArrayListObservable.ObservableUpdate) arg));

        // false asks for no notice, so nothing is recorded.
        list.insert(0, "history", false);
        assertEquals(0, updates.size());

        list.append("new message");
        assertEquals(1, updates.size());
        assertEquals(ArrayListObservable.UpdateTypeToObserver.add, updates.get(0).getUpdateType());
        assertEquals("new message", updates.get(0).getData());

        // Index 0 still holds the silently inserted item, which remove returns and passes on.
        assertEquals("history", list.remove(0, true));
        assertEquals(ArrayListObservable.UpdateTypeToObserver.remove, updates.get(1).getType());
        assertEquals("history", updates.get(1).getItem());

        list.clear(true);
        assertEquals(ArrayListObservable.UpdateTypeToObserver.unknow, updates.get(2).getUpdateType());
        assertNull(updates.get(2).getData());
        assertEquals(0, list.getDataList().size());
    }

    @Test
    public void anExplicitNoticeReachesObserversWithoutAChange() {
        ArrayListObservable<String> list = new ArrayListObservable<>();
        List<Object> updates = new ArrayList<>();
        list.addObserver((o, arg) -> updates.add(arg));
        ArrayListObservable.ObservableUpdate update =
                new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, null);

        // Sent twice with no list change; both notices must reach the observer, the second as the
        // same object.
        list.notifyObservers(update);
        list.notifyObservers(update);

        assertEquals(2, updates.size());
        assertSame(update, updates.get(1));
    }
}
