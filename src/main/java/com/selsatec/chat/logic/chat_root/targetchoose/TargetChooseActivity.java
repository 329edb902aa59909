/*
 * Lets the user pick a chat target from recent chats, friends, groups or the members of one group,
 * and hands the chosen target back to the caller as the activity result. readArguments turns the
 * launch arguments into a bitmask of allowed sources, optional per-source filters, an extra object
 * and a group id. initViews then sets up the title bar, the radio buttons and the list, and loads
 * the first allowed source. doLoad converts that source's records into TargetEntity items,
 * onDataLoaded stores them in allEntities, and filterList derives filteredEntities from the search
 * text for the adapter. Selection flags live on the entities themselves, and the confirm button
 * returns the first selected entity together with the extra object through setResult.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import emoji.EmojiRenderer;
import app.chat.util.ActivityIntents;
import model.RecentChatItem;
import roster.RosterSelectGroupActivity;
import roster.RosterSelectUserActivity;
import util.StringUtils;

/**
 * 目标选择界面。
 * <br>
 * 可从最近聊天、好友、群、群成员等数据源中的一种或几种里选择一个聊天目标，
 * 选择结果通过setResult返回给调用方。
 */
public class TargetChooseActivity extends DataLoadableActivity {
    private static final String TAG = "TargetChooseActivity";
    
    /** 是否显示checkBox */
    private boolean checkboxShown = true;
    /** 是否为单选 */
    private boolean singleSelect = false;
    
    /** 是否允许显示最近聊天列表数据 */
    private boolean allowLatestChatting = false;
    /** 是否允许显示朋友列表数据 */
    private boolean allowFriends = false;
    /** 是否允许显示群列表数据 */
    private boolean allowGroups = false;
    /** 是否允许显示群成员列表数据 */
    private boolean allowGroupMembers = false;
    
    /** 列表为空时显示的布局 */
    private ViewGroup addGroupContainer = null;

    /** 完成按钮 */
    private Button confirmButton = null;
    /** 最近聊天、好友、群、群成员选择的单选按钮容器 */
    private ViewGroup radioButtonsContainer;
    /** 最近聊天单选按钮 */
    private RadioButton latestChattingRadio;
    /** 好友单选按钮 */
    private RadioButton friendsRadio;
    /** 群组单选按钮 */
    private RadioButton groupsRadio;
    /** 群成员单选按钮 */
    private RadioButton groupMemberRadio;
    
    private EditText searchEditText;
    private ImageView searchClearButton;
    
    /** 列表视图 */
    private RecyclerView listView;
    /** 列表视图适配器 */
    private TargetAdapter adapter;
    
    /** 列表数据集合 */
    private ArrayList filteredEntities = new ArrayList();
    /**
     * Holds the full list from the latest load, while filteredEntities is the subset currently
     * shown. filterList copies references, not entities, so a selection flag set through one list
     * is visible through the other.
     */
    private ArrayList allEntities = new ArrayList();
    
    /** 数据源类型：1、2、4或8，也可以是它们的组合（按位或） */
    private int sourceType = -1;

    /** 最近聊天数据源过滤器 */
    private TargetSourceFilter4LatestChatting latestChattingFilter = null;
    /** 好友列表数据源过滤器 */
    private TargetSourceFilter4Friend friendFilter = null;
    /** 群组列表数据源过滤器 */
    private TargetSourceFilter4Group groupFilter = null;
    /** 群成员数据源过滤器 */
    private TargetSourceFilter4GroupMember groupMemberFilter = null;
    /** 本次目标选择结果返回数据时，用户附带的数据对象 */
    private Serializable extraObject = null;

    /** 群id。群成员数据源时用于查询群成员列表 */
    private String groupId = null;

