/*
 * Drives one list screen in four modes taken from the launching intent: 0 builds a new group from
 * the local friend roster, 1 shows a group's members and lets the owner pick members to delete, 2
 * lists friends not yet in the group for inviting, and 3 lets the owner pick a new owner from the
 * other members. initViews relies on the mode and owner flag that readArguments has already read,
 * and uses them to set the title, the submit button and whether rows can be selected. doLoad
 * fetches data in the background, and onDataLoaded turns it into memberList, which the adapter
 * displays. Row taps flip the selected flag on the shared GroupMemberEntity objects, and every
 * adapter refresh recounts those flags to relabel and enable the submit button. On submit,
 * CreateGroupTask or GroupMemberTask reads the same flags, updates the cached group, saves a
 * notice message, sets the activity result and closes the screen when the server reports success.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import app.chat.util.ActivityIntents;
import app.ui.BaseListAdapter;
import app.ui.LoadingTask;
import chat.roster.UserLookupTask;
import message.ChatMessageSaver;
import util.StringUtils;

import java.util.ArrayList;

/**
 * 群成员查看界面、群成员删除选择界面、创建群聊系界面（含群成员选择界面）。
 * <p>
 * 界面主要两部分：<br>
 * 1)群成员列表；<br>
 * 2)选择联系人界面（出现在创建群聊中）。
 */
public class GroupMemberActivity extends DataLoadableActivity {
    private static final String LOG_TAG = "GroupMemberActivity";
    /**
     * Placeholder layout shown instead of the list whenever the adapter holds no items; the
     * adapter's notifyDataSetChanged switches between the two.
     */
    private ViewGroup addGroupLayout = null;
    /**
     * Right-hand title bar button. Its label and enabled style follow the number of selected rows,
     * and its click is routed by mode in onSubmitClick.
     */
    private Button submitButton = null;
    private ListView listView;
    private GroupMemberAdapter adapter;
    /**
     * Raw list of GroupMemberEntity backing the adapter. createListData hands this field to the
     * adapter, and onDataLoaded replaces it in each mode.
     */
    private ArrayList memberList = null;
    /** 本界面的打开操作模式 */
    private int mode = -1;
    /** 当前正在操作或查看的群id */
    private String groupId = null;
    /** 当前用户是否为群主 */
    private boolean isGroupOwner = false;
    /** 预选中的联系人uid */
    private String preselectedUid = null;
    /** 是否禁加好友 */
    private boolean noAddFriend = false;
    /** 是否可选择 */
    private boolean selectable = true;
    /** 是否为单选模式 */
    private boolean selectOnly = false;

    @Override
    protected void readArguments() {
        // The arguments arrive as a positional list: mode, group id, owner flag, preselected uid,
        // and an optional fifth no-add-friend flag.
        @SuppressWarnings("rawtypes")
        ArrayList paramList = ActivityIntents.parseGroupMemberArgs(this.getIntent());
        // Unboxing casts; a null or wrongly typed entry at these positions throws here instead of
        // falling back to a default.
        mode = (int) paramList.get(0);
        groupId = (String) paramList.get(1);
        isGroupOwner = (boolean) paramList.get(2);
        preselectedUid = (String) paramList.get(3);
        // Index 4 is optional, so a four-item list leaves noAddFriend false.
        noAddFriend = paramList.size() > 4 ? (boolean) paramList.get(4) : false;
        Log.w(LOG_TAG, "【群成员查看】Intent传进来的参数：" +
                "usedForForInit=" + mode +
                ", gidForInit=" + groupId +
                ", isGroupOwnerForInit=" + isGroupOwner +
                ", noAddFriend=" + noAddFriend
        );
    }

    @Override
    protected void bindListeners() {
        // submitButton is created in initViews, so this binding only works after initViews has
        // run.
        this.submitButton.setOnClickListener(v -> onSubmitClick(v));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
        setContentView(R.layout.groupchat_groupmember_list);
        this.addGroupLayout = (ViewGroup) findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);

        // The submit button is the title bar's right button, not a view from the layout. It is
        // sized by initSubmitButton and starts disabled until a row is selected.
        submitButton = getCustomTitleBar().getRightGeneralButton();
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        GroupMemberActivity.initSubmitButton(this, submitButton);
        // Starting disabled also sets the base label, "删除" for an owner in mode 1 and "确定"
        // otherwise, through updateSubmitButtonState.
        setSubmitEnabled(false);

        listView = (ListView) findViewById(R.id.groupchat_groupmember_list_listView);
        // Guarantees a non-null list before the adapter is built, because the adapter takes its
        // first data from memberList through createListData.
        if (memberList == null) {
            memberList = new ArrayList();
        }
        adapter = new GroupMemberAdapter(this);
        listView.setAdapter(adapter);

