/*
 * Collects an email address and sends an invitation to it on behalf of the signed-in user. An
 * address from the starting intent is prefilled. Automatic loading is off, so doLoad and
 * onDataLoaded do nothing, and the only request runs from the send button through SendInviteTask.
 * The task sends the trimmed address with the local user's nickname, mail and uid, then shows a
 * confirmation dialog on success.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import common.AppInfoUtils;
import app.ui.LoadingTask;
import app.chat.util.ActivityIntents;

/**
 * 发起加好友但邮件邀请的UI控制类.
 */
public class InviteFriendActivity extends DataLoadableActivity {
	
	private EditText emailEdit = null;
	private TextView sendButton = null;
	
	private String presetEmail = null;

	@Override
	protected void initData() {
		// initViews reads this value to prefill the field, so it has to be set before initViews
		// runs.
		this.presetEmail = ActivityIntents.getSendToMail(this.getIntent());
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customTitleBarId = R.id.sns_invite_friend_form_titleBar;
		setContentView(R.layout.sns_invite_friend_withmail_form);
		
		emailEdit = (EditText)findViewById(R.id.invite_friend_form_sendToMailEdit);
		sendButton = (TextView)findViewById(R.id.invite_friend_form_sendBtn);
		
		this.setTitle(R.string.sns_invite_friend_form_title);
		
		// Nothing is loaded when the screen opens; the only server call is the one started by the
		// send button.
		this.setAutoLoad(false);

		if (this.presetEmail != null)
			this.emailEdit.setText(presetEmail);
	}

	@Override
	protected void initListeners() {
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes an address of only spaces fail the empty check. A non-empty value
				// must also pass isValidEmail before the task starts.
				String toMail = String.valueOf(emailEdit.getText()).trim();
				// 为空校验
				if (toMail.length() <= 0) {
					emailEdit.setError(getResString(R.string.sns_invite_friend_form_send_mail_hint));
					return;
				} else {
					// 格式校验
					if (!AppInfoUtils.isValidEmail(toMail)) {
						emailEdit.setError(getResString(R.string.sns_invite_friend_form_validate_mail_not_format));
						return;
					}
				}

				// 校验都通过了就直接提交吧
				new SendInviteTask().execute(new String[0]);
			}
		});
	}

	@Override
	protected DataFromServer doLoad(String... params) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object data) {}

	/* ------------------------------------------------------------------ */
	/* ------------------- inner class defined -------------------------- */
	/* ------------------------------------------------------------------ */
	
	/**
	 * 发送好友邀请.
	 */
	private class SendInviteTask extends LoadingTask
	{
		public SendInviteTask() {
			super(InviteFriendActivity.this, InviteFriendActivity.this.getResString(R.string.general_loading));
		}

		@Override
		protected Object doInBackground(Object[] paramArrayOfParams) {
			// The empty array given to execute carries nothing; sendInvite reads the address from
			// the field itself.
			return sendInvite((String[])paramArrayOfParams);
		}

		protected DataFromServer sendInvite(String...params) {
			// The sender's nickname, mail and uid all come from the local user record in the
			// application provider.
			return HttpRestHelper.sendEmailInvite(
					String.valueOf(emailEdit.getText()).trim()
					, MyApplication.getInstance(InviteFriendActivity.this).getProvider().getLocalUserInfo().getNickname()
					, MyApplication.getInstance(InviteFriendActivity.this).getProvider().getLocalUserInfo().getUser_mail()
					, MyApplication.getInstance(InviteFriendActivity.this).getProvider().getLocalUserInfo().getUser_uid());
		}

		@Override
		protected void onSuccess(Object dffs) {
			Activity activity = InviteFriendActivity.this;
			// The dialog is shown only while the activity is not finishing, since the task can
			// complete after the user has left the screen.
			if (activity != null
					&& !activity.isFinishing()) {
				new AlertDialogs.AlertDialogBuilder(InviteFriendActivity.this)
						.setTitle(R.string.general_tip)
						.setMessage(R.string.sns_invite_friend_form_send_invite_success_message)
						.setPositiveButton(R.string.general_ok, null)
						.show();
			}
		}
	}
}
