/*
 * Drives a recording panel for a profile voice clip. The constructor builds a VoiceRecorder whose
 * duration and volume callbacks update the panel views, binds those views and their send and
 * cancel listeners, then clears old temp recordings. startRecording shows the panel and creates a
 * 60-second countdown on the UI thread, then starts the recorder on a background thread. Every
 * stop goes through stopRecorder, which sets the volatile stopRequested flag so that a start still
 * in progress stops itself once recorder.start returns. A kept file is handed to VoiceDownloader,
 * and its saved path reaches the subclass through onRecordingSaved; dismiss and findView are left
 * to the subclass.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import task.CountdownTimer;

import app.sleeptimer.AudioDuration;
import app.sleeptimer.RecordingPanel;

import fileutil.FileUtils;

/**
 * 语音录制。
 */
public abstract class ProfileVoiceRecorder {
	private static final String TAG = ProfileVoiceRecorder.class.getSimpleName();
	private Activity getActivity;
	/**
	 * [音频录制中]父容器。
	 */
	private ViewGroup recordingLayout = null;
	/**
	 * [音频录制中]灯光的动画。
	 */
	private Animation lightRotateAnim = null;
	/**
	 * [音频录制中]音量采集动画的图片。
	 */
	private ImageView volumeView = null;
	/**
	 * [音频录制中]音量采集动画的灯光。
	 */
	private ImageView lightEffectView = null;
	/**
	 * [音频录制中]实时展示语音录制已经进行了多长时间的文本View。
	 */
	private TextView durationView = null;
	/**
	 * [音频录制中]发送录制语音按钮。
	 */
	private View sendView = null;
	/**
	 * [音频录制中]取消录制语音按钮。
	 */
	private Button cancelButton = null;
	/**
	 * 音频录制器。
	 */
	private VoiceRecorder recorder = null;
	
	/**
	 * 用该计时器实现：超过某个录制时长就结束录制并提示发送。
	 */
	private CountdownTimer timeoutTimer = null;
	
	/**
	 * 录音启动期间收到停止请求时置为true，后台启动完成后据此立即停止录音。
	 */
	private volatile boolean stopRequested = false;
	
	/**
	 * The order matters: bindClickListeners sets listeners on views that bindViews looks up, so
	 * swapping the two would fail on null views. The recorder callbacks read durationView and
	 * volumeView only when they fire.
	 */
	public ProfileVoiceRecorder(Activity getActivity) {
		super();
		this.getActivity = getActivity;
		
		createRecorder();
		bindViews();
		bindClickListeners();
		// 清理过期（超过1小时）的临时录音文件
		RecordingPanel.cleanTempFilesAsync(getActivity, 3600000L, "temp_");
	}
	
	/**
	 * 取消录音并且隐藏语音录制界面。
	 */
	private void finishRecording(boolean isCanceled) {
		// With false only the panel is dismissed; callers pass false once the recorder has already
		// been stopped, as the timeout dialog does.
		if(isCanceled)
			// 停止录制但不发送（这里面会关闭先前打开的录音器）
			stopRecording(true);
		// 隐藏整个语音录制Dialog
		dismiss();
	}
	