        // selectable and selectOnly are fixed here and never changed later, so the row listeners
        // that getView creates for new views stay valid when views are recycled.
        if (mode == 0) {// ===  创建群聊
            setTitle("创建群聊");
            submitButton.setVisibility(View.VISIBLE);
            this.selectable = true;
        } else if (mode == 1) {// === 群成员管理
            // Non-owners get a read-only list: no submit button, no checkboxes, and row taps open
            // profiles instead of toggling selection.
            if (!isGroupOwner) {
                setTitle("查看群员");
                submitButton.setVisibility(View.GONE);
                this.selectable = false;
            } else {
                setTitle("管理群员");
                submitButton.setVisibility(View.VISIBLE);
                this.selectable = true;
            }
        } else if (mode == 2) {// === 邀请入群
            setTitle("邀请入群");
        } else if (mode == 3) {// === 选择新群主
            setTitle("选择新群主");
            // Single-select mode: SelectClickListener clears every other selection before marking
            // the tapped row.
            this.selectOnly = true;
        }
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        // Only mode 0 and an unknown mode return this locally built object. Modes 1 to 3 return
        // the server's group detail instead.
        DataFromServer result = new DataFromServer();
        if (mode == 0) {// 创建群操作：直接加载本地好友数据，不需要找服务器加载
            result.setSuccess(true);
            ArrayList temp = new ArrayList();
            ArrayListObservable realList = this.getAppHelper().getFriendsListProvider().getRosterData();
            // A null or empty roster still gives a successful result carrying an empty list, so
            // the empty-state layout appears.
            if (realList != null && realList.getDataList().size() > 0) {
                for (Object o : realList.getDataList()) {
                    UserEntity constact = (UserEntity) o;
                    GroupMemberEntity gme = toGroupMember(constact);
                    if (gme != null) {
                        // 默认选中要预选的联系人
                        if (preselectedUid != null && preselectedUid.equals(gme.getUser_uid())) {
                            gme.setSelected(true);
                            // 设为不可编辑（不可被用户取消选择）
                            gme.setEditable(false);
                        }
                        temp.add(gme);
                    }
                }
            }
            result.setReturnValue(temp);
        } else if (mode == 1) {// == 群成员管理模式：显示群内成员列表
            return HttpRestHelper.queryGroupDetail(groupId);
        } else if (mode == 2) {// == 邀请入群模式：显示的东西是总好友列表减去群成员列表
            return HttpRestHelper.queryGroupDetail(groupId);
        } else if (mode == 3) {// == 选择新群主模式：显示原群成员
            return HttpRestHelper.queryGroupDetail(groupId);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded(Object result) {
        // In mode 0 the result is the ArrayList built in doLoad. In the other modes it is a string
        // that HttpRestHelper.parseGroupMemberList turns into member entities.
        if (mode == 0) {// 创建群操作：直接加载本地好友数据
            memberList = (ArrayList) result;
        } else if (mode == 1) {// == 群成员管理模式：显示群内成员列表
            // A null result keeps the previous memberList, so the list is not cleared on a failed
            // load.
            if (result != null) {
                memberList = HttpRestHelper.parseGroupMemberList((String) result);
            }
        } else if (mode == 2) {// == 邀请入群模式：显示的东西是总好友列表减去群成员列表
            // Builds the invite list as friends minus current members. Each friend is compared
            // with every member; a match breaks out, and the friend is added only when the
            // comparison at the last member index also fails.
            ArrayList temp = new ArrayList();
            if (result != null) {
                ArrayList dataList = HttpRestHelper.parseGroupMemberList((String) result);
                // == 好友列表（本地内存中直接取）
                ArrayList contactList = MyApplication.getApp(this).getAppHelper().getFriendsListProvider()
                        .getRosterData().getDataList();
                for (Object o : contactList) {
                    UserEntity constact = (UserEntity) o;
                    // Example: members [A, B] and friends [A, C]. A matches at i=0 and is skipped.
                    // C fails at i=0 and again at i=1, the last index, so C is added.
                    for (int i = 0; i < dataList.size(); i++) {
                        GroupMemberEntity member = (GroupMemberEntity) dataList.get(i);
                        boolean eq = constact.getUser_uid().equals(member.getUser_uid());
                        if (eq) {
                            Log.i(LOG_TAG, "[i=" + i + "]A正在匹配friend.getUser_uid()="
                                    + constact.getUser_uid() +
                                    "，member.getUser_uid()=" + member.getUser_uid() +
                                    "， 匹配了吗？" + eq);
                            // 群中包括的好友（除去）
                            break;
                        } else {
                            Log.i(LOG_TAG, "[i=" + i + "]B正在匹配friend.getUser_uid()="
                                    + constact.getUser_uid() +
                                    "，member.getUser_uid()=" + member.getUser_uid() +
                                    "， 匹配了吗？" + eq);
                            if (i == dataList.size() - 1) {
                                // 不在群中的好友
                                GroupMemberEntity gme = toGroupMember(constact);
                                if (gme != null) {
                                    temp.add(gme);
                                }
                            }
                        }
                    }
                }
            }
            // Assigned even when result is null, so in this mode a failed load shows an empty
            // list.
            memberList = temp;
        } else if (mode == 3) {// == 转让群主管理模式：
            // 从群成员中选出新群主
            UserEntity currentLoginUser = MyApplication.getApp(this)
                    .getAppHelper().getLocalUserInfo();
            // With no local user, memberList stays as it was, because there is no way to tell
            // which member to exclude.
            if (currentLoginUser != null) {// 防止出现空指针意外退出现象

                ArrayList dataList = HttpRestHelper.parseGroupMemberList((String) result);
                // An empty parsed list also leaves memberList unchanged.
                if (dataList.size() > 0) {
                    // step1：找到自己的对象
                    int userIndex = -1;
                    for (int i = 0; i < dataList.size(); i++) {
                        GroupMemberEntity member = (GroupMemberEntity) dataList.get(i);
                        if (currentLoginUser.getUser_uid().equals(member.getUser_uid())) {
                            userIndex = i;
                            break;
                        }
                    }
                    // step2：把自己的对象移除掉（因为群主本人不能把群主转让给自己）
                    if (userIndex != -1) {
                        // Removed by index after the search loop ends, so the loop never iterates
                        // over a list it is changing.
                        dataList.remove(userIndex);
                    }
                    memberList = dataList;
                }
            }
        }

        // The adapter's own notifyDataSetChanged also toggles the empty-state layout and recounts
        // selections for the submit label.
        adapter.setData(memberList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume re-applies the empty-state toggle and submit label, and rebinds
        // rows whose owner flag may have changed in the cached group.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null for a null user. The entity starts unselected, takes the screen's groupId
     * (which can be null when creating a group), and keeps GroupMemberEntity's default editable
     * value.
     */
    private GroupMemberEntity toGroupMember(UserEntity user) {
        GroupMemberEntity result = null;
        if (user != null) {
            result = new GroupMemberEntity();
            result.setG_id(groupId);
            result.setUser_uid(user.getUser_uid());
            result.setNickname(user.getNickname());
            result.setSelected(false);
            result.setUserAvatarFileName(user.getUserAvatarFileName());
        }
        return result;
    }

    private void onSubmitClick(View v) {
        if (mode == 0) {// === 创建群聊
            // The button is already disabled with zero selections; this check adds a warning toast
            // for mode 0 when a click still gets through.
            if (getSelectedMembers().size() > 0) {
                new CreateGroupTask().execute(new String[0]);
            } else {
                WidgetUtils.showToast(this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
            }
        } else if (mode == 1) {// === 群成员管理
            if (isGroupOwner) {
                // Delete and invite send summary rows of group id, uid and nickname, not entity
                // objects, as the second task argument.
                ArrayList members = getSelectedMemberSummaries();
                if (members != null && members.size() > 0) {
                    new GroupMemberTask().execute(1, members);
                }
            }
        } else if (mode == 2) {// === 邀请入群
            ArrayList paramList = getSelectedMemberSummaries();
            new GroupMemberTask().execute(2, paramList);
        } else if (mode == 3) {// === 选择新群主
            // 提交到服务器请求转让群主
            new GroupMemberTask().execute(3);
        }
    }

    private void updateSubmitButtonState() {
        // Applies the disabled style and the label without a count; updateSubmitLabel adds the
        // count once something is selected.
        GroupMemberActivity.setSubmitButtonStyle(this, this.submitButton, false);
        if (mode == 1 && this.isGroupOwner) {
            submitButton.setText("删除");
        } else {
            submitButton.setText("确定");
        }
    }

    private void setSubmitEnabled(boolean b) {
        // Enabling only restyles the button. The caller, updateSubmitLabel, sets the counted label
        // right after.
        if (b) {
            GroupMemberActivity.setSubmitButtonStyle(this, submitButton, true);
        } else {
            updateSubmitButtonState();
        }
    }

    /**
     * 得到被选中的群成员数。
     */
    public int countSelectedMembers() {
        int selectCount = 0;
        // Counts over the adapter's items, the same list the row listeners change.
        ArrayList allDatas = this.adapter.getItems();
        for (Object o : allDatas) {
            GroupMemberEntity xyz = (GroupMemberEntity) o;
            // 被选中的人（群员）
            if (xyz.isSelected()) {
                selectCount++;
            }
        }
        return selectCount;
    }

    /**
     * 得到被选中的群成员实体集合。
     */
    private ArrayList getSelectedMembers() {
        // Returns the entity objects themselves. CreateGroupTask sends them as members, and
        // GroupMemberTask uses them for its local notice messages and member-count changes.
        ArrayList selected = new ArrayList();
        ArrayList allDatas = this.adapter.getItems();
        for (Object o : allDatas) {
            GroupMemberEntity xyz = (GroupMemberEntity) o;
            if (xyz.isSelected()) {
                selected.add(xyz);
            }
        }
        return selected;
    }

    /**
     * 得到被选中的群成员摘要集合（每行依次为：群id、uid、昵称）。
     */
    private ArrayList getSelectedMemberSummaries() {
        ArrayList rows = new ArrayList();
        ArrayList allDatas = this.adapter.getItems();
        for (Object o : allDatas) {
            GroupMemberEntity xyz = (GroupMemberEntity) o;
            if (xyz.isSelected()) {
                ArrayList row = new ArrayList();
                // In create mode g_id is whatever groupId was read from the intent, since
                // toGroupMember copies that field.
                row.add(xyz.getG_id());
                row.add(xyz.getUser_uid());
                row.add(xyz.getNickname());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 得到第一个被选中的群成员，没有则返回null。
     */
    private GroupMemberEntity getFirstSelectedMember() {
        // In mode 3 single selection makes this the one chosen new owner. Both doInBackground and
        // onSuccess call it, so the selection must not change while the task runs.
        ArrayList allDatas = this.adapter.getItems();
        for (Object o : allDatas) {
            GroupMemberEntity xyz = (GroupMemberEntity) o;
            if (xyz.isSelected()) {
                return xyz;
            }
        }
        return null;
    }

    // === 创建群聊的异步任务
    private class CreateGroupTask extends LoadingTask {
        /**
         * Read once when the task is built. Both the create request and the self entry in
         * buildMemberList use this snapshot.
         */
        private UserEntity currentUser = null;

        public CreateGroupTask() {
            super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
            currentUser = MyApplication.getApp(GroupMemberActivity.this)
                    .getAppHelper().getLocalUserInfo();
        }

        /**
         * With true, the current user is added to the selected friends for the create request.
         * With false it returns only the selected friends, for the join notice.
         */
        private ArrayList buildMemberList(boolean includingOwnerMember) {
            ArrayList selectedMemberSummaries = getSelectedMembers();
            if (includingOwnerMember) {
                // 创建群聊时要把自己也加进群聊用户列表中，这是自己角色的群成员实体
                if (currentUser != null && selectedMemberSummaries.size() > 0) {
                    GroupMemberEntity gme = new GroupMemberEntity();
                    // The nickname is looked up through GroupCache with the screen's groupId.
                    gme.setNickname(GroupCache.getGroupMemberNickname(this.context,
                            groupId));
                    gme.setUser_uid(currentUser.getUser_uid());
                    gme.setUserAvatarFileName(currentUser.getUserAvatarFileName());
                    selectedMemberSummaries.add(gme);
                }
            }
            return selectedMemberSummaries;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCreateGroup((String[]) params);
        }

        @Override
        protected void onSuccess(Object result) {
            // A null result does nothing. A result that does not parse into a group shows an error
            // dialog and keeps the screen open for another try.
            if (result != null) {
                GroupEntity ge = HttpRestHelper.parseGroupEntity((String) result);
                if (ge == null) {
                    // 弹出错误通知（创建群失败）
                    new AlertDialogs.AlertDialogBuilder(GroupMemberActivity.this)
                            .setTitle(R.string.general_error)
                            .setMessage("建群失败，请稍后再试！")
                            .setPositiveButton(R.string.general_ok, null)
                            .setNegativeButton(R.string.general_cancel, null)
                            .show();
                } else {

                    // The new group is cached before the chat screen opens, so the groups provider
                    // already knows the group.
                    MyApplication.getApp(GroupMemberActivity.this).getAppHelper().getGroupsProvider().addGroup(ge);

                    WidgetUtils.showToast(GroupMemberActivity.this, "建群成功", WidgetUtils.ToastType.OK);

                    // 保存一条加群通知消息
                    ChatMessageSaver.addMembersJoinedMessage(GroupMemberActivity.this, buildMemberList(false),
                            ge.getG_id(), ge.getG_name());
                    // 打开群聊界面
                    GroupMemberActivity.this.startActivity(ActivityIntents.createGroupChattingIntent(
                            GroupMemberActivity.this, ge.getG_id(), ge.getG_name()));
                    // 将本界面设置返回值，便于上层界面上的列表刷新
                    GroupMemberActivity.this.setResult(Activity.RESULT_OK);
                    GroupMemberActivity.this.finish();
                }
            }
        }

        protected DataFromServer requestCreateGroup(String... params) {
            // Sends the owner uid, the owner's nickname from GroupCache, and the member list with
            // the owner appended. The params argument is not read.
            return HttpRestHelper.createGroup(currentUser.getUser_uid(), GroupCache
                            .getGroupMemberNickname(this.context, groupId),
                    buildMemberList(true));
        }
    }

    protected class GroupMemberTask extends LoadingTask {
        /**
         * Shadows the activity's mode. It is set from params[0] in doInBackground, and onSuccess
         * branches on it.
         */
        private int mode = 0;
        private Object[] args = null;
        private UserEntity currentUser = null;

        public GroupMemberTask() {
            super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
            currentUser = MyApplication.getApp(GroupMemberActivity.this)
                    .getAppHelper().getLocalUserInfo();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onSuccess(Object result) {
            // The result is treated as a status code. "1" means success, and in transfer mode "2"
            // and "3" are the failure codes handled below.
            String s_1_apiSucess = (String) result;
            boolean updateSuccess = "1".equals(s_1_apiSucess);
            // Stays empty, giving a blank toast, for failure codes this method does not recognise.
            String desc = "";
            if (updateSuccess)// 接口请求成功
            {
                desc = GroupMemberActivity.this.getResString(R.string.user_info_update_success);
            }// 接口请求失败
            else {
                desc = GroupMemberActivity.this.getResString(R.string.general_faild);
            }
            Log.e(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了" +
                    "，updateSucess=" + updateSuccess + "， result=" + result);

            if (updateSuccess) {
                if (mode == 1) {// 批量删除群成员操作

                    // The members flagged when the request was submitted. They drive both the
                    // count decrease and the removal notice.
                    ArrayList targetUserUids = GroupMemberActivity.this.getSelectedMembers();

                    // Example: a cached count of "5" with two members removed becomes 4... more
                    // precisely 5 + (-2) = 3, and that value is also put into the activity result.
                    GroupMemberActivity.updateGroupMemberCount(GroupMemberActivity.this, groupId, -targetUserUids.size());
                    GroupEntity data = MyApplication.getApp(GroupMemberActivity.this).getAppHelper()
                            .getGroupsProvider().findGroup(groupId);
                    if (data != null) {
                        ChatMessageSaver.addMembersRemovedMessage(GroupMemberActivity.this, targetUserUids, groupId,
                                data.getG_name());
                        // 刷新群头像
                        MyApplication.getApp(this.context).getAppHelper().getGroupsProvider().
                                refreshGroupImageTimestamp(data);
                    }
                }

                // == 转让群主成功
                else if (mode == 3) {
                    // 获取新群主的信息
                    GroupMemberEntity newOwnerGM = GroupMemberActivity.this.getFirstSelectedMember();
                    Log.e(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-D】transferTo=" + newOwnerGM);
                    if (newOwnerGM != null) {
                        // 更新本地群的群主信息
                        GroupEntity transferedGe = MyApplication.getApp(GroupMemberActivity.this).getAppHelper()
                                .getGroupsProvider().findGroup(groupId);
                        Log.e(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-E】ge=" + transferedGe);
                        if (transferedGe != null) {
                            // Updates the cached group in place. The owner name comes from the new
                            // owner's nickname or in-group nickname through
                            // GroupCache.pickNonBlank.
                            transferedGe.setG_owner_user_uid(newOwnerGM.getUser_uid());
                            transferedGe.setG_owner_name(
                                    GroupCache.pickNonBlank(newOwnerGM.getNickname(), newOwnerGM.getNickname_ingroup())
                            );
                            // 转让后本人已不再是群主
                            GroupMemberActivity.this.isGroupOwner = false;

                            ChatMessageSaver.addOwnerTransferredMessage(GroupMemberActivity.this,
                                    transferedGe.getG_owner_name(), groupId, transferedGe.getG_name());

                            // 传回更新后的群信息
                            Intent updatedGroupInfo = new Intent();
                            // The whole updated group goes back to the caller under this key,
                            // replacing any result set earlier.
                            updatedGroupInfo.putExtra("__updatedGroupInfo__", transferedGe);
                            GroupMemberActivity.this.setResult(Activity.RESULT_OK, updatedGroupInfo);

                            this.finishActivity();
                            Log.e(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-F】activityFinish了！");
                        }
                    }
                } else if (mode == 2) {// 邀请入群操作

                    ArrayList invitedMemberUids = GroupMemberActivity.this.getSelectedMembers();

                    // Same update as deletion with a positive delta. Example: a count of "4" with
                    // three invites becomes 7.
                    GroupMemberActivity.updateGroupMemberCount(GroupMemberActivity.this, groupId, invitedMemberUids.size());
                    GroupEntity data = MyApplication.getApp(GroupMemberActivity.this).getAppHelper()
                            .getGroupsProvider().findGroup(groupId);
                    if (data != null) {
                        ChatMessageSaver.addMembersJoinedMessage(GroupMemberActivity.this, invitedMemberUids, groupId,
                                data.getG_name());
                        // 刷新群头像
                        MyApplication.getApp(this.context).getAppHelper().getGroupsProvider().
                                refreshGroupImageTimestamp(data);
                    }

                    // Replaces the generic success text only for invites.
                    desc = "邀请成功！";
                }
            } else {
                if (this.mode == 3) {
                    // For a failed transfer the code picks the message: "2" means the user is no
                    // longer owner, and "3" means the chosen member has left the group.
                    if ("2".equals(s_1_apiSucess)) {
                        desc = "您已不是群主，本次转让失败！";
                    } else if ("3".equals(s_1_apiSucess)) {
                        GroupMemberEntity newOwnerGM = GroupMemberActivity.this.getFirstSelectedMember();
                        if (newOwnerGM != null) {
                            desc = GroupCache.pickNonBlank(
                                    newOwnerGM.getNickname(), newOwnerGM.getNickname_ingroup())
                                    + "不在群内，本次转让失败！";
                        }
                    }
                }
            }

            // On success the toast is shown and the screen closes. On failure the screen stays
            // open with a warning so the user can retry.
            if (updateSuccess) {
                WidgetUtils.showToast(GroupMemberActivity.this, desc, WidgetUtils.ToastType.OK);
                this.finishActivity();
            }
            // 接口请求失败
            else {
                WidgetUtils.showToast(GroupMemberActivity.this, desc, WidgetUtils.ToastType.WARN);
            }
        }

        private void finishActivity() {
            GroupMemberActivity.this.finish();
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            // The first argument selects the operation. Modes 1 and 2 also expect the summary row
            // list as the second argument.
            this.args = params;
            this.mode = (int) params[0];
            // == 删除群成员操作
            if (mode == 1) {
                if (currentUser != null) {
                    // Requires a local user. Without one, control falls through to the failure
                    // result at the end of the method.
                    return HttpRestHelper.deleteGroupMembers(currentUser.getUser_uid(),
                            GroupCache.getGroupMemberNickname(this.context, groupId), groupId, (ArrayList) params[1]);
                }
            }
            // == 邀请入群操作
            else if (mode == 2) {
                if (currentUser != null) {
                    return HttpRestHelper.inviteGroupMembers("0", currentUser.getUser_uid(),
                            GroupCache.getGroupMemberNickname(this.context, groupId),
                            groupId, (ArrayList) params[1]);
                }
            }
            // == 转让群主操作
            else if (mode == 3) {
                // The target is the first selected row and the group must be in the local cache.
                // If either is missing, the request is skipped.
                GroupMemberEntity transferTo = GroupMemberActivity.this.getFirstSelectedMember();
                GroupEntity ge = MyApplication.getApp(this.context).getAppHelper().getGroupsProvider()
                        .findGroup(groupId);

                Log.i(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-A】gme="
                        + transferTo + ", ge=" + ge
                        + ", GroupsProvider.sie="
                        + MyApplication.getApp(this.context).getAppHelper().getGroupsProvider()
                        .getGroupCount());

                if (transferTo != null && ge != null) {
                    Log.e(GroupMemberActivity.LOG_TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
                    return HttpRestHelper.transferGroupOwner(currentUser.getUser_uid(),

                            transferTo.getUser_uid(),
                            GroupCache.pickNonBlank(
                                    transferTo.getNickname(), transferTo.getNickname_ingroup()),
                            groupId);
                }
            }

            // Reached when a precondition fails or the mode is unknown; the task then reports
            // failure without calling the server.
            DataFromServer dfs = new DataFromServer();
            dfs.setSuccess(false);

            return dfs;
        }
    }

    ///======================= 内部类: adapter开始

    /**
     * 群成员列表的adapter。
     */
    private class GroupMemberAdapter extends BaseListAdapter {

        public GroupMemberAdapter(Activity context) {
            // Every row uses the single groupchat_groupmember_list_item layout.
            super(context, R.layout.groupchat_groupmember_list_item);
        }

        @Override
        protected ArrayList createListData() {
            // The adapter's initial data is the activity's memberList; later loads pass the new
            // list through setData.
            return memberList;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled. Click listeners are created only for new views and kept in view
            // tags, and every call rebinds them to the current row's entity.
            boolean createNewView = convertView == null;

            final GroupMemberEntity gme = (GroupMemberEntity) items.get(position);
            if (createNewView) {
                convertView = inflater.inflate(layoutId, null);
            }

            ViewGroup contentLL = (ViewGroup) convertView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
            TextView nameView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            TextView idView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_idView);
            CheckBox selectCb = (CheckBox) convertView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
            ImageView avatarIv = (ImageView) convertView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
            TextView ownerFlagTv = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
            TextView myFlagTv = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

            // 是否显示选择框
            if (GroupMemberActivity.this.selectable) {
                if (this.isSelectionBlocked(gme)) {
                    selectCb.setVisibility(View.GONE);
                } else {
                    selectCb.setVisibility(View.VISIBLE);
                }
            } else {
                selectCb.setVisibility(View.GONE);
            }
            // Non-editable rows, such as the preselected friend in create mode, get a disabled
            // checkbox.
            selectCb.setEnabled(gme.isEditable());

            // 是否显示“群主”标识
            GroupEntity groupExtra = MyApplication.getApp(context)
                    .getAppHelper().getGroupsProvider().findGroup(
                            GroupMemberActivity.this.groupId
                    );
            // The owner flag uses the cached group. When the group is not cached, as during
            // creation, no row shows it.
            if (groupExtra != null && gme.getUser_uid().equals(groupExtra.getG_owner_user_uid())) {
                ownerFlagTv.setVisibility(View.VISIBLE);
            } else {
                ownerFlagTv.setVisibility(View.GONE);
            }

            // 是否显示“我”标识
            myFlagTv.setVisibility(this.isSelf(gme) ? View.VISIBLE : View.GONE);

            // 群聊点击行为模式的定制
            if (createNewView) {
                if (GroupMemberActivity.this.selectable) {
                    SelectClickListener scl_1 = new SelectClickListener();
                    contentLL.setOnClickListener(scl_1);
                    contentLL.setTag(scl_1);
                } else {
                    if (GroupMemberActivity.this.noAddFriend && !isGroupOwner) {
                        contentLL.setOnClickListener(null);
                        contentLL.setClickable(false);
                    } else {
                        ProfileClickListener pcl_2 = new ProfileClickListener();
                        contentLL.setOnClickListener(pcl_2);
                        contentLL.setTag(pcl_2);
                    }
                }

                // 禁加好友且本人不是群主时，头像不可点击查看用户信息
                if (GroupMemberActivity.this.noAddFriend && !isGroupOwner) {
                    avatarIv.setOnClickListener(null);
                    avatarIv.setClickable(false);
                } else {
                    ProfileClickListener pcl = new ProfileClickListener();
                    avatarIv.setOnClickListener(pcl);
                    avatarIv.setTag(pcl);
                }
            }

            String name = GroupCache.pickNonBlank(gme.getNickname(), gme.getNickname_ingroup());
            nameView.setText(name);
            // Under the same restriction the member ID is hidden as well.
            if (GroupMemberActivity.this.noAddFriend && !isGroupOwner) {
                idView.setVisibility(View.GONE);
            } else {
                idView.setText("ID：" + gme.getUser_uid());
                idView.setVisibility(View.VISIBLE);
            }

            selectCb.setChecked(gme.isSelected());
            // Clearing the Glide request for a recycled view cancels the previous row's avatar
            // load, so an old image cannot land after the default is set.
            Glide.with(this.context).clear(avatarIv);
            avatarIv.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // The avatar is loaded only when a file name exists; otherwise the default drawable
            // set above stays.
            if (!StringUtils.isEmpty(gme.getUserAvatarFileName(), true)) {
                AvatarLoader.loadImage(this.context, gme.getUser_uid(), gme.getUserAvatarFileName(),
                        avatarIv, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            }

            // 每次都为Item的点击监听器更新最新数据
            if (GroupMemberActivity.this.selectable) {
                // A null tag means the row was wired without a listener, so nothing is rebound.
                SelectClickListener scl_1 = (SelectClickListener) contentLL.getTag();
                if (scl_1 != null) {
                    scl_1.setEntity(gme);
                }
            } else {
                ProfileClickListener pcl_2 = (ProfileClickListener) contentLL.getTag();
                if (pcl_2 != null) {
                    pcl_2.setEntity(gme);
                }
            }

            // The avatar listener is rebound separately, because it exists even when the row
            // itself has no profile listener.
            ProfileClickListener pcl = (ProfileClickListener) avatarIv.getTag();
            if (pcl != null) {
                pcl.setEntity(gme);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The base refresh runs first, so getItems reflects the latest data when the layouts
            // are toggled.
            super.notifyDataSetChanged();
            // 群成员列表为异步加载，所以每次获取到群成员列表后都要刷新；
            if (this.getItems().size() > 0) {
                GroupMemberActivity.this.addGroupLayout.setVisibility(View.GONE);
                GroupMemberActivity.this.listView.setVisibility(View.VISIBLE);
            } else if (this.getItems().size() <= 0
            ) {
                GroupMemberActivity.this.addGroupLayout.setVisibility(View.VISIBLE);
                GroupMemberActivity.this.listView.setVisibility(View.GONE);
            }

            // Every refresh, including one caused by a row tap, recounts selections and relabels
            // the submit button.
            GroupMemberActivity.this.updateSubmitLabel(countSelectedMembers());

        }

        /**
         * 清除全部实体的被选中状态。
         */
        private void clearSelection() {
            // Used only in single-select mode before the tapped row is marked.
            ArrayList allDatas = this.getItems();
            for (Object o : allDatas) {
                GroupMemberEntity xyz = (GroupMemberEntity) o;
                xyz.setSelected(false);
            }
        }

        private boolean isSelf(GroupMemberEntity gme) {
            UserEntity currentLoginUser = MyApplication.getApp(GroupMemberActivity.this)
                    .getAppHelper().getLocalUserInfo();
            // False when there is no local user or no entity, so those rows never get the "me"
            // flag.
            return currentLoginUser != null && gme != null
                    && gme.getUser_uid().equals(currentLoginUser.getUser_uid());
        }

        /**
         * 是否禁止选择（群主管理群员时的本人）。
         */
        private boolean isSelectionBlocked(GroupMemberEntity gme) {
            // Example: in mode 1 an owner whose uid matches a row cannot select that row, because
            // the owner cannot delete themselves.
            return GroupMemberActivity.this.mode == 1 && isGroupOwner
                    && this.isSelf(gme);
        }

        private class SelectClickListener implements View.OnClickListener {
            /**
             * Set at every bind, so a recycled row always acts on the entity it currently shows.
             */
            private GroupMemberEntity entity = null;

            public void setEntity(GroupMemberEntity entity_) {
                this.entity = entity_;
            }

            @Override
            public void onClick(View v) {
                // Rows that cannot be edited, and the owner's own row in management mode, ignore
                // taps.
                if (entity != null && entity.isEditable()) {
                    if (isSelectionBlocked(entity)) {
                        return;
                    }

                    // 多选模式
                    if (!GroupMemberActivity.this.selectOnly) {
                        // Multi-select toggles only the tapped entity.
                        entity.setSelected(!entity.isSelected());
                    }
                    // 单选模式
                    else {
                        // 清除之前的被选中状态
                        clearSelection();
                        // 点亮当前点击项
                        entity.setSelected(true);
                    }

                    // Goes through the adapter's refresh, which redraws the checkboxes and updates
                    // the submit count.
                    notifyDataSetChanged();
                }
            }
        }

        private class ProfileClickListener implements View.OnClickListener {
            private GroupMemberEntity entity = null;

            public void setEntity(GroupMemberEntity entity_) {
                this.entity = entity_;
            }

            @Override
            public void onClick(View v) {
                // Rows without a uid do nothing, so no profile lookup starts with a null id.
                if (this.entity != null && this.entity.getUser_uid() != null) {
                    UserLookupTask.openUserInfo(getThisActivity(),
                            this.entity.getUser_uid(), null);
                }
            }
        }
    }
    ///======================= 内部类: adapter结束


    private void updateSubmitLabel(int selectCount) {
        // Example: an owner in mode 1 with three rows selected sees "删除(3)". Mode 3 shows "确定"
        // without a count because only one row can be selected.
        if (selectCount > 0) {
            this.setSubmitEnabled(true);

            if (mode == 1 && this.isGroupOwner) {
                submitButton.setText("删除(" + selectCount + ")");
            } else if (mode == 3) {
                submitButton.setText("确定");
            } else {
                submitButton.setText("确定(" + selectCount + ")");
            }
        } // 0人选中时
        else {
            // No selection disables the button and restores the base label.
            this.setSubmitEnabled(false);
        }
    }

    public static void setSubmitButtonStyle(Context context, Button submitBtn, boolean isEnabled) {
        // A missing button is ignored, so callers can pass the title bar button without checking
        // it.
        if (submitBtn == null) {
            return;
        }

        // The enabled state gets the solid red background and white text. The disabled state gets
        // the transparent background and half-transparent text, and the button stops taking
        // clicks.
        if (isEnabled) {
            submitBtn.setBackgroundResource(R.drawable.common_btn_red_2018);
            submitBtn.setTextColor(context.getResources().getColor(R.color.white));
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
            submitBtn.setTextColor(context.getResources().getColor(R.color.white_50transparent));
            submitBtn.setEnabled(false);
        }
    }

    public static void initSubmitButton(Context context, Button submitBtn) {
        if (submitBtn == null) {
            return;
        }
        // Makes the button visible, gives it a 15dp right margin and sets its height to 32dp,
        // converted to pixels for the device.
        submitBtn.setVisibility(View.VISIBLE);

        WidgetUtils.setMargins(submitBtn, 0, 0,

                WidgetUtils.dip2px(context, 15), 0);

        WidgetUtils.setHeight(submitBtn, WidgetUtils.dip2px(context, 32));
    }

    /**
     * Applies a member-count change to the cached group and reports the new count to the caller.
     * operate is negative for removals and positive for invites.
     */
    public static void updateGroupMemberCount(Activity act, String gid, int operate) {
        // == 修改群内总人数，以便更新界面上显示的群总人数
        GroupEntity gpEntity = MyApplication.getInstance()
                .getAppHelper().getGroupsProvider().findGroup(gid);
        if (gpEntity != null) {
            // 当前群成员数
            int roomSize = StringUtils.getIntValue(gpEntity.getG_member_count(), 1);
            // 更新为加、减群成员后的群成员数
            roomSize = roomSize + operate;
            // The result is clamped at one. Example: a stored "2" with five removed gives -3,
            // which is stored as 1.
            if (roomSize < 1) {
                roomSize = 1;
            }
            gpEntity.setG_member_count(roomSize + "");

            Intent updatedGroupInfo = new Intent();
            updatedGroupInfo.putExtra("__currentGroupMemberCount__", roomSize + "");

            // The new count goes back as a string extra. A later setResult on the same activity
            // replaces this result.
            act.setResult(Activity.RESULT_OK, updatedGroupInfo);
        }
    }
}
