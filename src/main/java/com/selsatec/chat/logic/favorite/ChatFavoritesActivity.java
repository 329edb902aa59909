/*
 * Lists the favourite chat messages kept in ChatFavoritesStore. The items list is the single data
 * source. refresh rebuilds it from the store on every resume and after a removal, and the adapter
 * and both click handlers index into it by position. A tap opens the source conversation at the
 * saved message. A long press asks for confirmation, and on OK the entry is removed and the list
 * reloaded.
 */
package com.selsatec.chat.logic.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selvanor.chat.http.logic.dto.TimeToolKit;

import java.util.ArrayList;

/**
 * 我的收藏：列出本地收藏的聊天消息（新收藏的在前）。点击打开原会话并定位到该消息，长按可取消收藏。
 */
public class ChatFavoritesActivity extends ActivityRoot {

    private ListView listView = null;
    private TextView emptyView = null;
    /**
     * Shared by the adapter and the listeners. It is refilled in place and never reassigned, so
     * the adapter always sees current data.
     */
    private final ArrayList<ChatFavoriteItem> items = new ArrayList<>();
    private FavoritesAdapter adapter = null;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ChatFavoritesActivity.class));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarId = R.id.chat_favorites_activity_titleBar;
        setContentView(R.layout.chat_favorites_activity);
        setTitle(R.string.chat_favorites_activity_title);

        listView = findViewById(R.id.chat_favorites_activity_listView);
        emptyView = findViewById(R.id.chat_favorites_activity_emptyView);
        adapter = new FavoritesAdapter();
        listView.setAdapter(adapter);
        // Positions map straight onto items because no header views are added to this list.
        listView.setOnItemClickListener((parent, view, position, id) -> openFavorite(items.get(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmRemove(items.get(position));
            // Returning true consumes the long press, so no normal click fires after it.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also covers the first display. It picks up favourites added or removed on other
        // screens while this one was paused.
        refresh();
    }

    private void refresh() {
        items.clear();
        // A full reload rather than a diff, so the rows appear in whatever order the store
        // returns.
        items.addAll(ChatFavoritesStore.getFavorites(this));
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the list is visible at a time.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * 会话类型2为群聊，其它为单聊。
     */
    private void openFavorite(ChatFavoriteItem item) {
        if (item.chatType == 2) {
            // A group chat is opened by conversation id alone, with a null name, while a single
            // chat also gets the stored conversation name. fingerPrint is passed so the message
            // can be located.
            AlarmsFragment.openGroupChat(this, item.conversationId, null, item.fingerPrint, true);
        } else {
            AlarmsFragment.openChat(this, item.conversationId, item.conversationName, item.fingerPrint);
        }
    }

    private void confirmRemove(ChatFavoriteItem item) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.chat_favorites_activity_remove_confirm)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                    // Removal happens only on OK, and cancel leaves the store untouched. The list
                    // is then rebuilt from the store rather than edited directly.
                    ChatFavoritesStore.removeFavorite(this, item);
                    refresh();
                })
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }

    private class FavoritesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. All three text fields are set on every
            // bind, so no values carry over from the previous row.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(ChatFavoritesActivity.this).inflate(R.layout.chat_favorites_list_item, parent, false);
            ChatFavoriteItem item = items.get(position);
            ((TextView) v.findViewById(R.id.chat_favorites_list_item_contentView)).setText(ChatFavoritesStore.getPreviewText(ChatFavoritesActivity.this, item));
            ((TextView) v.findViewById(R.id.chat_favorites_list_item_sourceView)).setText(ChatFavoritesStore.getSourceLabel(ChatFavoritesActivity.this, item));
            ((TextView) v.findViewById(R.id.chat_favorites_list_item_dateView)).setText(
                    TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(item.favoriteTime), true, false));
            return v;
        }
    }
}
