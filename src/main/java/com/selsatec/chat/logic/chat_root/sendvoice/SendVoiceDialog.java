/*
 * A dialog anchored to the bottom of a transparent window that starts a RecordingPanel recording
 * each time it is shown and stops it when hidden or dismissed. The panel finds its views in this
 * dialog's layout and hides the dialog when recording ends, so the same instance can be shown
 * again.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

import app.sleeptimer.RecordingPanel;

/**
 * 录制并发送语音消息的对话框：显示时开始录音，录音面板负责发送。
 */
public class SendVoiceDialog extends AppCompatDialog
{
	private final Activity activity;
	private final String toId;
	private final int chatType;
	/**
	 * Null until the first show triggers onCreate, which is why hide and dismiss check for it.
	 */
	private RecordingPanel panel = null;

	public SendVoiceDialog(Activity activity, String toId, int chatType)
	{
		super(activity);
		this.activity = activity;
		this.toId = toId;
		this.chatType = chatType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setGravity(Gravity.BOTTOM);
		setContentView(R.layout.chatting_send_voice_dialog);
		// 录音中点击外部不关闭
		setCanceledOnTouchOutside(false);
		panel = new RecordingPanel(activity, toId, chatType)
		{
			@Override
			protected View findViewById(int id)
			{
				// Routes the panel's view lookups to the inflated dialog layout, so every id the
				// panel uses must exist in that layout.
				return SendVoiceDialog.this.findViewById(id);
			}

			@Override
			public void onRecordingEnded()
			{
				// 录音结束后隐藏（而非销毁）对话框，以便再次使用
				SendVoiceDialog.this.hide();
			}
		};
	}

	@Override
	public void show()
	{
		// 首次show时才执行onCreate，之后面板才存在
		super.show();
		// Runs on every show, not only the first, so each reuse of the dialog begins a new
		// recording.
		panel.startRecording();
	}

	@Override
	public void hide()
	{
		super.hide();
		if (panel != null)
			panel.stopRecording(false);
	}

	@Override
	public void dismiss()
	{
		if (panel != null)
			panel.stopRecording(false);
		super.dismiss();
	}
}