	/**
	 * 发送录制好的录音。
	 * 
	 * @param recordingPath
	 *            要发送的录音文件路径
	 */
	private void uploadRecording(String recordingPath) {
		if (recordingPath != null) {
			// The duration is read after the recorder was stopped, so it is the length of the
			// finished clip; the saved path comes back through onDownloaded and goes to the
			// subclass.
			new VoiceDownloader(getActivity, recordingPath, recorder.getDuration()) {
				@Override
				protected void onDownloaded(String savedPath) {
					ProfileVoiceRecorder.this.onRecordingSaved(savedPath);
				}
			}.download();
		} else {
			WidgetUtils.showToast(getActivity, getActivity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
		}
	}
	
	/**
	 * 隐藏视图
	 */
	public abstract void dismiss();
	
	protected abstract View findView(int resId);
	
	protected void bindClickListeners() {
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendRecording();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishRecording(true);
			}
		});
	}
	
	protected void bindViews() {
		recordingLayout = (ViewGroup) findView(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		lightRotateAnim = AnimationUtils.loadAnimation(getActivity, R.anim.chatting_list_view_voice_recording_light_rotate);
		sendView = findView(R.id.main_more_profile_pvoice_recording_popup_llSend);
		volumeView = (ImageView) findView(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		lightEffectView = (ImageView) findView(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		durationView = (TextView) findView(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		cancelButton = (Button) findView(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}
	
	protected void createRecorder() {
		recorder = new VoiceRecorder(getActivity) {
			@Override
			protected void onDurationChanged(long curDuration) {
				RecordingPanel.updateDurationText(RecordingPanel.DURATION_FORMAT, durationView, curDuration);
			}
			
			@Override
			protected void onVolumeChanged(double curVolume) {
				RecordingPanel.updateVolumeIcon(volumeView, curVolume);
			}
		};
	}
	
	protected abstract void onRecordingSaved(String savedPath);
	
	/**
	 * Stops while keeping the file, hides the panel, then uploads; a null path, as when nothing
	 * was recording or the stop failed, ends in the warning toast in uploadRecording.
	 */
	public void sendRecording() {
		String recordingPath = this.stopRecording(false);
		// 隐藏整个dialog
		dismiss();
		this.uploadRecording(recordingPath);
	}
	
	/**
	 * 开用录音录制功能。
	 */
	public void startRecording() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The Boolean result has three states: true when recording started, false when
				// start threw, and null when a stop arrived during start-up and the new file was
				// deleted.
				try {
					// 真实录音内容保存的路径
					String targetFileRealPath = VoiceUtils.getVoiceDirPrefix(getActivity) + AudioDuration.buildFileName("temp_" + String.valueOf(System.currentTimeMillis()));
					recorder.start(targetFileRealPath);
					// stopRequested may be set from the UI thread while start runs here; it is
					// volatile so this background read sees that write.
					if (stopRequested) {
						// 启动期间已被取消或发送，立即停止并删除文件
						try {
							FileUtils.deleteFile(recorder.stop());
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
						return null;
					}
					return true;
				} catch (Exception e) {
					Log.e(TAG, "开启录音时出错了：" + e.getMessage(), e);
					return false;
				}
			}
			
			protected void onResult(Boolean needSavePath) {
				// Only false reacts; null means a stop arrived during start-up and the file is
				// already gone, and true leaves recording running.
				if (needSavePath != null && needSavePath == false) {
					releaseTimer();
					// 设置录制视图是否可见
					setRecordingVisible(false);
					
					new AlertDialogs.AlertDialogBuilder(getActivity).setTitle(R.string.general_prompt)
							.setMessage(getActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
							.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// 停止录制但不发送（这里面会关闭先前打开的录音器
									stopRecording(true);
									// 隐藏整个dialog
									dismiss();
								}
							}).show();
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				onResult(result);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Stopping any earlier recording sets stopRequested to true, so the flag is
				// cleared after it; the reverse order would make this start stop itself at once.
				// The earlier file is kept, not deleted.
				stopRecorder(false);
				stopRequested = false;
				
				// 设置显示的录音文件时长
				recorder.prepare();
				RecordingPanel.updateDurationText(RecordingPanel.DURATION_FORMAT, durationView, recorder.getDuration());
				// 设置录制视图是否可见
				setRecordingVisible(true);
				
				startTimeoutTimer();
			}
		}.execute();
	}
	
	/**
	 * 停止语音录制功能，并释放相关资源。
	 * 
	 * @param releaseFile
	 *            <b>true</b>表示停止录制的同时删除录制文件。否则不删除
	 * @return 返回已录制好的文件路径，未在录制或出错时为null
	 */
	public String stopRecording(boolean releaseFile) {
		// Send, cancel, timeout and the start-failure dialog all end here, so the panel is hidden
		// even when nothing was recording.
		String recordingPath = this.stopRecorder(releaseFile);
		
		// 设置录制视图是否可见
		setRecordingVisible(false);
		// 重置显示的录音文件时长为0
		RecordingPanel.updateDurationText(RecordingPanel.DURATION_FORMAT, durationView, 0);
		
		return recordingPath;
	}
	
	/**
	 * 设置录音布局是否可见
	 * 
	 * @param isVisible
	 *            true表示可见，否则隐藏
	 */
	private void setRecordingVisible(boolean isVisible) {
		if (isVisible) {
			// 开启音量振动动画
			lightEffectView.startAnimation(lightRotateAnim);
			// The linear interpolator keeps the light rotation at constant speed; on hide it is
			// set back to null.
			lightRotateAnim.setInterpolator(new LinearInterpolator());
			// 设置显示整个录制界面
			recordingLayout.setVisibility(View.VISIBLE);
		} else {
			// 隐藏整个录制界面
			recordingLayout.setVisibility(View.GONE);
			// 关闭音量振动动画
			lightEffectView.clearAnimation();
			lightRotateAnim.setInterpolator(null);
		}
	}
	
	private void startTimeoutTimer() {
		releaseTimer();
		
		// 倒计时60秒
		timeoutTimer = new CountdownTimer(60000) {
			@Override
			protected void onFinish() {
				String recordingPath = stopRecording(false);
				
				// 超过了最大录制时长后，就提示语音发送掉
				new AlertDialogs.AlertDialogBuilder(getActivity).setTitle(R.string.general_prompt)
						.setMessage(getActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
						.setPositiveButton(getActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 隐藏整个dialog
								dismiss();
								uploadRecording(recordingPath);
							}
						}).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// 隐藏整个dialog，不发送语音
								dismiss();
								// The recording was already stopped in onFinish, so false only
								// dismisses again; the kept file is not deleted here.
								finishRecording(false);
							}
						}).show();
			}
		};
	}
	
	private String stopRecorder(boolean releaseFile) {
		// Set before anything else so that a background start still inside recorder.start stops
		// and deletes its file when it returns.
		stopRequested = true;
		// 先把计时器及时干掉
		releaseTimer();
		
		String recordingPath = null;
		// When not recording the result is null. If stop throws, the path stays null; if only the
		// delete throws, the path is still returned.
		if (recorder.isRecording()) {
			try {
				recordingPath = recorder.stop();
				
				// 需要时删除刚录制的文件
				if (releaseFile) {
					try {
						FileUtils.deleteFile(recordingPath);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "停止录音时出错了：" + e.getMessage(), e);
			}
		}
		
		return recordingPath;
	}
	
	private void releaseTimer() {
		if (timeoutTimer != null) {
			// 释放资源之timer啦
			timeoutTimer.cancel();
			// Cleared so a later releaseTimer call does nothing and startTimeoutTimer can create a
			// fresh timer.
			timeoutTimer = null;
		}
	}
}