    /**
     * Decodes the positional argument list. Index 0 must be a non-null Integer because it is
     * unboxed. Indices 1 to 6 may be null, and a null leaves the matching field at its default.
     * For example, sourceType 6 (2|4) sets allowFriends and allowGroups and leaves the other two
     * flags false.
     */
    @Override
    protected void readArguments() {
        // The list must have at least seven entries, since get(6) is called below; each element
        // must also have the type it is cast to.
        ArrayList args = ActivityIntents.parseTargetChooseArgs(getIntent());
        // 数据源类型
        sourceType = (Integer)args.get(0);
        // 是否允许显示最近聊天数据源的项
        allowLatestChatting = (sourceType & 1) == 1;
        // 是否允许显示朋友数据源的项
        allowFriends = (sourceType & 2) == 2;
        // 是否允许显示群数据源的项
        allowGroups = (sourceType & 4) == 4;
        // 是否允许显示群成员数据源的项
        allowGroupMembers = (sourceType & 8) == 8;
        // 最近聊天数据源过滤器
        Object latestChattingFilterObj = args.get(1);
        // 朋友列表数据源过滤器
        Object friendFilterObj = args.get(2);
        // 群组列表数据源过滤器
        Object groupFilterObj = args.get(3);
        // 群成员数据源过滤器
        Object groupMemberFilterObj = args.get(4);
        // 本次目标选择结果返回数据时，用户附带的数据对象
        Object extraObj = args.get(5);
        // 群成员数据源时的group_id
        Object groupIdObj = args.get(6);

        if(latestChattingFilterObj != null)
            latestChattingFilter = (TargetSourceFilter4LatestChatting)latestChattingFilterObj;
        if(friendFilterObj != null)
            friendFilter = (TargetSourceFilter4Friend)friendFilterObj;
        if(groupFilterObj != null)
            groupFilter = (TargetSourceFilter4Group)groupFilterObj;
        if(groupMemberFilterObj != null)
            groupMemberFilter = (TargetSourceFilter4GroupMember)groupMemberFilterObj;
        if(extraObj != null)
            this.extraObject = (Serializable)extraObj;
        if(groupIdObj != null)
            this.groupId = (String)groupIdObj;
    }

