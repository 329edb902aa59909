/*
 * Base class for the home search scopes, where each subclass supplies a key, a row layout, the
 * search, row binding, row creation and click handlers. The final methods wrap those hooks: search
 * saves the keyword before doSearch runs, and item clicks or the action first hide the soft
 * keyboard. A scope starts disabled until setEnabled(true) is called.
 */
package app.search;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.List;

/**
 * 首页搜索时各个不同搜索范围的抽象基类。
 * <p>
 * 增加新的搜索范围时只需继承此抽象类、并实现其抽象方法即可。
 */
public abstract class SearchScope {
    /** 此搜索范围是否处于启用状态，true是，否则不启用 */
    protected boolean enabled = false;

    /** 最近一次搜索用的关键字 */
    protected String keyword = null;

    /****************************************************************** BEGIN 需要开发者自已实现 ********************************************************************/
    /**
     * 本搜索范围的唯一key标识符实现。
     */
    public abstract String getScopeKey();

    /**
     * 本搜索范围的检索结果布局：用于呈现单个结果的布局。
     */
    public abstract int getLayoutRes();

    /**
     * 执行本搜索范围的搜索具体内容实现。
     *
     * @param keyword     搜索关键字
     * @param fuzzySearch 是否为模糊搜索
     */
    public abstract List doSearch(String keyword, boolean fuzzySearch);

    /**
     * 单个搜索结果被点击时的处理。
     */
    public abstract void onBindItem(Fragment fragment, RecyclerView.ViewHolder viewHolder, View itemView, Object itemData);

    /**
     * 查看本搜索范围全部结果时的处理。
     */
    public abstract void onAction(Fragment fragment, View views);

    /**
     * 单个搜索结果的数据绑定及UI显示实现。
     */
    public abstract void onBindResult(Fragment holder, RecyclerView.ViewHolder viewHolder, Object itemData, boolean isLast);

    /**
     * 单项UI创建方法
     */
    public abstract RecyclerView.ViewHolder createViewHolder(Fragment fragment, ViewGroup parent, int viewType);
    /**************************************************************** END 需要开发者自已实现 ********************************************************************/

    public final List search(String keyword, boolean fuzzySearch) {
        // Saving the keyword first lets later bind, click and action calls, which get no keyword
        // parameter, use the same query.
        this.keyword = keyword;
        return doSearch(keyword, fuzzySearch);
    }

    public final void bindItem(Fragment fragment, RecyclerView.ViewHolder holder, View viewItem, Object data) {
        // The keyboard is hidden before the subclass opens a chat or another screen.
        WidgetUtils.hideInputMethod(fragment.getActivity(), viewItem);
        onBindItem(fragment, holder, viewItem, data);
    }

    public final void performAction(Fragment fragment, View view) {
        WidgetUtils.hideInputMethod(fragment.getActivity(), view);
        onAction(fragment, view);
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns this so enabling can be chained onto construction, for example new
     * FriendSearchScope().setEnabled(true).
     */
    public SearchScope setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
