/*
 * Shows the chat-settings screen for one chat partner, whose uid and nickname come from the
 * launching intent. On every resume, updateUserInfo checks those values and asks the friends list
 * about the uid, then fills the name, avatar, guest flag and both switches from the answer. Each
 * button or switch goes through a small private handler. Clicking the mute or pin row flips its
 * CheckBox, and the CheckBox's change listener saves the new value. The same friend test picks
 * chat type 4 or 8 for pinning and clearing, while history search always uses type 0.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import app.search.MsgSummarySearchScope;

import chat.roster.UserLookupTask;

import app.ui.AsyncFileTask;

import app.chat.util.PreferencesToolkits;
import app.chat.util.CommonUtils;
import app.chat.util.ActivityIntents;

import util.StringUtils;

/**
 * 聊天信息界面。主要功能有：<br>
 * <ul>
 * <li>1）发起创建群聊按钮、消息免打扰设置按钮、聊天置顶设置按钮；</li>
 * <li>2）查看聊天记录按钮（可进入{@link MsgSummarySearchScope}界面进行聊天内容检索）；</li>
 * <li>3）清空聊天记录按钮。</li>
 * </ul>
 *
 * @see GroupsFragment
 */
public class ChatInfoActivity extends ActivityRoot
{
	/**
	 * Read by the anonymous task in the static clearHistory through getTag, where there is no
	 * activity instance.
	 */
	private static String TAG = "ChatInfoActivity";
	
	/** 聊天对象的uid */
	private String uid = null;
	/** 聊天对象的昵称，可能显示昵称时会用到 */
	private String nickname = null;
	/** 聊天对象的昵称view */
	private TextView nickNameView = null;
	/** 聊天对象的头像view */
	private ImageView avatarView = null;
	/**
	 * Hidden for friends, and for non-friends whose uid passes CommonUtils.isIgnoredErrorCode;
	 * updateUserInfo sets it on every resume.
	 */
	private TextView guestFlagView = null;
	/** 查找/搜索聊天记录按钮 */
	private Button searchMsgHistoryButton = null;
	/** 清空聊天记录按钮 */
	private Button clearMsgHistoryButton = null;
	/** 创建群聊按钮 */
	private ImageView createGroupView = null;
	/** 消息免打扰按钮 */
	private Button msgNoPromptButton = null;
	/** 消息免打扰开关 */
	private CheckBox msgNoPromptSwitch = null;

	/** 聊天列表中置顶聊天按钮 */
	private Button topButton = null;
	/** 聊天列表中置顶聊天开关 */
	private CheckBox topSwitch = null;

	/**
	 * Positive-button callback of the not-a-friend prompt in createGroup; the parameter is ignored
	 * and the current uid's profile is opened.
	 */
	private void openProfileFromPrompt(Object param)
	{
		// 打开指定uid的资料页（个人名片）
		UserLookupTask.openUserInfo(self(), uid, null);
	}
	
	private void openProfile(View view)
	{
		// 打开指定uid的资料页（个人名片）
		UserLookupTask.openUserInfo(self(), uid, null);
	}

	/**
	 * Only flips the CheckBox; the preference is written by onMsgNoPromptChanged through the
	 * change listener.
	 */
	private void toggleMsgNoPrompt(View view)
	{
		msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
	}

	/**
	 * The switch means "do not disturb", so the stored tone flag is its inverse: checking stores
	 * false for this uid, unchecking stores true.
	 */
	private void onMsgNoPromptChanged(CompoundButton buttonView, boolean isChecked)
	{
		// 开关选中表示“消息免打扰”
		PreferencesToolkits.setChatMessageTone(self(), !isChecked, uid);
	}

	private void toggleTop(View view)
	{
		topSwitch.setChecked(!topSwitch.isChecked());
	}

