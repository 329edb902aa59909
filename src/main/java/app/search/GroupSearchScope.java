/*
 * Finds groups in the conversation cache whose name contains the keyword, ignoring case, and wraps
 * each one in a GroupSearchResult. Rows are bound with the keyword from the last search, and a
 * click opens that group's chat by its id and entity. The action opens SearchGroupsActivity to
 * show every result with its input left unfocused.
 */
package app.search;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchGroupsActivity;
import com.selsatec.chat.logic.search.model.GroupSearchResult;
import com.selsatec.chat.logic.search.viewholder.GroupViewHolder;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组的搜索结果 (GroupEntity) 显示范围实现类。
 */
public class GroupSearchScope extends SearchScope {

    /**
     * 执行本搜索范围的搜索具体内容实现。
     */
    @Override
    public List doSearch(String keyword, boolean fuzzySearch) {
        List result = new ArrayList();
        // A null keyword, a missing cache or a missing data list all yield an empty list.
        if (keyword != null) {
            ArrayListObservable groupCache = MyApplication.getInstance().getAppHelper().getConversationCache().getGroupList();
            if (groupCache != null && groupCache.getDataList() != null) {
                ArrayList aclList = groupCache.getDataList();
                for (Object o : aclList) {
                    // Each element is cast to GroupEntity; null entries and groups without a name
                    // are skipped, and "team" matches a group named "Dev Team" once both are
                    // lowercased.
                    GroupEntity f = (GroupEntity) o;
                    if (f != null && f.getG_name() != null && f.getG_name().toLowerCase().contains(keyword.toLowerCase())) {
                        result.add(new GroupSearchResult(f, 0));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String getScopeKey() {
        return "search_scope_groups";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_group;
    }

    @Override
    public void onBindResult(Fragment fragment, RecyclerView.ViewHolder viewHolder, Object dataObject, boolean isLast) {
        // Results are GroupSearchResult wrappers rather than GroupEntity, matching what doSearch
        // adds.
        bindGroupHolder(fragment, (GroupViewHolder)viewHolder, (GroupSearchResult) dataObject, isLast);
    }

    @Override
    public void onBindItem(Fragment fragment, RecyclerView.ViewHolder vholder, View viewItem, Object dataObject) {
        openGroupChat(fragment, (GroupViewHolder)vholder, viewItem, (GroupSearchResult) dataObject);
    }

    @Override
    public void onAction(Fragment fragment, View views) {
        Intent intent = new Intent(fragment.getActivity(), SearchGroupsActivity.class);
        // The keyword comes from the field saved by the last search call.
        intent.putExtra("keyword", keyword);
        intent.putExtra("showAllResult", true);
        // 不自动聚焦搜索输入框
        intent.putExtra("autoFocusSearchInputView", false);
        fragment.startActivity(intent);
    }

    public void openGroupChat(Fragment fragment, GroupViewHolder viewHolder, View viewItem, GroupSearchResult dataObject) {
        // 打开群聊天界面
        GroupEntity group = dataObject.getGroup();
        // The group is read from the wrapper, so a wrapper holding a null group would throw here.
        AlarmsFragment.openGroupChat(fragment.getActivity(), group.getG_id(), group, null, false);
    }


    public void bindGroupHolder(Fragment fragment, GroupViewHolder toBindViewHolder, GroupSearchResult valueData, boolean isLast) {
        // 数据及界面UI更新
        toBindViewHolder.bind(keyword, valueData, isLast);
    }

    @Override
    public GroupViewHolder createViewHolder(Fragment fragment, ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row.
        View contentView = LayoutInflater.from(fragment.getActivity()).inflate(getLayoutRes(), parent, false);
        GroupViewHolder viewHolder = new GroupViewHolder(fragment, contentView);
        return viewHolder;
    }
}
