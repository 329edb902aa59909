/*
 * Lets the user edit a friend's remark, mobile number and extra description. The save button is
 * enabled only while the trimmed input differs from the stored values. initViews looks up the
 * friend in the local roster using the friendUid that readArguments takes from the intent, and
 * fills the fields directly, since auto-load is off and doLoad returns nothing. A save runs
 * SubmitRemarkTask, which sends the trimmed fields together with the local user's uid. On a "1"
 * reply it writes the values back into friendInfo, refreshes the alarm title, broadcasts the
 * change and finishes with RESULT_OK.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.List;

import util.StringUtils;
import app.ui.AsyncFileTask;
import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.chat.util.CommonUtils;

/**
 * 编辑好友备注信息的界面。
 */
public class FriendRemarkEditActivity extends DataLoadableActivity
{
	/**
	 * Tag for the warnings logged in initViews and onDataLoaded.
	 */
	private static final String logTag = FriendReqProcessActivity.class
			.getSimpleName();

	private EditText remarkEdit = null;
	private EditText mobileNumEdit = null;
	private EditText moreDescEdit = null;
	private TextView remarkCountView = null;
	private TextView mobileNumCountView = null;
	private TextView moreDescCountView = null;
	private Button saveButton = null;

	/**
	 * Uid of the friend being edited, taken from the first element that ActivityIntents parses
	 * from the launching intent.
	 */
	private String friendUid = null;
	/**
	 * Baseline that hasChanges compares against; SubmitRemarkTask also writes the saved values
	 * back into this object.
	 */
	private UserEntity friendInfo = null;

    /**
     * Called by the shared TextWatcher on every edit, so the button state follows the current
     * dirty state.
     */
    private void refreshSaveButton()
    {
        applySaveButtonState(this.hasChanges());
    }

    /**
     * Gives the button its inactive submit style and restores the generic save label.
     */
    private void resetSaveButton()
    {
        GroupMemberActivity.setSubmitButtonStyle(this, this.saveButton, false);
        this.saveButton.setText(getResString(R.string.general_save));
    }

    /**
     * Only the false branch resets the label; the true branch changes the style alone.
     */
    private void applySaveButtonState(boolean hasChanged)
    {
        if(hasChanged)
        {
            GroupMemberActivity.setSubmitButtonStyle(this, this.saveButton, true);
        }
        else
        {
            this.resetSaveButton();
        }
    }

    /**
     * Returns false while no friend record is loaded, so the button cannot become active before
     * the baseline exists.
     */
    private boolean hasChanges()
    {
        if(this.friendInfo == null)
        {
            return false;
        }

        String remarkText = remarkEdit.getText().toString().trim();
        String mobileNumText = mobileNumEdit.getText().toString().trim();
        String moreDescText = moreDescEdit.getText().toString().trim();

        String existingRemark = this.friendInfo.getFriendRemark();
        String existingMobileNum = this.friendInfo.getFriendMobileNum();
        String existingMoreDesc = this.friendInfo.getFriendMoreDesc();

        // A null stored value counts as changed only when the trimmed input is non-empty; a
        // non-null stored value counts as changed on any difference. For example, stored null with
        // input "  " trims to "", so it is unchanged, while stored " Bob" with input " Bob" trims
        // to "Bob" and counts as changed, because the stored side is not trimmed.
        boolean remarkChanged = (existingRemark != null && !existingRemark.equals(remarkText)) || (existingRemark == null && !StringUtils.isEmpty(remarkText));
        boolean mobileChanged = (existingMobileNum != null && !existingMobileNum.equals(mobileNumText)) || (existingMobileNum == null && !StringUtils.isEmpty(mobileNumText));
        boolean moreDescChanged = (existingMoreDesc != null && !existingMoreDesc.equals(moreDescText)) || (existingMoreDesc == null && !StringUtils.isEmpty(moreDescText));

        return remarkChanged || mobileChanged || moreDescChanged;
    }

    /**
     * Each click starts a fresh task, which reads the field contents when it runs.
     */
    private void onSaveClicked(View v)
	{
		new SubmitRemarkTask().start();
	}

	@Override
	protected void readArguments()
	{
		// The parsed list carries the friend's uid as a String at index 0.
		List parsedFriendInfo = ActivityIntents
				.parseFriendUidArgs(this.getIntent());
		friendUid = (String) parsedFriendInfo.get(0);
	}

