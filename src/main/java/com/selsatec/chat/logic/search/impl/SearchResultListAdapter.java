/*
 * Turns search results, which arrive one SearchSection at a time, into a single RecyclerView list.
 * submitResult appends each section's items as SearchItems tagged with the header's layout
 * resource, and that value also serves as the row's view type. It registers the header as the
 * SearchScope in modules under the same key. Creating, binding and clicking a row all look the
 * module up again by that key, so items and modules must be kept in step, as clearAll does. View
 * type 1 is reserved for a "see more" row, which keeps its section's key in its state.
 */
package com.selsatec.chat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.SearchItem;
import com.selsatec.chat.logic.search.model.SearchSection;
import com.selsatec.chat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.search.SearchScope;

/**
 * 搜索结果列表适配器。
 * <p>
 * 对列表数据中"查看更多"这一额外项做了特殊处理。
 */
public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = SearchResultListAdapter.class.getSimpleName();
    /**
     * 加载了所有需要显示的搜索模块
     */
    private final HashMap modules = new HashMap();
    /**
     * 表示了所有需要显示的元素信息。
     * <p>
     * 注意：里面的数据需要是可变的。
     */
    private final List items = new ArrayList();
    /**
     * 搜索结果依赖的fragment
     */
    private final Fragment fragment;

    /**
     * 构造方法。
     *
     * @param fragment 搜索结果依赖的fragment
     */
    public SearchResultListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 检查指定的位置在当前数据集中的位置是否为有效的。
     *
     * @param position 0开始的索引（相对于整个列表中的position）
     * @return true表示有效，否则无效
     */
    private boolean isValidPosition(int position) {
        // With an empty list, items.size() - 1 is -1, so no position is valid.
        // RecyclerView.NO_POSITION, which is -1, is rejected as well.
        return position >= 0 && position <= items.size() - 1;
    }

    /**
     * 从{@link #modules}中根据给定的viewType获得。
     * <p>
     * 注意：本适配器内部，虚拟了一个"查看更多"的数据项类型，它没有对应的搜索模块。
     *
     * @param viewType 搜索id，它是{@link SearchScope#onCreateViewHolder(Fragment, ViewGroup, int)}方法的
     *                 viewType参数
     * @return 可能返回null，表示参数无效
     */
    private SearchScope getModule(int viewType) {
        return (SearchScope) modules.get(viewType);
    }

    /**
     * 当指定的数据项被点击时，会找到对应的搜索模块进行响应。
     *
     * @param holder 被点击的这条数据项（由它及其子组件的view来展示这一条数据）
     * @param view   被点击的view
     */
    private void processOnClick(RecyclerView.ViewHolder holder, View view) {
        // 因为下面的相关取值方法，都需要根据position来才去处理
        int position = holder.getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while the list is being updated, and
        // isValidPosition rejects that value.
        if (!isValidPosition(position)) {
            Log.w(TAG, "processOnClick时，无效的position=" + position);
            return;
        }

        // 响应点击前，必须先取出该数据项
        SearchItem dataItem = (SearchItem) items.get(position);
        if (dataItem == null) {
            Log.w(TAG, "processOnClick时，无效的dataItem=" + dataItem);
            return;
        }

        // [SPECIAL 1]这里是"查看更多"数据项项被点击时的特殊处理
        if (holder instanceof SeeMoreViewHolder) {
            // For a "see more" row the state holds the parent section's key, not the row's own
            // type of 1.
            int parentViewType = dataItem.getState();// 本数据项所属父数据项的type

            // 据父数据项的viewType找到其搜索模块
            SearchScope module = getModule(parentViewType);
            if (module == null) {
                Log.w(TAG, "processOnClick时，无效的parentViewType=" + parentViewType + "，通过它获取到的module=null!");
                return;
            }

            // 根据“查看更多”数据项所属搜索模块来处理点击事件的响应处理
            module.onAction(fragment, view);

            return;
        }

        // [<<<CORE>>>常规数据项]
        // 1.获取搜索id
        int viewType = dataItem.getType();

        // 2.据viewType找到其搜索模块
        SearchScope module = getModule(viewType);
        if (module == null) {
            Log.w(TAG, "processOnClick时，无效的viewType=" + viewType + "，通过它获取到的module=null!");
            return;
        }

        // 3.给对应的模块一个事件通知
        module.bindItem(fragment, holder, view, dataItem.getData());
    }

    /**
     * 通用的UI项点击事件处理监听器。
     *
     * @param holder 被监听的view关联的ViewHolder
     * @param view   view的点击事件监听器
     */
    private void setItemClickListener(RecyclerView.ViewHolder holder, View view) {
        // The listener captures the holder rather than a position, so the row's position is read
        // when the click happens.
        view.setOnClickListener(v -> processOnClick(holder, v));
    }

    /**
     * 提交本次的查询结果。
     *
     * @param result 要提交的查询结果
     */
    public void submitResult(SearchSection result) {
        // result itself must be non-null; only its items may be null or empty.
        if (result.getItems() == null || result.getItems().isEmpty()) {
            Log.d(TAG, "submitSearResult时，查询结果是空的，result.result=" + result.getItems());
            return; // nothing
        }

        // 以下是向本adapter中的数据集中添加一次全部查询结果的逻辑

        // 记录在数据源数据集中的起始索引
        int startIndex = items.size();
        // 如果存在同类元素的超过最大限制的话，最终显示的元素个数只能取最限制
        final int maxCount = 3;
        // 本次实际添加的结果个数
        int addCount = result.getHeader().isEnabled() ? result.getItemCount() : Math.min(result.getItemCount(), maxCount);

        // 开始查询并绑定当前模块的搜索结果（注意查询条件的处理逻辑）
        int parentViewType = result.getHeader().getLayoutRes();
        // Example: a header with isEnabled() false and 5 items adds the first 3 plus a "see more"
        // row, giving addCount 4. With isEnabled() true, all 5 items are added.
        for (int i = 0; i < result.getItemCount() && (result.getHeader().isEnabled() || i < maxCount); i++) {
            // The second argument is true only for the first item of the section.
            SearchItem data = new SearchItem(parentViewType, i == 0, result.getItems().get(i));
            items.add(data);
        }

        if (!result.getHeader().isEnabled() && result.getItemCount() > maxCount) {
            SearchItem dataItem = new SearchItem(1/*查看更多对应的数据项对应的专用type是1*/, false, null);
            // Stores the section's key, so the "see more" row can find its module while its own
            // type stays 1.
            dataItem.setState(parentViewType);
            items.add(dataItem);

            // '查看更多'项目的个数也要计算到新添加的总个数中去
            addCount = addCount + 1;
        }
        // The module is registered before the insert is announced, because onCreateViewHolder
        // looks it up by view type during the layout that follows.
        modules.put(parentViewType, result.getHeader());
        // startIndex is the list size before this section, so the range covers exactly the rows
        // appended above.
        notifyItemRangeInserted(startIndex, addCount);
    }

    /**
     * 清除所有列表展示的数据。
     */
    public void clearAll() {
        // Both collections are cleared together, so no row is left pointing at a removed module.
        items.clear();
        modules.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (!isValidPosition(position)) {
            Log.w(TAG, "getItemViewType时，无效的position=" + position);
            // -1 is the fallback type for an invalid position or a null item.
            return -1;
        }
        SearchItem dataItem = (SearchItem) items.get(position);
        if (dataItem != null) {
            // 这里返回的值，在后面的onCreateViewHolder()方法中将被再次用到
            return dataItem.getType();
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 1.获得待被更新显示的具体数据
        SearchItem dataItem = (SearchItem) items.get(position);
        if (dataItem == null) {
            Log.w(TAG, "onBindViewHolder时，无效的position=" + position + "，通过它获取到的dataItem=null!");
            return;
        }

        // 2.将搜索结果的一个元素绑定到对应的模块上
        if (dataItem.getType() == 1) { // [SPECIAL]"查看更多"
            // Example: a "see more" row added by submitResult has type 1 and a state equal to its
            // section's layout resource.
            int parentViewType = dataItem.getState();// 本数据项所属父数据项的type
            // 据父数据项的viewType找到其搜索模块
            SearchScope parentModule = getModule(parentViewType);

            if (parentModule == null) {
                Log.w(TAG, "onBindViewHolder时，无效的parentViewType=" + parentViewType + "，通过它获取到的parentModule=null!");
                return;
            }

            // The cast holds because onCreateViewHolder builds a SeeMoreViewHolder for each type-1
            // row.
            SeeMoreViewHolder parentViewHolder = (SeeMoreViewHolder) holder;
            // 找父模块的文字描述给到查看更多
            parentViewHolder.bind(parentModule.getScopeKey());
        } else { // [CORE]常规搜索元素
            // 1.获取搜索id
            int viewType = dataItem.getType();

            // 2.据viewType找到其搜索模块
            SearchScope module = getModule(viewType);
            if (module == null) {
                Log.w(TAG, "onBindViewHolder时，无效的viewType=" + viewType + "，通过它获取到的module=null!");
                return;
            }

            // 3.由对应的模块完成数据绑定
            module.onBindResult(fragment, holder, dataItem.getData(), dataItem.isExpanded());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {// [SPECIAL]"查看更多"
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item_see_more, parent, false);
            SeeMoreViewHolder viewHolder = new SeeMoreViewHolder(view);
            setItemClickListener(viewHolder, view);
            return viewHolder;
        }

        // [CORE]常规搜索元素
        // 注意：这里的viewType就是某模块的搜索id（原因参考getItemViewType()方法实现）
        SearchScope module = (SearchScope) modules.get(viewType/*ViewType就是搜索id*/);
        RecyclerView.ViewHolder holder = module.createViewHolder(fragment, parent, viewType);
        setItemClickListener(holder, holder.itemView);
        return holder;
    }
}