	private void onTopChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Uses chat type 4 for a friend and 8 otherwise, the same choice as onClearConfirmed, and
		// passes the name currently on screen.
		AlarmCache.setAlarmAlwaysTop(self(), isChecked
				, isFriend()?4:8
				, uid, nickNameView.getText().toString());
	}

	private void onCreateGroupClicked(View view)
	{
		createGroup();
	}
	
	/**
	 * Static so any Context can open a history search scoped to one chat; chatType and dataId
	 * travel in the DTO, and the second createIntent argument is null.
	 */
	public static void openMsgSummary(Context context, int chatType
			, String dataId) {
		MsgSummaryContentDTO msd = new MsgSummaryContentDTO();
		msd.setChatType(chatType);
		msd.setDataId(dataId);
		Intent in = MsgSummarySearchScope.createIntent(context, null, msd);
		context.startActivity(in);
	}
	
	static String getTag() {
		return TAG;
	}
	
	/**
	 * doWork returns true only when the alarm cache exists and both the notification cancel and
	 * the content update finish without throwing. A missing cache or any exception gives false,
	 * which onWorkDone turns into the error toast.
	 */
	public static void clearHistory(Context context, int chatType, String dataId) {
		new AsyncFileTask(context, "处理中，请稍候..") {
			@Override
			protected Boolean doWork(Object... paramVarArgs) {
				try {
					AlarmCache alarmCache = MyApplication.getInstance().getAppHelper().getAlarmCache();
					if (alarmCache != null) {
						// 取消通知显示
						AlarmCache.cancelNotification(context, chatType, dataId, true, true);
						// 清空聊天消息内容
						alarmCache.updateAlarm(chatType, dataId, null/*aInfo*/, -1L, true);
						return true;
					}
				} catch (Exception e) {
					Log.w(ChatInfoActivity.getTag(), e);
				}
				return false;
			}
			@Override
			protected void onWorkDone(Object result) {
				if (result == null || result != Boolean.TRUE) {
					WidgetUtils.showToast(context, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
				} else {
					WidgetUtils.showToast(context, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
				}
			}
		}.start();
	}
	
	/**
	 * 清空与当前聊天对象的全部聊天记录的确认框。<br>
	 * 确认后由异步任务完成清空。
	 */
	private void showClearHistoryConfirm()
	{
		// The question quotes the nickname from the intent, not the remark name shown on screen;
		// only the positive button leads on to clearing.
		new AlertDialogs.AlertDialogBuilder(self()).setTitle(str(R.string.general_are_u_sure))
    	.setMessage("确定清空和\""+nickname+"\"的所有聊天记录吗？")
    	.setPositiveButton(str(R.string.general_clear), (dialog,whichButton)->
    		onClearConfirmed(dialog,whichButton))
    	.setNegativeButton(str(R.string.general_cancel), null).show();
	}

	private void createGroup()
	{
		// Groups can be created only with a friend; otherwise a prompt offers to open the profile,
		// and its cancel callback does nothing.
		if(isFriend())
		{
			GroupsFragment.openGroupCreate(self(), uid);
		}
		else
		{
			WidgetUtils.areYouSure(self(), "对方还不是你的好友，无法创建群聊。点击\""
					+str(R.string.general_ok)+"\"按钮进入用户资料页面，可进行加好友操作！"
					, str(R.string.general_prompt)
					,(param)-> {
						openProfileFromPrompt(param);
					},(param)-> {});
		}
	}
	
	private UserEntity getUserEntity()
	{
		UserEntity ue = null;
		try
		{
			ue = appHelper().getFriendsListProvider().getFriendInfoByUid(uid);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		return ue;
	}
	
	/**
	 * An exception from the provider is logged and counts as not a friend, so pinning and clearing
	 * then use chat type 8.
	 */
	private boolean isFriend()
	{
		boolean fa = false;
		try
		{
			fa = appHelper().getFriendsListProvider().isFriend(uid);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		return fa;
	}

	private void onClearConfirmed(DialogInterface dialog,int whichButton)
	{
		clearHistory(self(), isFriend()?4:8, uid);
	}

	/**
	 * 依据聊天对象是否好友更新界面信息。
	 */
	protected void updateUserInfo()
	{
		// Both intent values are required; if either is null, an alert is shown, the values are
		// logged and the screen closes before any view is filled.
		if(uid == null || nickname == null)
		{
			// 数据无效
			WidgetUtils.showAlert(this, str(R.string.general_error)
					, str(R.string.general_invalid_data));
			// 记录日志
			Log.w(TAG, "无效的数据：uidFromIntent="+ uid
					+", nicknameFromIntent="+nickname);
			// 关闭本界面
			finish();
			return;
		}
		
		String avatar = null;
		String nickname4Show = nickname;
		UserEntity ue = getUserEntity();
		// Friend state comes from getUserEntity here, so a failed lookup shows the non-friend
		// layout, with the avatar name taken from the alarm cache under type 8.
		boolean isFriend = ue != null;
		if(isFriend)
		{
			avatar = ue.getUserAvatarFileName();
			nickname4Show = ue.getNickNameWithRemark();
			guestFlagView.setVisibility(View.GONE);
		}
		else
		{
			// 不是好友时，从缓存中取头像文件名
			avatar = appHelper().getAlarmCache().getAvatarFileName(8, uid);
			
			// 属于“游客”uid，不能添加好友，就不显示此标识了
			guestFlagView.setVisibility(CommonUtils.isIgnoredErrorCode(uid)?View.GONE:View.VISIBLE);
		}

		// After this, both switches are set from stored state; a state change fires its listener,
		// if already attached, which writes back the same value. The avatar load is skipped only
		// for a friend with an empty file name, so a non-friend still gets the loader's default
		// image.
		nickNameView.setText(nickname4Show);
		
		// 初始化消息免打扰开关的状态
		msgNoPromptSwitch.setChecked(!PreferencesToolkits.isChatMessageToneEnabled(this
				, uid));
		// 初始化聊天列表置顶项开关的状态
		topSwitch.setChecked(appHelper().getAlarmCache().isAlwaysTop(uid));
		
		// 好友且没有有效的头像文件名时不加载头像
		if(!StringUtils.isEmpty(avatar)
				|| !isFriend)
		{
			// 加载头像
			AvatarLoader.loadImage(this, uid
					, avatar, avatarView
					, 30
					, R.drawable.default_avatar_yuan_60_3x
					, true, false);
		}
	}

	//--------------------------------------------------- Super extends methods
	@Override
	protected void initDataFromIntent()
	{
		// 从Intent中获取必须的参数
		ArrayList<String> args = ActivityIntents.parseUidNicknameArgs(getIntent());
		// Index 0 is the uid and index 1 the nickname; either may be null here, and that is caught
		// in updateUserInfo.
		uid = args.get(0);
		nickname = args.get(1);
	}
	
	@Override
	protected void initListeners()
	{
		// The two CheckBox listeners below are the only places in this class that save mute and
		// pin settings.
		avatarView.setOnClickListener((v)->openProfile(v));
		msgNoPromptButton.setOnClickListener((view)->
			toggleMsgNoPrompt(view));
		msgNoPromptSwitch.setOnCheckedChangeListener((buttonView,isChecked)->
			onMsgNoPromptChanged(buttonView,isChecked));
		topButton.setOnClickListener((view)->
			toggleTop(view));
		topSwitch.setOnCheckedChangeListener((buttonView,isChecked)->
			onTopChanged(buttonView,isChecked));
		createGroupView.setOnClickListener((v)->
			onCreateGroupClicked(v));
		clearMsgHistoryButton.setOnClickListener((v)->
			onClearHistoryClicked(v));
		searchMsgHistoryButton.setOnClickListener((v)->
			onSearchHistoryClicked(v));
	}

	private void onSearchHistoryClicked(View v)
	{
		// History search passes chat type 0 with the uid, unlike the 4 or 8 used for pinning and
		// clearing.
		openMsgSummary(self(), 0, uid);
	}

	private void onClearHistoryClicked(View v)
	{
		showClearHistoryConfirm();
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.sns_chat_info_activity_titleBar;
		setContentView(R.layout.sns_chat_info_activity);
		

		nickNameView = (TextView) findViewById(R.id.sns_chat_info_activity_nickNameView);
		avatarView = (ImageView) findViewById(R.id.sns_chat_info_activity_adavarImageView);
		guestFlagView = (TextView) findViewById(R.id.sns_chat_info_activity_guestFlagView);
        searchMsgHistoryButton = (Button) findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
        clearMsgHistoryButton = (Button) findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);
        createGroupView = (ImageView) findViewById(R.id.sns_chat_info_activity_createGroupImageView);
        msgNoPromptButton = (Button) findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
        msgNoPromptSwitch = (CheckBox) findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
        topButton = (Button) findViewById(R.id.sns_chat_info_activity_topBtn);
        topSwitch = (CheckBox) findViewById(R.id.sns_chat_info_activity_top_switch);
        
        setTitle("聊天信息");
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only request 1016 is handled: on RESULT_OK the screen returns result 2002 to its caller
    	// and closes; any other request code is only logged.
    	if (requestCode == 1016)
    	{
    		if (resultCode == Activity.RESULT_OK)
       		{
    			// 通知上层界面刷新，并关闭本界面
    			setResult(2002);
    			finish();
       		}
		} else
			Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
    }

	@Override
	protected void onResume()
	{
		// Refreshing on each resume picks up a friend state that changed while another screen was
		// open, such as the profile page.
		super.onResume();

		// 更新界面
		updateUserInfo();
	}
	
}
