/*
 * Lays out one flat RecyclerView list in four regions in a fixed order: added header rows,
 * friends, a phone-contact section (one separator row plus its entries, present only when that
 * list is non-empty), then added footer rows. Each position is turned into a region and an index
 * by subtracting the sizes of the regions before it. View types carry that split: a header's type
 * is its position, friends use 100, the separator 150, contacts 151, and a footer 200 plus its
 * index. Header and footer holders are built by reflection from the class given when they were
 * added, and row clicks report back through Listener.
 */
package com.selsatec.chat.logic.contact;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.viewholder.FriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.PhoneContactItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.HeaderItemViewHolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import app.contact.model.FooterItem;
import app.contact.model.FriendListItem;
import app.contact.model.FriendListRow;
import app.contact.model.MediaItem;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FriendListAdapter.class.getSimpleName();
    /**
     * Raw lists whose elements are cast by region: headers hold HeaderItem, phoneContacts
     * MediaItem, friends FriendListItem, footers FooterEntry.
     */
    protected List headers;
    protected List phoneContacts;
    protected List friends;
    protected List footers;

    protected FriendListAdapter.Listener listener;
    protected Fragment fragment;

    public FriendListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Headers come first, so the adapter position passed on is also the header's index.
     */
    private void onHeaderItemClick(final RecyclerView.ViewHolder holder, View v) {
        if (listener != null){
            listener.onHeaderClick(holder.getAdapterPosition());
        }
    }

    /**
     * getAdapterPosition() is read at click time, so the row is still right after inserts above
     * it; subtracting the headers gives the friend index.
     */
    private void onFriendItemClick(final RecyclerView.ViewHolder holder, View v) {
        if (listener != null){
            int position = holder.getAdapterPosition();
            FriendListItem item = (FriendListItem) friends.get(position - getHeaderCount());
            listener.onFriendClick(item);
        }
    }

    /**
     * Reports the footer's own index. For example, with 2 headers, 3 friends and 4 contacts
     * (section size 5), a footer at position 10 gives 10 - 2 - 3 - 5 = 0.
     */
    private void onFooterItemClick(final RecyclerView.ViewHolder holder, View v) {
        if (listener != null){
            int position = holder.getAdapterPosition();
            listener.onFooterClick(position - getHeaderCount() - getFriendItemCount() - getPhoneContactSectionCount());
        }
    }

    /**
     * 获取全部头组件的数量
     */
    public int getHeaderCount() {
        return headers == null ? 0 : headers.size();
    }

    /**
     * 获取通信录部分的组件数量
     */
    private int getPhoneContactSectionCount() {
        // An empty contact list yields no separator either, so the whole section vanishes.
        if (phoneContacts == null || phoneContacts.isEmpty()) {
            return 0;
        }
        return
                /* 分割标题 */
                1
                        /* 通信录列表 */
                        + phoneContacts.size();
    }

    private int getFriendItemCount() {
        return friends == null ? 0 : friends.size();
    }

    /**
     * 获取全部脚组件的数量
     */
    public int getFooterCount() {
        return footers == null ? 0 : footers.size();
    }

    /**
     * 获取好友数量
     */
    public int getFriendCount() {
        return getFriendItemCount();
    }

    public List getFriends() {
        return friends;
    }

    /**
     * 添加尾部组件
     */
    public void addFooter(Class viewHolderClass, int layoutId, FooterItem item) {
        if (footers == null) {
            footers = new ArrayList<>();
        }

        // getFooterCount() already counts the new entry, so the last position is the total minus
        // one: 1 header, 2 friends and no contacts give 1 + 2 + 0 + 1 - 1 = 3.
        FooterEntry foot = new FooterEntry(viewHolderClass, layoutId, item);
        footers.add(foot);

        // 新尾部组件位于列表末尾
        notifyItemInserted(getHeaderCount() + getFriendItemCount() + getPhoneContactSectionCount() + getFooterCount() - 1);
    }

    /**
     * 添加表头组件
     */
    public void addHeader(Class viewHolderClass, int layoutId, FriendListRow item) {
        if (headers == null) {
            headers = new ArrayList<>();
        }

        // The index is read before adding, so it is where the new header lands, at the end of the
        // header region. Rows below shift down by one.
        int inserted = getHeaderCount();

        HeaderItem head = new HeaderItem(viewHolderClass, layoutId, item);
        headers.add(head);

        notifyItemInserted(inserted);
    }

    @Override
    public int getItemCount() {
        // Must agree with the subtractions in getItemViewType and onBindViewHolder, or positions
        // map to the wrong region.
        return getHeaderCount() + getFriendItemCount() + getPhoneContactSectionCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        /**
         * 如果在表头区域，使用该位置编号对应的viewType
         */
        if (position < getHeaderCount()) {
            // The position doubles as the header's list index for onCreateViewHolder. This holds
            // only while there are fewer than 100 headers, or their types would run into the
            // friend type.
            return position;
        }

        if (position - getHeaderCount() < getFriendItemCount()) {
            return 100; // 好友条目UI的唯一type
        }

        //通信录条目
        if (phoneContacts != null && !phoneContacts.isEmpty()) {
            //通信录段落分割线
            if (position == getHeaderCount() + getFriendItemCount()) {
                // With 2 headers, 3 friends and 4 contacts, the separator is position 5 and
                // contacts take 6 to 9.
                return 150;
            } else if (position < getHeaderCount() + getFriendItemCount() + 1 + phoneContacts.size()) {
                return 151;
            }
        }

        // Whatever is left is a footer, offset by 200. In the example above, position 10 gives
        // type 200, footer 0.
        return position - getHeaderCount() - getFriendItemCount() - getPhoneContactSectionCount() + 200;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        /**
         * ViewHolder参数是经过方法onCreateViewHolder()返回出来的ViewHolder对象
         */

        if (holder instanceof FriendItemViewHolder) {
            // Holder kinds are checked in turn. The separator's plain holder matches none of them,
            // so nothing is bound to it.
            FriendListItem item = (FriendListItem) friends.get(position - getHeaderCount());
            ((FriendItemViewHolder) holder).onBind(item);
            return;
        }

        if (holder instanceof HeaderItemViewHolder) {
            HeaderItem header = (HeaderItem) headers.get(position);
            ((HeaderItemViewHolder)holder).onBind(header.item);
            return;
        }

        if (holder instanceof PhoneContactItemViewHolder){
            // The extra 1 skips the separator: position 6 in the example gives 6 - 2 - 3 - 1 = 0.
            int pos = position - getHeaderCount() - getFriendItemCount() - 1;
            MediaItem item = (MediaItem) phoneContacts.get(pos);
            ((PhoneContactItemViewHolder)holder).onBind(item);
            return;
        }

        if (holder instanceof FooterItemViewHolder) {
            FooterEntry footer = (FooterEntry) footers.get(position - getHeaderCount()
                    - getFriendItemCount()
                    - getPhoneContactSectionCount());
            ((FooterItemViewHolder)holder).onBind(footer.item);
            return;
        }

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types below 100 are header indexes. This works because getItemViewType returns a
        // header's position as its type.
        if (viewType < 100) {
            FriendListAdapter.HeaderItem item = (HeaderItem)this.headers.get(viewType);
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(item.layoutId, parent, false);
            final HeaderItemViewHolder holder;
            try {
                // The given header class must be public, with a public constructor taking
                // (Fragment, FriendListAdapter, View), or creation fails here.
                Constructor c = item.viewHolderClass.getConstructor(Fragment.class, FriendListAdapter.class, View.class);
                holder = (HeaderItemViewHolder) c.newInstance(fragment, this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // The exception is logged in full, then rethrown unchecked with its cause, which
                // makes the list fail at once instead of showing a blank row.
                throw new RuntimeException("创建 header viewHolder 失败了", e.getCause());
            }
            /**
             * 设置header item的点击事件
             * 注意：传入用holder.getAdapterPosition()来得到用户当前点击的itemview在recycleview的位置，
             * 否则得到的数据是错的！！！
             */
            itemView.setOnClickListener(v -> onHeaderItemClick(holder, v));

            return holder;
        } else if (viewType == 100) {
            //好友条目项
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.contact_item_friend, parent, false);
            // A friend row has a fixed layout and holder class, unlike headers and footers.
            final FriendItemViewHolder holder = new FriendItemViewHolder(fragment, this, itemView);
            itemView.setOnClickListener(v -> onFriendItemClick(holder, v));
            return holder;
        } else if (viewType == 150) {
            //header item as separator
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.contact_item_invite_section_header, parent, false);
            // The separator only shows its layout, so it gets a plain anonymous holder and no
            // click handler.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
            };
            return holder;
        } else if (viewType == 151) {
            //通信录项
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.contact_item_phone_contact, parent, false);
            final PhoneContactItemViewHolder holder = new PhoneContactItemViewHolder(itemView);
            return holder;
        } else {
            // Subtracting 200 gives the footer index encoded in getItemViewType.
            FriendListAdapter.FooterEntry item = (FooterEntry) footers.get(viewType - 200);
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(item.layoutId, parent, false);
            final FooterItemViewHolder holder;
            try {
                Constructor c = item.viewHolderClass.getConstructor(Fragment.class, FriendListAdapter.class, View.class);
                holder = (FooterItemViewHolder) c.newInstance(fragment, this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("创建 footer viewHolder 失败了", e.getCause());
            }

            // Like headers, the footer's position is read at click time, not captured here.
            itemView.setOnClickListener(v -> onFooterItemClick(holder, v));

            return holder;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPhoneContacts(List phoneContacts) {
        // Stores the caller's list itself. Adding or removing the section changes every position
        // after the friends, so the whole list is refreshed.
        this.phoneContacts = phoneContacts;
        notifyDataSetChanged();
    }

    public void setFriends(List friends) {
        // A new friend count moves every later position, hence the full refresh and not a range
        // notify.
        this.friends = friends;
        notifyDataSetChanged();
    }

    public void updateHeader(int headerPosition, FriendListRow item) {
        // The headers list must already hold this index; the value is both the list index and the
        // adapter position.
        HeaderItem headerItem = (HeaderItem) headers.get(headerPosition);
        // Keeping the same holder class and layout leaves the view type and holder unchanged, so
        // notifyItemChanged only rebinds the new row data.
        HeaderItem newHeaderItem = new HeaderItem(headerItem.viewHolderClass, headerItem.layoutId, item);
        headers.set(headerPosition, newHeaderItem);
        notifyItemChanged(headerPosition);
    }

    /**
     * Records how one header row is built (holder class, layout) and the data bound to it.
     */
    static class HeaderItem {
        public HeaderItem(Class viewHolderClass, int layoutId, FriendListRow item) {
            this.viewHolderClass = viewHolderClass;
            this.layoutId = layoutId;
            this.item = item;
        }
        Class viewHolderClass;
        int layoutId;
        FriendListRow item;
    }

    /**
     * Same pattern as HeaderItem for footer rows, carrying a FooterItem.
     */
    static class FooterEntry {
        public FooterEntry(Class viewHolderClass, int layoutId, FooterItem item) {
            this.viewHolderClass = viewHolderClass;
            this.layoutId = layoutId;
            this.item = item;
        }
        Class viewHolderClass;
        int layoutId;
        FooterItem item;
    }

    /**
     * onHeaderClick gets the adapter position, which is also the header index. onFriendClick gets
     * the item itself. onFooterClick gets the footer's index within the footer region.
     */
    public interface Listener {
        void onHeaderClick(int position);
        void onFriendClick(FriendListItem listItem);
        void onFooterClick(int position);
    }
}