    /**
     * Dereferences the radio buttons and confirmButton without null checks, so it needs initViews
     * to have assigned them first.
     */
    @Override
    protected void bindListeners() {
        // Each radio listener reacts only when its button becomes checked. The button being
        // unchecked in the same group change does not trigger a second load.
        latestChattingRadio.setOnCheckedChangeListener((buttonView, isChecked) -> TargetChooseActivity.this.onLatestChattingChecked(buttonView, isChecked));
        friendsRadio.setOnCheckedChangeListener((buttonView, isChecked) -> TargetChooseActivity.this.onFriendsChecked(buttonView, isChecked));
        groupsRadio.setOnCheckedChangeListener((buttonView, isChecked) -> TargetChooseActivity.this.onGroupsChecked(buttonView, isChecked));
        groupMemberRadio.setOnCheckedChangeListener((buttonView, isChecked) -> TargetChooseActivity.this.onGroupMembersChecked(buttonView, isChecked));
        confirmButton.setOnClickListener(this::onConfirmClick);
        // The search field and clear button are looked up with findViewById and may be absent,
        // hence the null checks here and in onClearSearchClick.
        if(this.searchEditText != null){
            this.searchEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                // Filtering works on the already loaded allEntities on every keystroke and never
                // triggers a new load.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterList(s.toString());
                    // 控制右侧的清除按钮
                    if(searchClearButton != null)
                        searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
        if(searchClearButton != null) {
            searchClearButton.setOnClickListener(this::onClearSearchClick);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 标准titleBar标题ID
        this.titleBarResId = R.id.target_choose_list_view_titleBar;
        setContentView(R.layout.target_choose_list);

        radioButtonsContainer = this.findViewById(R.id.target_choose_list_view_radioButonsContainer);
        latestChattingRadio = this.findViewById(R.id.target_choose_list_view_latestChattingRb);
        friendsRadio = this.findViewById(R.id.target_choose_list_view_friendsRb);
        groupsRadio = this.findViewById(R.id.target_choose_list_view_groupsRb);
        groupMemberRadio = this.findViewById(R.id.target_choose_list_view_groupMemberRb);
        
        addGroupContainer = this.findViewById(R.id.target_choose_list_view_addGroupLL);
        searchEditText = (EditText)findViewById(R.id.target_choose_search_et);
        searchClearButton = (ImageView)findViewById(R.id.target_choose_search_clear_btn);

        // The confirm button is the title bar's right button. It is prepared as a submit button
        // and then put into its disabled look with the general_ok text until something is
        // selected.
        confirmButton = getTitleBar().getRightGeneralButton();
        GroupMemberActivity.initSubmitButton(this, confirmButton);
        this.updateConfirmButton(false);

        // listView must be assigned before initList, which configures it and attaches the adapter.
        listView = (RecyclerView)this.findViewById(R.id.target_choose_list_listView);
        this.initList();

        // No allowed bit set, for example sourceType 16 or the default -1. finish() does not
        // return, so the setup below still runs, but none of the four load branches at the end
        // fire.
        if(!(allowLatestChatting || allowFriends || allowGroups || allowGroupMembers)){
            WidgetUtils.showAlert(this, getStringRes(R.string.general_prompt)
                    , formatStringRes(R.string.target_choose_activity_no_surpported_source_type, sourceType));
            finish();
        }

        // An exact single-source value (1, 2, 4 or 8) hides the radio container and names that
        // source in the title using the radio button's label. Any combined mask, such as 3, shows
        // the radios with a generic title. Every branch sets the confirm button visible,
        // checkboxes shown and single selection.
        if (sourceType == 1) {
            setTitle(formatStringRes(R.string.target_choose_activity_selecte_some, latestChattingRadio.getText()));
            confirmButton.setVisibility(View.VISIBLE);
            this.checkboxShown = true;
            singleSelect = true;
            radioButtonsContainer.setVisibility(View.GONE);
        } else if(sourceType == 2){
            setTitle(formatStringRes(R.string.target_choose_activity_selecte_some, friendsRadio.getText()));
            confirmButton.setVisibility(View.VISIBLE);
            this.checkboxShown = true;
            singleSelect = true;
            radioButtonsContainer.setVisibility(View.GONE);
        } else if(sourceType == 4){
            setTitle(formatStringRes(R.string.target_choose_activity_selecte_some, groupsRadio.getText()));
            confirmButton.setVisibility(View.VISIBLE);
            this.checkboxShown = true;
            singleSelect = true;
            radioButtonsContainer.setVisibility(View.GONE);
        } else if(sourceType == 8){
            setTitle(formatStringRes(R.string.target_choose_activity_selecte_some, groupMemberRadio.getText()));
            confirmButton.setVisibility(View.VISIBLE);
            this.checkboxShown = true;
            singleSelect = true;
            radioButtonsContainer.setVisibility(View.GONE);
        } else {
            setTitle(getStringRes(R.string.target_choose_activity_selecte_target));
            confirmButton.setVisibility(View.VISIBLE);
            this.checkboxShown = true;
            singleSelect = true;
            radioButtonsContainer.setVisibility(View.VISIBLE);
        }

        // 不在onCreate()时自动加载，下面按数据源手动加载
        this.setAutoLoad(false);

        // Checks and loads the first allowed source in the order recent chats, friends, groups,
        // group members. For example, sourceType 12 checks groupsRadio and loads "4". The code is
        // passed as a string because doLoad parses params[0].
        if(allowLatestChatting){
            latestChattingRadio.setChecked(true);
            this.loadData(String.valueOf(1));
        }
        else if(allowFriends){
            friendsRadio.setChecked(true);
            this.loadData(String.valueOf(2));
        }
        else if(allowGroups){
            groupsRadio.setChecked(true);
            this.loadData(String.valueOf(4));
        }
        else if(allowGroupMembers){
            groupMemberRadio.setChecked(true);
            this.loadData(String.valueOf(8));
        }
    }

    /**
     * 初始化列表显示。
     */
    private void initList() {
        // The adapter gets no item click listener. Row clicks are handled by the listeners set in
        // onBindViewHolder, and the adapter's data starts as the current filteredEntities through
        // initListData.
        listView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);
        adapter = new TargetAdapter(this, null);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 复位默认完成按钮。
     * <p>
     * 注意！不用改变完成按钮的onClickListener。
     */
    private void resetConfirmButton(){
        // Restores the disabled look and the plain general_ok text, removing any "(n)" count
        // suffix added by updateConfirmCount.
        GroupMemberActivity.setSubmitButtonStyle(this, confirmButton, false);
        confirmButton.setText(getStringRes(R.string.general_ok));
    }

    /**
     * 设置完成按钮的样式。
     * @param enabled true将设置为按钮“可用样式”，否则将被复位为“不可用样式”
     */
    private void updateConfirmButton(boolean enabled){
        if(enabled)
            GroupMemberActivity.setSubmitButtonStyle(this, confirmButton, true);
        else
            resetConfirmButton();
    }

    /**
     * 创建“全体成员”目标实体。
     */
    private TargetEntity createAllEntity(){
        // Chat type 991 is the marker onBindViewHolder checks to draw this entry with red info
        // text and a fixed icon, and to disable its avatar click. Its target id is "0" rather than
        // a real user id.
        TargetEntity allEntity = new TargetEntity();
        allEntity.setTargetChatType(991);
        allEntity.setTargetId("0");
        allEntity.setTargetName(getStringRes(R.string.target_choose_activity_at_all));
        allEntity.setTargetOtherInfo(getStringRes(R.string.target_choose_activity_group_owner_permision));
        allEntity.setSelected(false);
        return allEntity;
    }

    /**
     * 将一个群实体对象转换成目标选择界面所需要的目标实体对象
     */
    private TargetEntity groupToTarget(GroupEntity g){
        // A null group yields null, which doLoad skips. Type 2 makes the adapter load a group
        // avatar and makes an avatar tap open a group chat.
        if(g != null){
            TargetEntity target = new TargetEntity();
            target.setTargetChatType(2);
            target.setTargetId(g.getG_id());
            target.setTargetName(g.getG_name());
            String info = formatStringRes(R.string.target_choose_activity_group_create_time, g.getCreate_time());
            target.setTargetOtherInfo(info);
            target.setSelected(false);
            return target;
        }
        return null;
    }

    /**
     * 将一个群成员实体对象转换成目标选择界面所需要的目标实体对象
     * <p>
     * 群成员是好友时为好友类型，否则为普通单聊联系人类型。
     */
    private TargetEntity groupMemberToTarget(GroupMemberEntity gm){
        // The type depends on the friends list at conversion time: 0 when the member is a friend,
        // 1 otherwise. No other-info text is set, so the second line of the row stays empty.
        if(gm != null){
            // 是不是好友
            boolean isUserFriend = getChatManager().getFriendsListProvider().isFriend(gm.getUser_uid());
            // 先默认为普通单聊联系人
            int chatType = 1;
            if(isUserFriend){
                // 如果是好友，那此群成员就是好友类型了
                chatType = 0;
            }
            
            TargetEntity target = new TargetEntity();
            target.setTargetChatType(chatType);
            target.setTargetId(gm.getUser_uid());
            // The display name is whatever GroupCache.pickNonBlank chooses between the account
            // nickname and the in-group nickname. In group-member mode the adapter keeps this name
            // instead of replacing it with the friend remark.
            target.setTargetName(GroupCache.pickNonBlank(gm.getNickname(), gm.getNickname_ingroup()));
            target.setUserAvatarFileName(gm.getUserAvatarFileName());
            target.setSelected(false);
            return target;
        }
        return null;
    }

    /**
     * 将一个最近聊天实体对象转换成目标选择界面所需要的目标实体对象
     */
    private TargetEntity recentChatToTarget(RecentChatItem ci){
        if(ci != null){
            // 最近聊天的类型映射为目标类型
            int chatType;
            // Maps recent-chat types onto target types: 4 to 0 (friend), 8 to 1 (plain contact), 9
            // to 2 (group). Any other value gives -1, which still produces an entry but matches
            // none of the avatar branches in onBindViewHolder.
            switch (ci.getChatType()){
                case 4:
                    chatType = 0;
                    break;
                case 8:
                    chatType = 1;
                    break;
                case 9:
                    chatType = 2;
                    break;
                default:
                    chatType = -1;
            }

            TargetEntity target = new TargetEntity();
            target.setTargetChatType(chatType);
            target.setTargetId(ci.getDataId());
            target.setTargetName(ci.getTitle());
            // The last message content becomes the other-info text, which the adapter renders with
            // emoji spans while the recent-chat radio is checked.
            target.setTargetOtherInfo(ci.getContent());
            target.setUserAvatarFileName(ci.getUserAvatarFileName());
            target.setSelected(false);
            return target;
        }
        return null;
    }

    /**
     * 将一个朋友实体对象转换成目标选择界面所需要的目标实体对象
     */
    private TargetEntity userToTarget(UserEntity u){
        // Friends always map to type 0 with no other-info text. Their row name is later replaced
        // by the friends-list nickname with remark unless group-member mode is active.
        if(u != null){
            TargetEntity target = new TargetEntity();
            target.setTargetChatType(0);
            target.setTargetId(u.getUser_uid());
            target.setTargetName(u.getNickname());
            target.setUserAvatarFileName(u.getUserAvatarFileName());
            target.setSelected(false);
            return target;
        }
        return null;
    }

    /**
     * 按关键字过滤数据集合。
     *
     * @param keyword 过滤关键字
     */
    private void filterList(String keyword) {
        // Matching is a case-insensitive substring test on the trimmed keyword against targetName.
        // For example, " Ab " becomes "ab" and matches "Tab Group" but not "A b". With a keyword,
        // entries whose name is null are left out. A null or blank keyword shows a fresh copy of
        // allEntities.
        ArrayList result = new ArrayList();

        if(keyword != null && !keyword.trim().isEmpty()){
            String lowerKeyword = keyword.trim().toLowerCase();
            result = new ArrayList();
            for(Object obj: this.allEntities){
                TargetEntity entity = (TargetEntity)obj;
                if(entity.getTargetName() != null && entity.getTargetName().toLowerCase().contains(lowerKeyword))
                    result.add(entity);
            }
        }
        else{
            result = new ArrayList(allEntities);
        }

        // The filtered list replaces both the field and the adapter's data before the refresh, so
        // the two stay the same list object.
        this.filteredEntities = result;
        this.adapter.setListData(this.filteredEntities);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * 从目前的列表中，找出第一个选中项
     */
    private TargetEntity findSelected(){
        // Scans only the adapter's current list, which is the filtered one. An entry hidden by the
        // search text is not found even if its flag is set. Returns null when nothing in view is
        // selected.
        TargetEntity selectedEntity = null;
        for(TargetEntity temp: (List<TargetEntity>)adapter.getListData()){
            if(temp.isSelected()){
                selectedEntity = temp;
                break;
            }
        }
        return selectedEntity;
    }

    /**
     * 最近聊天单选按钮选中事件处理方法。
     */
    private void onLatestChattingChecked(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            this.executeLoad(false, String.valueOf(1));
        }
    }

    /**
     * 好友单选按钮选中事件处理方法。
     */
    private void onFriendsChecked(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            this.executeLoad(false, String.valueOf(2));
        }
    }

    /**
     * 群单选按钮选中事件处理方法。
     */
    private void onGroupsChecked(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            this.executeLoad(false, String.valueOf(4));
        }
    }

