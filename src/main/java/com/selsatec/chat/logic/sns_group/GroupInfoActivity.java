/*
 * Shows a group chat's details, lets the user change per-group settings, and lets the owner edit
 * or dissolve the group. The GroupEntity comes from the launching intent and is rendered by
 * onDataLoaded. It is the shared state that every handler reads, and refreshGroup re-renders it
 * after a change. Local toggles write preferences or the alarm cache at once, while the
 * no-add-friend switch posts to the server on a background thread and reverts on failure. Name,
 * nickname, notice, exit and dissolve go through UpdateTask, which runs one of five numbered
 * actions as a request and then patches the group, caches and views on success.
 */
package com.selsatec.chat.logic.sns_group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.chat.ui.CallRecordHelper;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.config.AppComponents;
import app.ui.AsyncFileTask;
import chat.roster.UserLookupTask;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import message.ChatMessageSaver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import util.StringUtils;

/**
 * Ownership is decided by comparing the group's owner uid with the current user, and it picks
 * which button row is visible and which edit dialogs are allowed.
 */
public class GroupInfoActivity
		extends DataLoadableActivity
{
	/**
	 * Used only for the debug log of unexpected request codes in onActivityResult.
	 */
	private static String TAG = GroupInfoActivity.class.getSimpleName();
	
	/**
	 * Set from the intent in readIntentData, replaced by a transfer result, and changed in place
	 * by UpdateTask and the no-add-friend result; every click handler dereferences it.
	 */
	private GroupEntity group = null;
	private Button groupNameBtn;
	private TextView groupNameView;
	private Button qrcodeBtn;
	private Button ownerBtn;
	private TextView ownerNameView;
	private Button nickNameBtn;
	private TextView nickNameView;
	private Button msgNoPromptBtn;
	private CheckBox msgNoPromptSwitch;
	private Button topBtn;
	private CheckBox topSwitch;
	private Button showNickBtn;
	private CheckBox showNickSwitch;
	/**
	 * The no-add-friend layout, button and switch are null-checked at every use, so code touching
	 * them must keep those checks.
	 */
	private ViewGroup noAddFriendLayout;
	private Button noAddFriendBtn;
	private CheckBox noAddFriendSwitch;
	private ViewGroup noticeLayout;
	private TextView noticeView;
	private Button membersBtn;
	private TextView membersCountView;
	private Button inviteBtn;
	private ViewGroup ownerBtnsLayout;
	private ViewGroup memberBtnsLayout;
	private Button transferBtn;
	private Button dismissBtn;
	private Button exitBtn;
	private Button searchHistoryBtn;
	private Button clearHistoryBtn;
	
	@Override
	protected void readIntentData()
	{
		Intent intent = getIntent();
		// Only the first parsed argument is used; the cast lets null through to onDataLoaded's
		// check but throws ClassCastException for any other type.
		ArrayList<Object> args = ActivityIntents.parseGroupInfoArgs(intent);
		group = (GroupEntity) args.get(0);
	}
	
	@Override
	protected void bindListeners()
	{
		// Each row button only flips its checkbox, so the real work happens in the checkbox's
		// change listener whichever control the user touches.
		ownerBtn.setOnClickListener(v -> onOwnerClick(v));
		qrcodeBtn.setOnClickListener(v -> onQrcodeClick(v));
		msgNoPromptBtn.setOnClickListener(v -> onMsgNoPromptToggle(v));
		// These handlers use views assigned in initViews, so they depend on initViews having run
		// first.
		msgNoPromptSwitch.setOnCheckedChangeListener((v, b) -> onMsgNoPromptChanged(v, b));
		topBtn.setOnClickListener(v -> onTopToggle(v));
		topSwitch.setOnCheckedChangeListener((v, b) -> onTopChanged(v, b));
		showNickBtn.setOnClickListener(v -> onShowNickToggle(v));
		showNickSwitch.setOnCheckedChangeListener((v, b) -> onShowNickChanged(v, b));
		// Registered only when the optional no-add-friend views exist in the layout.
		if (noAddFriendBtn != null)
			noAddFriendBtn.setOnClickListener(v -> onNoAddFriendToggle(v));
		if (noAddFriendSwitch != null)
			noAddFriendSwitch.setOnCheckedChangeListener((v, b) -> onNoAddFriendSwitched(v, b));
		groupNameBtn.setOnClickListener(v -> onGroupNameClick(v));
		nickNameBtn.setOnClickListener(v -> onNicknameClick(v));
		noticeLayout.setOnClickListener(v -> onNoticeClick(v));
		membersBtn.setOnClickListener(v -> onMembersClick(v));
		inviteBtn.setOnClickListener(v -> onInviteClick(v));
		exitBtn.setOnClickListener(v -> onExitClick(v));
		dismissBtn.setOnClickListener(v -> onDismissClick(v));
		transferBtn.setOnClickListener(v -> onTransferClick(v));
		clearHistoryBtn.setOnClickListener(v -> onClearHistoryClick(v));
		searchHistoryBtn.setOnClickListener(v -> onSearchHistoryClick(v));
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.groupchat_groupinfo_title_bar;
		
		setContentView(R.layout.groupchat_groupinfo);
		groupNameBtn = (Button) findViewById(R.id.groupchat_groupinfo_groupNameBtn);
		groupNameView = (TextView) findViewById(R.id.groupchat_groupinfo_groupName_text);
		qrcodeBtn = (Button) findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
		ownerBtn = (Button) findViewById(R.id.groupchat_groupinfo_ownerBtn);
		ownerNameView = (TextView) findViewById(R.id.groupchat_groupinfo_ownerName_text);
		nickNameBtn = (Button) findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
		nickNameView = (TextView) findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
		msgNoPromptBtn = (Button) findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
		msgNoPromptSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
		topBtn = (Button) findViewById(R.id.groupchat_groupinfo_topBtn);
		topSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_top_switch);
		showNickBtn = (Button) findViewById(R.id.groupchat_groupinfo_showNickBtn);
		showNickSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_showNick_switch);
		noAddFriendLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_noAddFriend_ll);
		noAddFriendBtn = (Button) findViewById(R.id.groupchat_groupinfo_noAddFriendBtn);
		noAddFriendSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_noAddFriend_switch);
		noticeLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_notice_LL);
		noticeView = (TextView) findViewById(R.id.groupchat_groupinfo_noticeView);
		membersBtn = (Button) findViewById(R.id.groupchat_groupinfo_membersBtn);
		membersCountView = (TextView) findViewById(R.id.groupchat_groupinfo_members_count);
		inviteBtn = (Button) findViewById(R.id.groupchat_groupinfo_inviteBtn);
		ownerBtnsLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
		memberBtnsLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
		transferBtn = (Button) findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
		dismissBtn = (Button) findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
		exitBtn = (Button) findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
		searchHistoryBtn = (Button) findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
		clearHistoryBtn = (Button) findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);
		
		// Owner and member button rows are chosen before the first render; refreshGroup repeats
		// this after changes such as an ownership transfer.
		updateOwnerViews();
		
		setTitle("群聊信息");
		
		// With auto-load off and doLoad returning null, the intent's group is the only data
		// source, and it is rendered right away.
		setAutoLoad(false);
		onDataLoaded(group);
	}
	
	@Override
	protected DataFromServer doLoad(String... params)
	{
		// Returns no data, since initViews turns auto-load off and feeds the intent's group
		// straight to onDataLoaded.
		return null;
	}
	
	@Override
	protected void onDataLoaded(Object data)
	{
		// A missing or wrongly typed object shows an error dialog and closes the screen without
		// touching any view below.
		if ((data == null) || !(data instanceof GroupEntity))
		{
			new AlertDialogBuilder(this)
					.setTitle(getResString(R.string.general_error))
					.setMessage(getResString(R.string.general_invalid_data)).setPositiveButton(getResString(R.string.general_ok), null)
					.show();
			finish();
			return;
		}
		GroupEntity gv = (GroupEntity) data;
		
		groupNameView.setText(gv.getG_name());
		ownerNameView.setText(gv.getG_owner_name());
		nickNameView.setText(GroupCache.getUserNickname(this, gv.getNickname_ingroup()));
		
		// The switch shows the inverse of the tone preference: checked means tones are off, which
		// matches onMsgNoPromptChanged storing !b.
		msgNoPromptSwitch.setChecked(!PreferencesToolkits.isChatMessageToneEnabled(this, gv.getG_id()));
		// Type code 9 is the same value that onTopChanged and clearHistory pass for this group.
		topSwitch.setChecked(getAppComponents().getAlarmsProvider().isAlwaysTop(9, gv.getG_id()));
		showNickSwitch.setChecked(PreferencesToolkits.isGroupInviteNotifyEnabled(this, gv.getG_id()));
		if (noAddFriendSwitch != null)
			noAddFriendSwitch.setChecked(gv.isNoAddFriend());
		noticeView.setText(StringUtils.isNullOrEmpty(gv.getG_notice(), true) ? "还没有设置公告，群主可点击进行设置！"
				: gv.getG_notice());
		// A count of 12 is shown as "12人"; after a members or invite result, the count is the
		// string extra set in onActivityResult.
		membersCountView.setText(gv.getG_member_count() + "人");
		// Owners and members see different captions on the same members button.
		membersBtn.setText(isOwner() ? "管理群员" : "查看群员");
	}
	
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1008 comes back from the members screen, 1009 from the invite screen and 1010 from the
		// transfer screen, matching the request codes used when they are started.
		switch (requestCode)
		{
			case 1008:
			case 1009:
				// -1 is Activity.RESULT_OK; only on that result is the new member count read from
				// the extra and rendered.
				if (resultCode == -1) {
					String currentGroupMemberCount = data
							.getStringExtra("__currentGroupMemberCount__");
					group.setG_member_count(currentGroupMemberCount);
					refreshGroup();
				}
				break;
			case 1010:
				if (resultCode == RESULT_OK) {
					// The transfer screen may return a whole updated group. It replaces the field
					// so isOwner sees the new owner, and refreshGroup then swaps the owner and
					// member rows.
					GroupEntity updatedGroup = (GroupEntity) data
							.getSerializableExtra("__updatedGroupInfo__");
					if (updatedGroup != null) {
						group = updatedGroup;
						refreshGroup();
					}
				}
				break;
			default:
				Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
		}
	}
	
	/**
	 * This overload inflates into the given root. If findViewById found no root, inflate returns
	 * the new view itself; otherwise it attaches the view and returns the root.
	 */
	private View getLayoutInflater(int resID, ViewGroup rootViewGroup)
	{
		return getLayoutInflater().inflate(resID, rootViewGroup);
	}
	
	private void onMsgNoPromptToggle(View v)
	{
		msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
	}
	
	private void onMsgNoPromptChanged(CompoundButton v, boolean b)
	{
		// Stores !b, so checking the "no prompt" box calls setChatMessageTone with false for this
		// group id.
		PreferencesToolkits.setChatMessageTone(this, !b, group.getG_id());
	}
	
	private void onTopToggle(View v)
	{
		topSwitch.setChecked(!topSwitch.isChecked());
	}
	
	private void onTopChanged(CompoundButton v, boolean b)
	{
		// Pins or unpins the group in the alarm list, passing the group name along with the id.
		AlarmCache.setAlarmAlwaysTop(self(), b, 
				9, group.getG_id(), group.getG_name());
	}
	
	private void onShowNickToggle(View v)
	{
		showNickSwitch.setChecked(!showNickSwitch.isChecked());
	}
	
	private void onShowNickChanged(CompoundButton v, boolean b)
	{
		PreferencesToolkits.setGroupInviteNotify(this, b, group.getG_id());
	}
	
	private void onNoAddFriendToggle(View v)
	{
		noAddFriendSwitch.setChecked(!noAddFriendSwitch.isChecked());
	}
	
	/**
	 * Used by updateOwnerViews, onDataLoaded, the member, dissolve and exit checks, and by
	 * UpdateTask through isOwnerOf.
	 */
	private boolean isOwner()
	{
		return GroupCache.isCurrentUser(group.getG_owner_user_uid());
	}
	
	private void updateOwnerViews()
	{
		if (isOwner())
		{
			ownerBtnsLayout.setVisibility(View.VISIBLE);
			memberBtnsLayout.setVisibility(View.GONE);
			if (noAddFriendLayout != null)
				noAddFriendLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			ownerBtnsLayout.setVisibility(View.GONE);
			memberBtnsLayout.setVisibility(View.VISIBLE);
			if (noAddFriendLayout != null)
				noAddFriendLayout.setVisibility(View.GONE);
		}
	}
	
	private void refreshGroup()
	{
		updateOwnerViews();
		onDataLoaded(group);
	}
	
	private void editGroupName()
	{
		// The name listener is bound for every user, so non-owners are stopped here with a warning
		// toast.
		if (!GroupCache.isCurrentUser(group.getG_owner_user_uid()))
		{
			WidgetUtils.showToast(this,
					"只有群主可以修改群名称!",
					WidgetUtils.ToastType.WARN);
			return;
		}
		// A fresh dialog view is inflated on each call and prefilled with the current name.
		View view = getLayoutInflater(R.layout.groupchat_groupinfo_edit_gname,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
		EditText erv = (EditText) view.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
		erv.setText(group.getG_name());
		
		new AlertDialogBuilder(this)
				.setTitle("群聊名称").setView(view)
				.setPositiveButton(getResString(R.string.general_save), (d, w) -> saveGroupName(erv, d, w))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	private void editNickname()
	{
		View view = getLayoutInflater(R.layout.groupchat_groupinfo_edit_nickname_in_group,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
		EditText erv = (EditText) view.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);
		erv.setText(group.getNickname_ingroup());
		
		new AlertDialogBuilder(this)
				.setTitle("\"我\"的群昵称").setView(view)
				.setPositiveButton(getResString(R.string.general_save), (d, w) -> saveNickname(erv, d, w))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	private void confirmClearHistory()
	{
		// Clearing runs only after the user confirms in this dialog.
		new AlertDialogBuilder(self())
				.setTitle(getResString(R.string.general_are_u_sure))
				.setMessage("确定清空本群的聊天记录吗？")
				.setPositiveButton(getResString(R.string.general_clear),
						(d, w) -> clearHistory(d, w))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	private void confirmDissolve()
	{
		if (!isOwner())
		{
			WidgetUtils.showToast(self(),
					"只有群主才能解散群!",
					WidgetUtils.ToastType.WARN);
			return;
		}
		// Without a local user the dialog is skipped silently, since dissolveGroup needs that
		// user's uid.
		if (getLocalUserInfo() == null)
			return;
		new AlertDialogBuilder(self())
				.setTitle(getResString(R.string.general_prompt))
				.setMessage("一旦解散群，所有与此群有关的记录都会被删除，确认解散吗？")
				.setPositiveButton(getResString(R.string.general_ok),
						(d, w) -> dissolveGroup(d, w))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	private void editNotice()
	{
		// Non-owners are turned away only when there is no notice; otherwise they get a read-only
		// view of it.
		if (!GroupCache.isCurrentUser(group.getG_owner_user_uid()))
		{
			if (StringUtils.isEmpty(group.getG_notice()))
			{
				WidgetUtils.showToast(this,
						"只有群主可以编辑群公告!",
						WidgetUtils.ToastType.WARN);
				return;
			}
		}
		View view = getLayoutInflater(R.layout.groupchat_groupinfo_edit_notice,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_notice_LL));
		ViewGroup uiVG = (ViewGroup) view.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
		ImageView uiiv = (ImageView) view.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
		TextView uitv1 = (TextView) view.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
		TextView uitv2 = (TextView) view.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);
		EditText erv = (EditText) view.findViewById(R.id.groupchat_groupinfo_edit_noticeView);
		boolean isOwner = GroupCache.isCurrentUser(group.getG_owner_user_uid());
		
		// The last-editor strip is hidden when no editor uid is recorded. Otherwise the editor is
		// looked up in the roster, and a non-friend (ue null) is loaded with a null avatar file
		// name and the default drawable.
		if (StringUtils.isEmpty(group.getG_notice_updateuid()))
		{
			uiVG.setVisibility(View.GONE);
		}
		else
		{
			UserEntity ue = getAppComponents().getRosterProvider().getFriendInfo(group.getG_notice_updateuid());
			
			AvatarLoader.loadImage(self(), group.getG_notice_updateuid(),
					ue == null ? null : ue.getUserAvatarFileName(),
					uiiv, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			
			uitv1.setText(group.getG_notice_updatenick());
			uitv2.setText(group.getG_notice_updatetime());
		}
		
		// The text box is editable only for the owner, and only the owner's dialog gets a Save
		// button wired to saveNotice.
		erv.setEnabled(isOwner);
		erv.setText(group.getG_notice());
		
		if (isOwner)
		{
			new AlertDialogBuilder(self()).setTitle("群公告").setView(view)
					.setPositiveButton(getResString(R.string.general_save), (d, w) -> saveNotice(erv, d, w))
					.setNegativeButton(getResString(R.string.general_cancel), null)
					.show();
		}
		else
		{
			new AlertDialogBuilder(self()).setTitle("群公告").setView(view)
					.setPositiveButton(null, null)
					.setNegativeButton(getResString(R.string.general_cancel), null)
					.show();
		}
	}
	
	private void confirmExit()
	{
		new AlertDialogBuilder(self())
				.setTitle(getResString(R.string.general_prompt))
				.setMessage("一旦退群，与此群有关的聊天记录都会被删除，确认退群吗？")
				.setPositiveButton(getResString(R.string.general_ok),
						(d, w) -> exitGroup(d, w))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	/**
	 * The uid is read on the UI thread and handed to a plain thread, because setGroupNoAddFriend
	 * is a synchronous call; its result is posted back with runOnUiThread.
	 */
	private void saveNoAddFriend(boolean noAddFriend)
	{
		String userUID = getAppComponents().getLocalUser().getUser_uid();
		new Thread(() -> sendNoAddFriend(userUID, noAddFriend)).start();
	}
	
	private void onGroupNameClick(View v)
	{
		editGroupName();
	}
	
	private void onMembersClick(View v)
	{
		// When the owner has turned on no-add-friend, members cannot open the member list while
		// the owner still can; the flag is also passed on to the member screen.
		if (group.isNoAddFriend() && !isOwner())
		{
			WidgetUtils.showToast(self(),
					"群主已禁止查看群员信息",
					WidgetUtils.ToastType.WARN);
			return;
		}
		// The mode argument is 1 here, 2 in onInviteClick and 3 in onTransferClick, and each
		// result returns under 1008, 1009 and 1010.
		Intent i = ActivityIntents
				.createGroupMemberFullIntent(self(), 1,
						group.getG_id(), GroupCache.isCurrentUser(group.getG_owner_user_uid()),
								null, group.isNoAddFriend());
		ActivityCompat.startActivityForResult(self(), i,
				1008, null);
	}
	
	private void onInviteClick(View v)
	{
		Intent i = ActivityIntents
				.createGroupMemberIntent(self(), 2,
						group.getG_id(), GroupCache.isCurrentUser(group.getG_owner_user_uid()), null);
		ActivityCompat.startActivityForResult(self(), i,
				1009, null);
	}
	
	private void onNoticeClick(View v)
	{
		editNotice();
	}
	
	private void onNoAddFriendSwitched(CompoundButton cb, boolean b)
	{
		saveNoAddFriend(b);
	}
	
	/**
	 * This is the listener re-attached after a failed change is reverted, and it behaves like
	 * onNoAddFriendSwitched.
	 */
	private void onNoAddFriendChanged(CompoundButton cb, boolean b)
	{
		saveNoAddFriend(b);
	}
	
	private void sendNoAddFriend(String userUID, boolean noAddFriend)
	{
		// true is sent as 1 and false as 0.
		DataFromServer dfs = HttpRestHelper.setGroupNoAddFriend(userUID,
				group.getG_id(),
				noAddFriend ? 1 : 0);
		runOnUiThread(() -> onNoAddFriendResult(dfs, noAddFriend));
	}
	
	private void onNoAddFriendResult(DataFromServer dfs, boolean noAddFriend)
	{
		// Success needs a non-null response, isSuccess true, and a return value of exactly "1".
		if ((dfs == null) || !dfs.isSuccess() || !"1".equals(dfs.getReturnValue()))
		{
			if (noAddFriendSwitch != null)
			{
				// The listener is detached while the switch is reverted so that setChecked does
				// not start another server request, and is then re-attached.
				noAddFriendSwitch.setOnCheckedChangeListener(null);
				noAddFriendSwitch.setChecked(!noAddFriend);
				noAddFriendSwitch.setOnCheckedChangeListener((cb, b) -> onNoAddFriendChanged(cb, b));
			}
			WidgetUtils.showToast(self(),
					"设置失败，请重试",
					WidgetUtils.ToastType.WARN);
			return;
		}
		// Only the local flag changes, stored as "1" or "0" to match the value sent.
		group.setG_no_add_friend(noAddFriend ? "1" : "0");
		WidgetUtils.showToast(self(),
				noAddFriend ? "已禁止群内添加好友" : "已允许群内添加好友",
				WidgetUtils.ToastType.OK);
	}
	
	private void saveGroupName(EditText erv, DialogInterface di, int w)
	{
		if (StringUtils.isEmpty(erv.getText().toString()))
		{
			Toast.makeText(this, "群名称不能为空!", Toast.LENGTH_LONG).show();
		}
		else
		{
			// The comparison trims but the untrimmed text is submitted. For example, with current
			// name "A", input " A " sends nothing and input "B " sends "B ".
			if (!group.getG_name().equals(erv.getText().toString().trim()))
				new UpdateTask().submit(0, erv.getText().toString(), group.getG_id(),
						getLocalUserInfo().getUser_uid(), GroupCache.getGroupMemberNickname(this, group.getG_id()));
		}
	}
	
	private void saveNickname(EditText erv, DialogInterface di, int w)
	{
		// Returns silently if there is no local user.
		UserEntity ue = getAppComponents().getLocalUser();
		if (ue == null)
			return;
		
		// Nothing is submitted when the trimmed input equals the current one.
		if (!erv.getText().toString().trim().equals(group.getNickname_ingroup()))
			new UpdateTask().submit(
					1,
					erv.getText().toString(),
					group.getG_id(),
					ue.getUser_uid());
	}
	
	private void onOwnerClick(View v)
	{
		// Opens the owner's profile by uid.
		UserLookupTask.openUserInfo(self(), group.getG_owner_user_uid(), null);
	}
	
	private void clearHistory(DialogInterface di, int w)
	{
		// Clearing is delegated with the same type code 9 used for the pin setting.
		ChatInfoActivity.clearHistory(self(), 9, group.getG_id());
	}
	
	private void dissolveGroup(DialogInterface di, int w)
	{
		// Action 4 args are uid, nickname in the group and group id; doRequest sends the request
		// only if the user is still the owner.
		new UpdateTask().submit(
				4, getLocalUserInfo().getUser_uid(), GroupCache.getUserNickname(self(), group.getNickname_ingroup()), group.getG_id());
	}
	
	private void saveNotice(EditText erv, DialogInterface di, int w)
	{
		if ((getLocalUserInfo() == null))
			return;
		
		// Nothing is submitted when the trimmed input equals the current one.
		if (!erv.getText().toString().trim().equals(group.getG_notice()))
			new UpdateTask().submit(2,
					erv.getText().toString(),
					getLocalUserInfo().getUser_uid(),
					group.getG_id());
	}
	
	private void exitGroup(DialogInterface d, int w)
	{
		// Owners cannot leave and are pointed to dissolving instead; doRequest checks ownership
		// again before sending.
		if (isOwner())
		{
			WidgetUtils.showToast(self(),
					"您是本群群主，请使用\"解散本群\"!",
					WidgetUtils.ToastType.WARN);
			return;
		}
		UpdateTask t = new UpdateTask();
		// Action 3 carries no arguments, because doRequest builds the request from the group and
		// the current user.
		t.submit(3);
	}
	
	private void onSearchHistoryClick(View v)
	{
		ChatInfoActivity.openMsgSummary(self(),
				1, group.getG_id());
	}
	
	private void onClearHistoryClick(View v)
	{
		confirmClearHistory();
	}
	
	private void onTransferClick(View v)
	{
		Intent intent = ActivityIntents.
				createGroupMemberIntent(self(),
						3,
						group.getG_id(),
						GroupCache.isCurrentUser(group.getG_owner_user_uid()),
						null);
		ActivityCompat.startActivityForResult(self(), intent,
				1010, null);
	}
	
	private void onDismissClick(View v)
	{
		confirmDissolve();
	}
	
	private void onExitClick(View v)
	{
		confirmExit();
	}
	
	private void onNicknameClick(View v)
	{
		editNickname();
	}
	
	private void onQrcodeClick(View v)
	{
		startActivity(ActivityIntents.createJoinGroupQrIntent(self(), group.getG_id()));
	}
	
	/**
	 * doRequest stores the submitted params in args and the code in action, and onResult later
	 * reads both to decide which local update to apply.
	 */
	protected class UpdateTask
			extends AsyncFileTask
	{
		private int action = 0;
		private Object[] args = null;
		private UserEntity currentUser = null;
		
		public UpdateTask()
		{
			super(GroupInfoActivity.this, GroupInfoActivity.this.getResString(R.string.general_submitting));
			// Captured once at construction; used by actions 2 and 3, and action 3 is refused when
			// it is null.
			currentUser = getAppComponents().getLocalUser();
		}
		
		private void finishActivity()
		{
			GroupInfoActivity.this.finish();
		}
		
		/**
		 * Passed as the callback of the broadcast notice message and closes the screen when
		 * invoked.
		 */
		private void onSubmitted(Observable o, Object arg)
		{
			finishActivity();
		}
		
		private void notifyAllMembers(String gNotice, DialogInterface di, int w)
		{
			// The notice goes through StringUtils.truncate with a limit of 450 and gets an @-all
			// header before it is sent as a message to this group.
			gNotice = "@所有人\n【群公告】" + StringUtils.truncate(gNotice, 450);
			CallRecordHelper.sendMessage(
					GroupInfoActivity.this,
					2,
					GroupInfoActivity.this.getGroup().getG_id(),
					null,
					gNotice,
					null,
					Collections.singletonList("0"),
					(o, arg) -> onSubmitted(o, arg));
		}
		
		@Override
		protected void onResult(Object resObj)
		{
			// The result is treated as a string code. "1" means success, "2" on notice or dissolve
			// means the user is no longer owner, and anything else gives the generic failure text.
			String res = (String) resObj;
			String resultFinalStr = null;
			
			boolean succ = "1".equals(res);
			
			resultFinalStr = succ ? getResString(R.string.user_info_update_success) : getResString(R.string.general_faild);
			
			// * 更新到服务端成功后的额外操作 *///
			
			if (succ)
			{
				if (action == 0)
				{
					// args[1] is the name exactly as submitted, and the saved chat messages are
					// given the same name.
					getGroup().setG_name((String) args[1]);
					
					ChatMessageSaver.updateGroupName(
							GroupInfoActivity.this, getGroup().getG_id(), getGroup().getG_name());
				}
				else if (action == 1)
				{
					getGroup().setNickname_ingroup((String) args[1]);
				}
				else if (action == 2)
				{
					getGroup().setG_notice((String) args[1]);
					// The editor uid, nickname and a minute-precision time are set locally, so
					// reopening the notice shows the last editor without a reload.
					getGroup().setG_notice_updateuid(currentUser.getUser_uid());
					getGroup().setG_notice_updatenick(
							GroupCache.getGroupMemberNickname(context, getGroup().getG_id()));
					getGroup().setG_notice_updatetime(
							new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				}
				else if ((action == 4) || (action == 3))
				{
					// Exit and dissolve remove the group from the alarm list and the groups
					// provider before the shared update below.
					AppComponents chatContext = getAppComponents();
					
					chatContext.getAlarmsProvider().removeGroup(getGroup().getG_id());
					chatContext.getGroupsProvider().remove(chatContext.getGroupsProvider()
								.indexOf(getGroup().getG_id()),
							true);
				}
				
				// 更新UI和本地缓存
				getAppComponents().getGroupsProvider().update(getGroup());
				refreshViews(GroupInfoActivity.this);
				
				// Result code 2001 after dissolving and 2002 after leaving tell the caller what
				// happened before the screen closes, and the toast text is replaced with a
				// specific message.
				if (action == 4)
				{
					GroupInfoActivity.this.setResult(2001);
					finishActivity();
					resultFinalStr = "此群已被您成功解散！";
				}
				else if (action == 3)
				{
					GroupInfoActivity.this.setResult(2002);
					finishActivity();
					resultFinalStr = "您已退出此群！";
				}
				else if (action == 2)
				{
					String gNotice = (String) args[1];
					// A blank new notice is not broadcast. Otherwise a dialog offers to notify all
					// members, and nulling the text suppresses the usual success toast.
					if (!StringUtils.isNullOrEmpty(gNotice, true))
					{
						new AlertDialogBuilder(GroupInfoActivity.this)
								.setTitle("通知确认")
								.setMessage("该公告已修改成功，是否通知全部群成员？")
								.setPositiveButton("通知",
										(d, w) -> notifyAllMembers(gNotice, d, w))
								.setNegativeButton(getResString(R.string.general_no), null)
								.show();
						
						resultFinalStr = null;
					}
				}
			}
			else
			{
				if (action == 2)
				{
					// Only actions 2 and 4 get a specific message for "2"; every other failure
					// keeps the generic text.
					if ("2".equals(res))
						resultFinalStr = "您已不是群主，本次修改失败！";
				}
				else if (action == 4)
				{
					if ("2".equals(res))
						resultFinalStr = "您已不是群主，本次解散群失败！";
				}
			}
			
			// A null message means no toast, as after the notify prompt.
			if (resultFinalStr != null)
				WidgetUtils.showToast(GroupInfoActivity.this,
						resultFinalStr,
						succ ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
		}
		
		@Override
		protected DataFromServer doRequest(Object... params)
		{
			// params are saved for onResult before branching, and params[0] must be an Integer
			// action code.
			this.args = params;
			action = (Integer) params[0];
			if (action == 0)
				return HttpRestHelper.updateGroupName((String) params[1], (String) params[2],
						(String) params[3], (String) params[4]);
			else if (action == 1)
				return HttpRestHelper.updateGroupNickname((String) params[1], (String) params[2],
						(String) params[3]);
			else if (action == 2)
				return HttpRestHelper.updateGroupNotice((String) params[1], (String) params[2],
						(String) params[3]);
			else if ((action == 3) && !isOwnerOf(GroupInfoActivity.this) && (currentUser != null))
			{
				List<Object> deletedMMList = new ArrayList<Object>();
				List<Object> v = new ArrayList<Object>();
				v.add(getGroup().getG_id());
				v.add(currentUser.getUser_uid());
				v.add(GroupCache.getGroupMemberNickname(context,
						getGroup().getG_id()));
				deletedMMList.add(v);
				return HttpRestHelper.deleteGroupMembers(currentUser.getUser_uid(),
						GroupCache.getGroupMemberNickname(
								context,
								getGroup().getG_id()),
						getGroup().getG_id(),
						deletedMMList);
			}
			else if ((action == 4) && isOwnerOf(GroupInfoActivity.this))
				return HttpRestHelper.dismissGroup(
						(String) params[1], (String) params[2],
						(String) params[3]);
			
			// Any refused or unknown action returns an unsuccessful response without a network
			// call.
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			return dfs;
		}
	}
	
	private GroupEntity getGroup()
	{
		return group;
	}
	
	/**
	 * Static wrappers that UpdateTask uses to reach the activity's private ownership check and
	 * refresh.
	 */
	private static boolean isOwnerOf(GroupInfoActivity gia)
	{
		return gia.isOwner();
	}
	
	private static void refreshViews(GroupInfoActivity gia)
	{
		gia.refreshGroup();
	}
}
