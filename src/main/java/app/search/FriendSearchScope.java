/*
 * Filters the in-memory friend list from the avatar cache for friends whose nickname or nickname
 * with remark contains the keyword, ignoring case, and returns the matching UserEntity objects.
 * Each row is bound with the saved keyword, and a click opens a one-to-one chat with that friend.
 * The action opens SearchFriendsActivity to list every result without focusing its input.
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
import com.selsatec.chat.logic.search.SearchFriendsActivity;
import com.selsatec.chat.logic.search.viewholder.FriendViewHolder;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友的搜索结果 (UserEntity) 显示范围实现类。
 */
public class FriendSearchScope extends SearchScope {

    /**
     * 执行本搜索范围的搜索具体内容实现。
     */
    @Override
    public List doSearch(String keyword, boolean fuzzySearch) {
        List result = new ArrayList();
        // A null keyword yields an empty list rather than an error.
        if (keyword != null) {
            ArrayListObservable fridentCache = MyApplication.getInstance().getAppHelper().getAvatarCache().getFriendList();
            // A missing cache or data list also leaves the result empty.
            if (fridentCache != null && fridentCache.getDataList() != null) {
                ArrayList aclList = fridentCache.getDataList();
                for (Object o : aclList) {
                    // Every element is cast to UserEntity, so the cached list must hold only that
                    // type or null; null entries never match.
                    UserEntity f = (UserEntity) o;

                    // The nickname test runs first, and the remark form is tested only when it
                    // fails, so a friend is added at most once; for example keyword "Ann" matches
                    // nickname "anna" once both are lowercased.
                    boolean found = false;
                    // 搜索昵称
                    if (f != null && f.getNickname() != null)
                        found = f.getNickname().toLowerCase().contains(keyword.toLowerCase());

                    // 搜索昵称+备注
                    found = found || ((f != null && f.getNickNameWithRemark() != null)
                            ?
                            f.getNickNameWithRemark().toLowerCase().contains(keyword.toLowerCase())
                            : false);

                    if (found) {
                        result.add(f);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String getScopeKey() {
        return "search_scope_friends";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_friend;
    }

    @Override
    public void onBindResult(Fragment fragment, RecyclerView.ViewHolder viewHolder, Object dataObject, boolean isLast) {
        bindFriendHolder(fragment, (FriendViewHolder)viewHolder, (UserEntity) dataObject, isLast);
    }

    @Override
    public void onBindItem(Fragment fragment, RecyclerView.ViewHolder vholder, View viewItem, Object dataObject) {
        openFriendChat(fragment, (FriendViewHolder)vholder, viewItem, (UserEntity) dataObject);
    }

    @Override
    public void onAction(Fragment fragment, View views) {
        // The keyword passed on is the one saved by the last search call, not read from any view.
        Intent intent = new Intent(fragment.getActivity(), SearchFriendsActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("showAllResult", true);
        // 不自动聚焦搜索输入框
        intent.putExtra("autoFocusSearchInputView", false);
        fragment.startActivity(intent);
    }

    public void openFriendChat(Fragment fragment, FriendViewHolder viewHolder, View viewItem, UserEntity data) {
        // 打开聊天界面
        AlarmsFragment.openChat(fragment.getActivity(), data.getUser_uid(), data.getNickNameWithRemark(), null);
    }


    public void bindFriendHolder(Fragment fragment, FriendViewHolder toBindViewHolder, UserEntity valueData, boolean isLast) {
        // 数据及界面UI更新
        toBindViewHolder.bind(keyword, valueData, isLast);
    }

    @Override
    public FriendViewHolder createViewHolder(Fragment fragment, ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attaching the row to the RecyclerView.
        View contentView = LayoutInflater.from(fragment.getActivity()).inflate(getLayoutRes(), parent, false);
        FriendViewHolder viewHolder = new FriendViewHolder(fragment, contentView);
        return viewHolder;
    }
}