	@Override
	protected void bindListeners()
	{
		saveButton.setOnClickListener(v -> FriendRemarkEditActivity.this.onSaveClicked(v));

        // One watcher instance serves all three fields, and any keystroke re-runs the full
        // comparison.
        TextWatcher dirtyWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                FriendRemarkEditActivity.this.refreshSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        this.remarkEdit.addTextChangedListener(dirtyWatcher);
        this.mobileNumEdit.addTextChangedListener(dirtyWatcher);
        this.moreDescEdit.addTextChangedListener(dirtyWatcher);

        // Each field is paired with its own length-counter label.
        WidgetUtils.setTextLengthCounter(this.remarkEdit, this.remarkCountView);
        WidgetUtils.setTextLengthCounter(this.mobileNumEdit, this.mobileNumCountView);
        WidgetUtils.setTextLengthCounter(this.moreDescEdit, this.moreDescCountView);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.sns_friend_remark_edit_form_titleBar;
		this.setContentView(R.layout.sns_friend_remark_edit_form);

		this.remarkEdit = (EditText) findViewById(R.id.sns_friend_remark_edit_form_remarkView);
		this.mobileNumEdit = (EditText) findViewById(R.id.sns_friend_remark_edit_form_mobileNumView);
		this.moreDescEdit = (EditText) findViewById(R.id.sns_friend_remark_edit_form_moreDescView);
		this.remarkCountView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		this.mobileNumCountView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView);
		this.moreDescCountView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView);
        // The save button is the title bar's right button, not a view from this layout.
        this.saveButton = this.getTitleBarView().getRightGeneralButton();
        GroupMemberActivity.initSubmitButton(this, this.saveButton);
        // Starts inactive; at this point friendInfo is still null, so hasChanges would also report
        // false.
        this.applySaveButtonState(false);
		this.setTitle(R.string.sns_friend_remark_edit_title);
		this.setAutoLoad(false);
		
		// The roster is queried only when a uid was supplied; otherwise friendInfo stays null and
		// the screen closes below.
		if(this.friendUid != null)
			this.friendInfo = MyApplication.getInstance().getAppHelper().getRosterProvider().getFriendInfoByUid(this.friendUid);
		// Without a friend record there is nothing to edit, so an alert is shown and the activity
		// finishes.
		if(this.friendInfo == null)
		{
			Log.w(logTag, "this.friendInfo == null！");
			WidgetUtils.showAlert(this
					, getResString(R.string.general_prompt)
					, getResString(R.string.sns_friend_remark_edit_hint_for_invalide_data));
			this.finish();
		}
		
		onDataLoaded(this.friendInfo);
	}

	@Override
	protected DataFromServer doLoad(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object dateToView)
	{
		// The instanceof test also rejects null, so the null check before it adds nothing.
		if (dateToView != null && dateToView instanceof UserEntity)
		{
			UserEntity person = (UserEntity) dateToView;
			
			remarkEdit.setText(person.getFriendRemark());
			mobileNumEdit.setText(person.getFriendMobileNum());
			moreDescEdit.setText(person.getFriendMoreDesc());
		} 
		else
		{
			Log.w(FriendRemarkEditActivity.logTag, "dateToView=" + dateToView);
			WidgetUtils.showToast(this
			        , "dateToView=" + dateToView
			        , WidgetUtils.ToastType.WARN);
		}
			
		// Places the cursor after any prefilled remark text.
		WidgetUtils.setCursorToEnd(this.remarkEdit, true);
	}

	/**
	 * 保存备注信息的异步任务。
	 */
	private class SubmitRemarkTask extends AsyncFileTask
	{
		/**
		 * Shows the generic "submitting" text while the request runs.
		 */
		public SubmitRemarkTask()
		{
			super(FriendRemarkEditActivity.this
					, FriendRemarkEditActivity.this
							.getResString(R.string.general_submitting));
		}
		
		@Override
		protected void onSuccess(Object data)
		{
			// 服务端返回"1"表示更新成功
			boolean hasUpdateSucess = "1"
					.equals((String) data);
			if(hasUpdateSucess)
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this
						, FriendRemarkEditActivity.this
								.getResString(R.string.general_update_successfully)
						, WidgetUtils.ToastType.OK);

				// 更新好友信息对象中的备注内容
				friendInfo.setFriendRemark(FriendRemarkEditActivity.this
						.remarkEdit.getText().toString().trim());
				friendInfo.setFriendMobileNum(FriendRemarkEditActivity.this
						.mobileNumEdit.getText().toString().trim());
				friendInfo.setFriendMoreDesc(FriendRemarkEditActivity.this
						.moreDescEdit.getText().toString().trim());
				
				// 更新界面上显示通知消息
				AlarmCache alarmsHelper = MyApplication.getInstance()
						.getAppHelper().getAlarmsProvider();
				// The alarm provider may be absent, so the title update is skipped in that case;
				// the new title uses the nickname combined with the remark.
				if(alarmsHelper != null)
					alarmsHelper.updateAlarmTitle(4
							, friendInfo.getUser_uid()
							, friendInfo.getNickNameWithRemark(), true);
				// Broadcasts the friend's uid and new display name so that other screens can
				// refresh.
				BroadcastHelper.notifyFriendRemarkChanged(MyApplication.getInstance(), FriendRemarkEditActivity.this.friendInfo
						.getUser_uid(), FriendRemarkEditActivity.this.friendInfo
						.getNickNameWithRemark()); 
				
				// 设置返回结果
				FriendRemarkEditActivity.this.setResult(Activity.RESULT_OK);
				// Closing here returns RESULT_OK to the caller; on failure the screen stays open
				// so the user can retry.
				FriendRemarkEditActivity.this.finish();
			} 
			else
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this
								, FriendRemarkEditActivity.this
										.getResString(R.string.general_update_fail)
				        , WidgetUtils.ToastType.ERROR);
			}
		}

		@Override
		protected DataFromServer process(Object... is)
		{
			// The local user's uid identifies whose friend entry is updated on the server.
			UserEntity curentUser = MyApplication.getInstance()
					.getAppHelper().getLocalUserInfo();
			if (curentUser != null)
			{
				// Sends the trimmed remark, mobile number and description, then the owner uid,
				// then the friend uid.
				return HttpRestHelper.updateFriendRemark(
						FriendRemarkEditActivity.this.remarkEdit.getText()
								.toString().trim(), FriendRemarkEditActivity.this.mobileNumEdit
								.getText().toString().trim(),
						FriendRemarkEditActivity.this.moreDescEdit.getText()
								.toString().trim(), curentUser.getUser_uid(),
						FriendRemarkEditActivity.this.friendUid);
			} 
			else
			{
				// With no local user the request cannot be built, so an unrecoverable-error dialog
				// is shown and a default failure result is returned.
				CommonUtils.showUnrecoverableErrorDialog(context);
				return DataFromServer.createDefaultFailed();
			}
		}
	}
}