    /**
     * 群成员单选按钮选中事件处理方法。
     */
    private void onGroupMembersChecked(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            // Unlike the other three sources, group members are reloaded with true as the first
            // executeLoad argument.
            this.executeLoad(true, String.valueOf(8));
        }
    }

    /**
     * 右上角完成按钮点击事件处理方法。
     */
    private void onConfirmClick(View view){
        // With a selection, the result Intent carries the TargetEntity under "selected_user" and
        // the caller's extraObject, possibly null, under "extra_obj". With no selection the
        // activity stays open and shows an alert instead.
        TargetEntity selectedEntity = findSelected();
        if(selectedEntity != null){
            Log.i(TAG, "【目标选择】选择完成，id=" + selectedEntity.getTargetId()
                    + ", name=" + selectedEntity.getTargetName());

            Intent data = new Intent();
            data.putExtra("selected_user", selectedEntity);
            data.putExtra("extra_obj", extraObject);
            // 显式调用setResult(int, Intent)来把结果返回给前一个Activity，一般如果我们使用startActivityForResult来启动
            // 一个Activity，那么在这个Activity销毁的时候，它的前一个Activity的回调函数onActivityResult就会被执行到
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        else{
            WidgetUtils.showAlert(this.getThisActivity(), getStringRes(R.string.general_prompt)
                    , getStringRes(R.string.target_choose_activity_selecte_target_empty));
        }
    }

    /**
     * 清除右侧输入的“X”按钮点击事件
     */
    private void onClearSearchClick(View v) {
        // Setting empty text fires onTextChanged, which refilters to the full list and hides the
        // clear button. clearFocus then drops the cursor from the field.
        if(searchEditText != null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
    }

    /**
     * 按已选中数量更新完成按钮的样式和文字。
     */
    private void updateConfirmCount(int count){
        // Any positive count enables the button. In multi-select mode the text gets a count
        // suffix, for example general_ok followed by "(3)" for three selected rows. Zero falls
        // back to the disabled look through resetConfirmButton.
        if(count > 0) {
            this.updateConfirmButton(true);
            // 如果是多选模式，那么用括号+个数的方式提示确定按钮
            if(singleSelect){
                confirmButton.setText(getStringRes(R.string.general_ok));
            }
            else {
                confirmButton.setText(getStringRes(R.string.general_ok)
                        + "(" + count + ")");
            }
        }
        else{
            this.updateConfirmButton(false);
        }
    }

    /**
     * Counts flags in the adapter's current, filtered list, so selections hidden by the search are
     * not included. It is called from onListDataChanged to refresh the confirm button.
     */
    public int countSelected(){
        int count = 0;
        for(TargetEntity temp: (List<TargetEntity>)adapter.getListData()){
            if(temp.isSelected()){
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the target list for one source code given in params[0]. The three local sources read
     * provider data, apply the optional filter's allow test, convert and always report success,
     * even with an empty list. Group members come from a server query instead. A code of -1 or any
     * value other than 1, 2, 4 or 8 returns the empty DataFromServer unchanged.
     */
    @Override
    protected DataFromServer doLoad(String... params) {
        long t1 = System.currentTimeMillis();
        
        // This local variable shadows the sourceType field: the field is the allowed bitmask,
        // while this value is the single source being loaded now.
        int sourceType = StringUtils.getIntValue(params[0], -1);
        DataFromServer dfs = new DataFromServer();

        if(sourceType != -1) {
            ArrayList entities = new ArrayList();
            if(sourceType == 1){
                ArrayListObservable recentChatItems = getChatManager().getAlarmsProvider().getRecentChatData();
                // Missing or empty provider data is not an error: the branch still returns an
                // empty list with success set.
                if(recentChatItems != null && recentChatItems.getDataList().size() > 0){
                    ArrayList recentChatItemsList = recentChatItems.getDataList();
                    for(Object o: recentChatItemsList){
                        RecentChatItem ci = (RecentChatItem)o;
                        // A filter, when present, vetoes individual items. Without one, every item
                        // is converted.
                        if(latestChattingFilter != null && !latestChattingFilter.allow(ci))
                            continue;
                        TargetEntity target = this.recentChatToTarget(ci);
                        if(target != null)
                            entities.add(target);
                    }
                }

                dfs.setReturnValue(entities);
                dfs.setSuccess(true);
            }
            else if(sourceType == 2){
                ArrayListObservable friends = getChatManager().getFriendsListProvider().getFriendsData();
                if(friends != null && friends.getDataList().size() > 0){
                    ArrayList friendsList = friends.getDataList();
                    for(Object o: friendsList){
                        UserEntity user = (UserEntity)o;
                        if(friendFilter != null && !friendFilter.allow(user))
                            continue;
                        TargetEntity target = this.userToTarget(user);
                        if(target != null)
                            entities.add(target);
                    }
                }

                dfs.setReturnValue(entities);
                dfs.setSuccess(true);
            }
            else if(sourceType == 4){
                ArrayListObservable groups = getChatManager().getGroupsProvider().getGroupsData();
                if(groups != null && groups.getDataList().size() > 0){
                    ArrayList groupsList = groups.getDataList();
                    for(Object o: groupsList){
                        GroupEntity group = (GroupEntity)o;
                        if(groupFilter != null && !groupFilter.allow(group)) continue;
                        TargetEntity target = this.groupToTarget(group);
                        if(target != null) entities.add(target);
                    }
                }

                dfs.setReturnValue(entities);
                dfs.setSuccess(true);
            }
            else if(sourceType == 8){
                // Replaces dfs with the query result, so a failed query is returned as is, with
                // its own success flag and return value.
                dfs = HttpRestHelper.queryGroupDetail(groupId);
                if(dfs.isSuccess()){
                    // 收到的是个json，我们还要解析成真正的data对象
                    ArrayList<GroupMemberEntity> gms = HttpRestHelper.parseGroupMemberList((String)dfs.getReturnValue());

                    // On success the return value is a JSON string. It is replaced below by the
                    // entity list, while the success flag from the query is kept.
                    if(gms != null && gms.size() > 0){
                        for(GroupMemberEntity gm: gms){
                            if(groupMemberFilter != null && !groupMemberFilter.allow(gm)) continue;
                            TargetEntity target = this.groupMemberToTarget(gm);
                            if(target != null) entities.add(target);
                        }
                    }
                    // 加入“全体成员”的选择项（仅限群主）
                    if(GroupCache.isGroupOwner(groupId)){
                        // Inserted at index 0 so the all-members entry is listed first, and only
                        // when GroupCache reports the current user as owner of groupId.
                        entities.add(0, this.createAllEntity());
                    }
                    dfs.setReturnValue(entities);
                }
            }
        }

        // Logs the load time in milliseconds for the source just loaded.
        long t2 = System.currentTimeMillis();
        Log.i(TAG, "数据加载完成，本次耗时："+(t2-t1)+"毫秒。");
        
        return dfs;
    }

    @Override
    protected void onDataLoaded(Object result) {
        // A null result is treated as an empty list. Reapplying the current search text keeps an
        // active filter in force after a source switch or reload.
        this.allEntities = (result == null?new ArrayList():(ArrayList)result);
        // 如果有过滤关键字状态，那么就按已过滤来显示
        String keywords = this.searchEditText != null?this.searchEditText.getText().toString():"";
        this.filterList(keywords);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on return re-reads friend nicknames and avatar file names from the friends
        // list, for example after a chat was opened from an avatar tap.
        adapter.notifyDataSetChanged();
    }

    /**
     * 目标选择界面用适配器。
     */
    private class TargetAdapter extends ARecyclerViewAdapter {
        /**
         * One listener instance of each kind is shared by every row. The row's entity is set just
         * before the synchronous onClick call, so their state is only meaningful during that call.
         */
        private SelectClickListener selectListener = new SelectClickListener();
        private OpenChatClickListener openChatListener = new OpenChatClickListener();

        public TargetAdapter(Activity pContext, ARecyclerViewAdapter.ItemClickListener pOnItemClickListener) {
            super(pContext, R.layout.target_choose_list_item, pOnItemClickListener);
        }

        /**
         * The initial data is the activity's filteredEntities list object itself, not a copy.
         */
        @Override
        protected List initListData() {
            return filteredEntities;
        }

        /**
         * Swaps the empty-state layout and the list depending on whether any rows are shown, then
         * recomputes the confirm button from the selected count.
         */
        @Override
        protected void onListDataChanged() {
            if(getItemCount() > 0){
                addGroupContainer.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else{
                addGroupContainer.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);	
            }

            // 动态显示已选中数量和是否可点击
            TargetChooseActivity.this.updateConfirmCount(TargetChooseActivity.this.countSelected());
        }

        /**
         * Rows are recycled, so every view property set in one branch here is also set, or reset,
         * in the others.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);

            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            final TargetEntity entity = (TargetEntity)listData.get(position);

            // checkbox是否显示
            if(checkboxShown){
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            }
            else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }

            holder.nameView.setText(entity.getTargetName());
            holder.idView.setText(entity.getTargetOtherInfo());
            // The checkbox only mirrors the entity's flag and has no listener of its own.
            // Selection changes through the contentLayout click.
            holder.selectCheckBox.setChecked(entity.isSelected());

            // 最近聊天模式时，附加信息按支持表情的文本显示
            if(latestChattingRadio.isChecked()){
                if(!StringUtils.isEmpty(entity.getTargetOtherInfo(), true)){
                    SpannableString spanString = EmojiRenderer.toEmojiSpannable(TargetChooseActivity.this.getThisActivity()
                            , entity.getTargetOtherInfo()
                            , 50
                            , 50, 0);
                    holder.idView.setText(spanString);
                }
            }

            // Clears any pending Glide request on this recycled ImageView, so an image still
            // loading for a previous row cannot land in it.
            Glide.with(context).clear(holder.avatarView);
            // 特别对群聊中“@所有人”做图片和名称处理
            if(entity.getTargetChatType() != 991){
                // 设定为正常ID颜色
                holder.idView.setTextColor(TargetChooseActivity.this.getResources().getColor(R.color.gray_dark_for_text));
                // 是否为最近聊天数据源
                boolean isLatestChattingSource = latestChattingRadio.isChecked();

                // Shows the default group icon at once, then lets AvatarLoader replace it when a
                // target id exists.
                if(entity.getTargetChatType() == 2){
                    holder.avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

                    if(entity.getTargetId() != null) {
                        AvatarLoader.loadGroupAvatar(Glide.with(this.getContext())
                                , entity.getTargetId()
                                , holder.avatarView
                                ,7
                                , false
                                , R.drawable.groupchat_groups_icon_default_r21px);
                    }
                }
                else if(entity.getTargetChatType() == 0) {
                    // 最近聊天模式下，是圆角的头像
                    final int defaultAvatorId = isLatestChattingSource ? R.drawable.default_avatar_for_contact_40dp_21pxround : R.drawable.default_avatar_yuan_50_3x;

                    // Shows the default avatar first. The friends list then supplies the avatar
                    // file name and, except in group-member mode, the nickname with remark in
                    // place of the converted name.
                    holder.avatarView.setImageResource(defaultAvatorId);
                    String userUid = entity.getTargetId();
                    if(userUid != null) {
                        // 从好友列表中取头像文件名和带备注的昵称
                        String userAvatarFileName = null;
                        UserEntity ue = TargetChooseActivity.this.getChatManager().getFriendsListProvider().getFriendInfo(userUid);
                        if(ue != null){
                            userAvatarFileName = ue.getUserAvatarFileName();

                            if(!groupMemberRadio.isChecked()) {
                                holder.nameView.setText(ue.getNickNameWithRemark());
                            }
                        }

                        // 头像文件名是否为空
                        boolean avatarFileEmpty = true;
                        // A blank or missing file name from the friends list sets avatarFileEmpty,
                        // which is passed through to AvatarLoader.
                        if(!StringUtils.isEmpty(userAvatarFileName, true)){
                            avatarFileEmpty = false;
                        }
                        AvatarLoader.loadImage(this.getContext()
                                , userUid
                                , userAvatarFileName
                                , holder.avatarView
                                , isLatestChattingSource?7:25
                                , defaultAvatorId
                                , avatarFileEmpty
                                , false);
                    }
                } else if(entity.getTargetChatType() == 1){
                    // 最近聊天模式下，是圆角的头像
                    final int defaultAvatorId = isLatestChattingSource ? R.drawable.default_avatar_for_contact_40dp_21pxround : R.drawable.default_avatar_yuan_50_3x;

                    // Type-1 contacts are not looked up in the friends list. The avatar file name
                    // stored on the entity at conversion time is used instead.
                    holder.avatarView.setImageResource(defaultAvatorId);
                    
                    final String uid = entity.getTargetId();
                    final String usse64 = entity.getUserAvatarFileName();
                    if(uid != null) {
                        AvatarLoader.loadImage(this.getContext()
                                , uid
                                , usse64
                                , holder.avatarView
                                , isLatestChattingSource?7:25
                                , defaultAvatorId
                                , true
                                , false);
                    }                    
                }

                // 点击头像打开聊天
                holder.avatarView.setOnClickListener(v -> TargetAdapter.this.onItemAvatarClick(entity, v));
            }
            else{
                // For the all-members entry the avatar click is removed and the view made
                // unclickable, because a recycled view may still carry the listener from a normal
                // row.
                holder.idView.setTextColor(TargetChooseActivity.this.getResources()
                        .getColor(R.color.common_list_light_red_for_text));
                holder.avatarView.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
                holder.avatarView.setOnClickListener(null);
                holder.avatarView.setClickable(false);
            }

            // 点击选择
            holder.contentLayout.setOnClickListener(v -> TargetAdapter.this.onItemSelectClick(entity, v));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflates with the parent for layout parameters but without attaching, as
            // RecyclerView attaches item views itself.
            View localConvertView = layoutInflater.inflate(this.itemLayoutId, viewGroup, false);
            return new ItemViewHolder(localConvertView);
        }

        /** 项布局子View的持有者 */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private ViewGroup contentLayout = null;
            private TextView nameView = null;
            private TextView idView = null;
            private CheckBox selectCheckBox = null;
            private ImageView avatarView = null;

            public ItemViewHolder(View v) {
                super(v);

                contentLayout = (ViewGroup) v.findViewById(R.id.target_choose_list_item_contentLL);
                nameView = (TextView) v.findViewById(R.id.target_choose_list_item_nameView);
                idView = (TextView) v.findViewById(R.id.target_choose_list_item_idView);
                selectCheckBox = (CheckBox) v.findViewById(R.id.target_choose_list_item_selectCb);
                avatarView = (ImageView) v.findViewById(R.id.target_choose_list_item_imageView);
            }
        }

        /** 恢复"未选择" */
        private void deselectAll(){
            // Works on allEntities rather than the shown list, so flags on entries hidden by the
            // search are cleared too.
            for(TargetEntity temp: (List<TargetEntity>)allEntities){
                temp.setSelected(false);
            }
        }

        /**
         * 选中，即点击了选择区域的click事件处理对象。
         */
        private class SelectClickListener implements View.OnClickListener {
            private TargetEntity entity = null;

            public void setEntity(TargetEntity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(View v) {
                if(this.entity != null){
                    if(!singleSelect){
                        entity.setSelected(!entity.isSelected());
                    } else{
                        // In single-select mode every flag in the full loaded list is cleared and then
                        // this entry is marked, so tapping the selected entry keeps it selected.
                        // Entries hidden by the search are cleared as well.
                        deselectAll();
                        entity.setSelected(true);
                    }

                    // Rebinds every row so each checkbox reflects the updated flags.
                    TargetAdapter.this.notifyDataSetChanged();
                }
            }
        }

        /**
         * "打开聊天界面"被点击（即群聊或单聊）的click事件处理对象。
         */
        private class OpenChatClickListener implements View.OnClickListener {
            private TargetEntity entity = null;

            public void setEntity(TargetEntity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(View v) {
                // Needs a non-null target id. Type 2 opens a group chat and every other type,
                // including -1, opens a single chat with that id.
                if(this.entity != null && entity.getTargetId() != null) {
                    if(entity.getTargetChatType() == 2) {
                        RosterSelectGroupActivity.openGroupChat(getThisActivity(), entity.getTargetId(), null);
                    } else {
                        RosterSelectUserActivity.openChat(getThisActivity(), entity.getTargetId(), null);
                    }
                }
            }
        }

        /**
         * 处理item头像点击事件。
         */
        private void onItemAvatarClick(TargetEntity entity, View v){
            // Points the shared listener at this row's entity and invokes it immediately.
            OpenChatClickListener cl = this.openChatListener;
            cl.setEntity(entity);
            cl.onClick(v);
        }

        /**
         * 处理item选择区点击事件。
         */
        private void onItemSelectClick(TargetEntity entity, View v){
            // Points the shared listener at this row's entity and invokes it immediately, as
            // onItemAvatarClick does for the avatar.
            SelectClickListener cl = this.selectListener;
            cl.setEntity(entity);
            cl.onClick(v);
        }
    }
}
