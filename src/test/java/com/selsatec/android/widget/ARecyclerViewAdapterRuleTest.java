/*
 * A minimal ARecyclerViewAdapter subclass over a shared list of names checks two things. Tapping
 * or long-pressing a row reaches the listeners passed to the base constructor with that row's
 * position. Each notifyDataSetChanged calls onListDataChanged with the current item count. Both
 * kinds of event are recorded as strings in one list, so a single assertion checks their order.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lists built on ARecyclerViewAdapter (recent chats, groups, find-friend results, target
 * chooser) open the row that was tapped, show the long-press menu for the row held, and switch
 * their empty view after every data change.
 */
@RunWith(RobolectricTestRunner.class)
public class ARecyclerViewAdapterRuleTest {
    /**
     * Ordered record of "click:", "long:" and "changed:" events from the listeners and the hook.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The same list instance is returned from initListData, so removing from it below changes what
     * the adapter counts, as the "changed:2" expectation shows.
     */
    private final ArrayList<String> rows = new ArrayList<>(Arrays.asList("alice", "bob", "carol"));

    private class RowsAdapter extends ARecyclerViewAdapter {
        RowsAdapter(Activity activity) {
            // The listeners look names up in rows by position, so a click on position 1 records
            // "click:bob".
            super(activity, 0, position -> events.add("click:" + rows.get(position)),
                    position -> events.add("long:" + rows.get(position)));
        }

        @Override
        protected List initListData() {
            return rows;
        }

        @Override
        protected void onListDataChanged() {
            // Records the item count at the moment of each change, for example 2 after "alice" is
            // removed and 0 after the empty list is set.
            events.add("changed:" + getItemCount());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This subclass sets no click listeners on its rows, so the click assertions below
            // depend on whatever the base bind does; the super call keeps it.
            super.onBindViewHolder(holder, position);
            ((TextView) holder.itemView).setText((String) listData.get(position));
        }
    }

    @Test
    public void rowClicksReachTheListenersAndDataChangesTheHook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RowsAdapter adapter = new RowsAdapter(activity);
        list.setAdapter(adapter);
        // The list is given a fixed 400x800 frame and laid out by hand, because
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        shadowOf(Looper.getMainLooper()).idle();

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        assertEquals(List.of("click:bob", "long:carol"), events);

        rows.remove(0);
        adapter.notifyDataSetChanged();
        // Replacing the data with an empty list followed by a change notice must report a count of
        // 0.
        adapter.setListData(new ArrayList<>());
        adapter.notifyDataSetChanged();
        assertEquals(List.of("click:bob", "long:carol", "changed:2", "changed:0"), events);
    }
}
