/*
 * Builds a confirm dialog in code and shows it straight from the constructor: an avatar, the
 * target name, a content preview and an optional message box. A subclass supplies the avatar, the
 * actual send and the reactions to confirm or cancel. createSendObserver returns an observer that
 * follows the sent content with the typed message as a separate text. That text is skipped when it
 * is empty.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.Observer;

import app.chat.ui.CallRecordHelper;
import app.chat.util.Translator;

/**
 * 发送（转发、名片）前的确认框：显示目标的头像、名称和要发送内容的预览，可附带一句留言。
 * 确认后由子类的 {@link #doSend(String)} 发送，发送完成的观察者再发出留言。
 */
public abstract class TargetConfirmDialog
{
	private final AlertDialog dialog;

	/**
	 * 构造后即显示。
	 *
	 * @param title 标题（如“发送给：”）
	 * @param targetName 目标名称
	 * @param targetId 目标id
	 * @param contentPreview 要发送内容的预览文字
	 */
	public TargetConfirmDialog(Activity activity, String title, String targetName, String targetId, String contentPreview)
	{
		// The padding is 16dp. Half of it, 8dp, separates the name from the avatar and the preview
		// from the views above and below it.
		int pad = WidgetUtils.dip2px(activity, 16);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, 0);

		LinearLayout head = new LinearLayout(activity);
		head.setGravity(Gravity.CENTER_VERTICAL);
		ImageView avatar = new ImageView(activity);
		int size = WidgetUtils.dip2px(activity, 40);
		head.addView(avatar, new LinearLayout.LayoutParams(size, size));
		TextView nameView = new TextView(activity);
		nameView.setText(targetName);
		nameView.setPadding(pad / 2, 0, 0, 0);
		head.addView(nameView);
		root.addView(head);

		TextView previewView = new TextView(activity);
		previewView.setText(contentPreview);
		previewView.setPadding(0, pad / 2, 0, pad / 2);
		root.addView(previewView);

		final EditText leaveMsgView = new EditText(activity);
		leaveMsgView.setHint(Translator.translate(activity, "chat_leave_message_hint"));
		root.addView(leaveMsgView);

		// Runs inside this constructor, so a subclass override sees none of its own fields
		// assigned yet, only the values passed in.
		loadAvatar(avatar);

		dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(root)
				.setPositiveButton(Translator.translate(activity, "chat_send"), (d, which) -> {
					// The message is trimmed first, so whitespace-only input reaches doSend as ""
					// and sendLeaveMessage later sends nothing. doSend always runs before onSent.
					doSend(leaveMsgView.getText().toString().trim());
					onSent(leaveMsgView);
				})
				.setNegativeButton(Translator.translate(activity, "common_cancel"), (d, which) -> onCancelled(leaveMsgView))
				.create();
		dialog.show();
	}

	/** 显示目标头像。 */
	protected abstract void loadAvatar(ImageView avatarView);

	/** 发送要确认的内容（留言由发送观察者在发送后发出）。 */
	protected abstract void doSend(String leaveMsg);

	/** 已确认发送。 */
	protected abstract void onSent(EditText leaveMsgView);

	/** 已取消。 */
	protected abstract void onCancelled(EditText leaveMsgView);

	/** @return 内容发出后再发出留言的观察者 */
	protected Observer createSendObserver(Activity activity, int chatType, String toId, String toName, String leaveMsg)
	{
		// Ignores the Observable and its argument. Every notification sends the message again, so
		// it should be notified once per send.
		return (o, arg) -> sendLeaveMessage(activity, chatType, toId, toName, leaveMsg);
	}

	/** 留言不为空时作为一条文本消息发给目标。 */
	protected void sendLeaveMessage(Activity activity, int chatType, String toId, String toName, String leaveMsg)
	{
		if (!TextUtils.isEmpty(leaveMsg))
			CallRecordHelper.sendText(activity, chatType, toId, toName, leaveMsg, null, null, null);
	}
}
