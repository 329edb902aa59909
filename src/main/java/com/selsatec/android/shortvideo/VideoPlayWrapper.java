/*
 * Plays a local video file through one MediaPlayer onto a SurfaceView and keeps a clickable
 * continue button, a duration label, a current-time label and a progress bar in step with
 * playback. The playStatus field drives the flow: NONE (idle, finished or failed), PLAYING and
 * PAUSED. Clicks move through play, pause and resume, and the player callbacks end each run in
 * onPlaybackFinished. While playing, a Handler task redraws progress about every 500 ms and passes
 * whole seconds to onProgressChanged for subclasses. Destroying the surface releases the player,
 * and the next play call builds a new one.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.io.File;

import common.AppInfoUtils;

/**
 * 视频播放器包装类。
 */
public abstract class VideoPlayWrapper
{
	private TextView currentTimeView = null;
	private TextView durationView = null;
	private ImageView continueImageView = null;
	private SurfaceView surfaceView = null;
	private ProgressBar progressBar;
	/**
	 * Set to null by release and rebuilt lazily by play, so every use outside play checks for null
	 * first.
	 */
	private MediaPlayer mediaPlayer;

	private Activity activity = null;
	/** 视频文件路径。用于重播时再次使用。 */
	private String videoFilePath = null;
	/**
	 * Created on the constructing thread, so progress updates run on that thread's looper,
	 * normally the UI thread.
	 */
	private Handler handler = null;
	private Runnable progressUpdater = null;
	private boolean progressTicking = false;

	/**
	 * Only the click handler, resume and updateContinueVisibility read this; onPrepared, pause,
	 * onPlaybackFinished and release change it.
	 */
	private PlayStatus playStatus = PlayStatus.NONE;
	private static final String logTag = VideoPlayWrapper.class.getSimpleName();

	/** 构造方法。 */
	public VideoPlayWrapper(Activity activity)
	{
		this.activity = activity;
		initViews();
		bindClickListeners();
	}

	private void initViews()
	{
		mediaPlayer = new MediaPlayer();
		progressBar = this.activity.findViewById(R.id.common_short_video_player_ac_progressView);
		surfaceView = this.activity.findViewById(R.id.common_short_video_player_ac_videoView);
		currentTimeView = (TextView) this.activity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		durationView = (TextView) this.activity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		continueImageView = (ImageView) this.activity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);

		// 注册surfaceHolder事件回调
		this.surfaceView.getHolder().addCallback(surfaceCallback);
		// 保持屏幕常显
		this.surfaceView.getHolder().setKeepScreenOn(true);

		// 视频大小变化事件，为的是自动计算视频显示大小，避免播放全屏高度的视频时画面被全部拉伸后失真
		mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());

		// 创建Handler
		handler = new Handler();
		// 创建进度更新任务
		progressUpdater = () -> {
			updateProgress();
		};
	}

	private MediaPlayer.OnVideoSizeChangedListener createVideoSizeListener()
	{
		return new MediaPlayer.OnVideoSizeChangedListener()
		{
			private void updateVideoSize()
			{
				try
				{
					int videoWidth = mediaPlayer.getVideoWidth();
					int videoHeight = mediaPlayer.getVideoHeight();
					int surfaceWidth = surfaceView.getWidth();
					int surfaceHeight = surfaceView.getHeight();
					// 根据视频的宽度、高度来计算出实际显示大小
					float max;
					// Both orientations use the same fit rule: divide by the larger of the two
					// size ratios so the video fits inside the surface and keeps its aspect ratio.
					if (VideoPlayWrapper.this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)// 竖屏时
					{
						// A 1920x1080 video in a 1080x1920 surface gives the ratios 1.78 and 0.56,
						// so max is 1.78 and the size becomes 1080x608; a video smaller than the
						// surface gives a max below 1 and is scaled up.
						max = Math.max((float) videoWidth / (float) surfaceWidth, (float) videoHeight / (float) surfaceHeight);
					} else// 横屏时
					{
						// In landscape, the surface size already reflects the orientation, so the
						// same width-to-width and height-to-height comparison applies.
						max = Math.max((float) videoWidth / (float) surfaceWidth, (float) videoHeight / (float) surfaceHeight);
					}
					videoWidth = (int) Math.ceil((float) videoWidth / max);
					videoHeight = (int) Math.ceil((float) videoHeight / max);
					Log.d(logTag, "【播放短视频时自动计算视频显示大小】 [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight
						+ "], [surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight + "]"
						+ ", max=" + max + ", 计算结果=> [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + "]");
					// Only the size changes; where the resized surface sits depends on its parent
					// layout.
					ViewGroup.LayoutParams mVideoLayoutParams = surfaceView.getLayoutParams();
					mVideoLayoutParams.width = videoWidth;
					mVideoLayoutParams.height = videoHeight;

					surfaceView.setLayoutParams(mVideoLayoutParams);
				} catch (Exception e)
				{
					Log.w(logTag, "【播放短视频时自动计算视频显示大小】发生了异常：" + e.getMessage(), e);
				}
			}

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
			{
				updateVideoSize();
			}
		};
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.i(logTag, "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Log.i(logTag, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.i(logTag, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			// After the surface is gone the player is released, so playback can only start again
			// through play, which creates a new MediaPlayer.
			release();
		}
	};

	/** 单击事件绑定：视频区域和继续播放按钮的单击用于播放、暂停和恢复。 */
	private void bindClickListeners()
	{
		View.OnClickListener clickListener = v -> {
			onSurfaceClicked(v);
		};
		surfaceView.setOnClickListener(clickListener);
		continueImageView.setOnClickListener(clickListener);
	}

	/**
	 * 处理点击视频播放区域的事件。
	 * <p>
	 * <pre>
	 * 1）若当前播放状态==NONE：初次播放，或播放完成、出错之后，重新播放视频；
	 * 2）若当前播放状态==PLAYING：暂停播放；
	 * 3）若当前播放状态==PAUSED：恢复播放。
	 * </pre>
	 */
	private void onSurfaceClicked(View view)
	{
		Log.d(logTag, "【视频播放器】正在点击surfaceView，当前playStatus=" + playStatus);
		switch (playStatus)
		{
			case PLAYING:
				pause();
				break;
			case PAUSED:
				resume();
				break;
			case NONE:
				// The stored path is only set by play, so a click before the first play call does
				// nothing.
				if (videoFilePath != null)
				{
					play(videoFilePath);
				} else
				{
					Log.d(logTag, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
				}
				break;
		}
	}

	/**
	 * 检查是否在播放中。
	 *
	 * @return <code>true</code>表示在播放。
	 */
	public boolean isPlaying()
	{
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * 更新进度。
	 */
	private void updateProgress()
	{
		// The check also stops the loop: once the player is paused, stopped or released, no
		// further run is posted.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			int currentTime = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			// 显示当前播放时间
			if (currentTimeView != null)
			{
				currentTimeView.setText(AppInfoUtils.formatDuration(currentTime / 1000));
			}
			// 更新进度条
			if (progressBar != null)
			{
				// The bar's maximum is the duration in milliseconds, set in onPrepared, so the
				// position is passed in milliseconds too.
				progressBar.setProgress(currentTime);
			}
			// 处理进度变化
			onProgressChanged(currentTime / 1000, duration / 1000);
			if (!progressTicking)
			{
				progressTicking = false;
				// Each run posts the next one itself, 500 ms later, which turns this method into a
				// polling loop.
				handler.postDelayed(progressUpdater, 500);
			}
		}
	}

	/**
	 * 当播放进度发生变化时的回调。
	 * <p>
	 * 子类实现此方法来处理进度变化事件。
	 *
	 * @param currentSeconds 当前播放进度（秒）
	 * @param totalSeconds   视频总时长（秒）
	 */
	protected void onProgressChanged(int currentSeconds, int totalSeconds)
	{
		// 默认空实现，子类可以重写
	}

	/**
	 * 更新继续播放按钮的可见状态。
	 * <p>
	 * 当播放状态为{@link PlayStatus#NONE}或{@link PlayStatus#PAUSED}时显示，
	 * 当播放状态为{@link PlayStatus#PLAYING}时隐藏。
	 */
	private void updateContinueVisibility()
	{
		switch (playStatus)
		{
			case PAUSED:
			case NONE:
				continueImageView.setVisibility(View.VISIBLE);
				break;
			case PLAYING:
				continueImageView.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 暂停播放。
	 * <p>只有当前<code>mediaPlayer</code>正在播放时才执行暂停操作。</p>
	 */
	public void pause()
	{
		// Nothing happens unless the player is actually playing, so a call while preparing or idle
		// leaves playStatus as it is.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			playStatus = PlayStatus.PAUSED;
			cancelProgressUpdate();
			updateContinueVisibility();
			Log.d(logTag, "【视频播放器】播放已被暂停。");
		}
	}

	/**
	 * 播放指定视频。
	 * <p>
	 * 完整播放逻辑：
	 * <ol>
	 * <li>检查文件是否存在</li>
	 * <li>重置<code>MediaPlayer</code></li>
	 * <li>使用异步方式<code>prepareAsync</code>来准备</li>
	 * <li>在<code>prepared</code>事件回调中启动播放</li>
	 * </ol>
	 *
	 * @param videoPath 视频文件路径。
	 * @see #pause()
	 * @see #resume()
	 */
	public void play(String videoPath)
	{
		// 保存视频文件路径，方便在重播时再次使用
		this.videoFilePath = videoPath;
		try
		{
			// 检查视频文件是否存在
			File file = new File(videoFilePath);
			if (!file.exists())
			{
				Log.w(logTag, "【视频播放器】视频文件" + videoFilePath + "不存在!");
				throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file=" + file.getAbsolutePath() + ")");
			}

			// The player is null after release, for example after the surface was destroyed; in
			// that case a new one is made and gets the size listener again.
			if (mediaPlayer == null)
			{
				Log.w(logTag, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实例化好了吗？");
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());
			} else
			{
				// Reset returns an existing player to its idle state, which setDataSource needs
				// before it can load a new file.
				mediaPlayer.reset();
			}

			progressBar.setProgress(0);
			// 设置音频流类型
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 设置要播放的视频文件
			mediaPlayer.setDataSource(file.getAbsolutePath());
			Log.i(logTag, "【视频播放器】[play]mediaPlayer开始装载视频文件\"" + file.getAbsolutePath() + "\"");
			// 异步准备资源，准备完成后在setOnPreparedListener设置的监听器中开始播放
			mediaPlayer.prepareAsync();
			// 当资源准备完毕后会回调该监听器
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				public void onPrepared(MediaPlayer mp)
				{
					try
					{
						Log.i(logTag, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 完成.");
						// 设置显示帧
						mediaPlayer.setDisplay(surfaceView.getHolder());
						Log.i(logTag, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\"" + file.getAbsolutePath() + "\" 马上开始播放(起始位置0ms)...");
						// 开始播放后修改状态、重置进度条等
						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						updateContinueVisibility();
						// The position is set to 0 right after start, so each run starts from the
						// beginning.
						mediaPlayer.seekTo(0);
						progressBar.setMax(mediaPlayer.getDuration());
						Log.i(logTag, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()=" + mediaPlayer.getDuration());
						// 视频时长小于等于0时视频无法播放，直接按出错结束本次播放
						boolean noDuration = mediaPlayer.getDuration() <= 0;
						if (noDuration)
						{
							Log.e(logTag, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()=" + mediaPlayer.getDuration() + "！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
							onPlaybackFinished(true);
							return;
						}
						// 显示视频总时长
						durationView.setText(AppInfoUtils.formatDuration(mediaPlayer.getDuration() / 1000));
						// 开启一个循环以定时更新进度等
						scheduleProgressUpdate();
					} catch (Exception e)
					{
						Log.e(logTag, "【视频播放器】[play_onPrepared]出错了，", e);
						onPlaybackFinished(true);
					}
				}
			});
			// 当媒体文件播放完毕后会回调该监听器
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer player)
				{
					try
					{
						Log.i(logTag, "【视频播放器】[play_onCompletion]视频文件\"" + file.getAbsolutePath() + "\" 播放完毕.");

						// 停止播放
						if (mediaPlayer != null)
						{
							mediaPlayer.stop();
						}
						// A normal end fills the progress bar to its maximum inside
						// onPlaybackFinished.
						onPlaybackFinished(false);
					} catch (Exception e)
					{
						Log.e(logTag, "【视频播放器】[play_onCompletion]出错了，", e);
						onPlaybackFinished(true);
					}
				}
			});
			// 如果发生了错误，则按出错结束本次播放
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					Log.e(logTag, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what=" + what + ",extra=" + extra);
					onPlaybackFinished(true);
					// Returning false makes MediaPlayer call the completion listener as well, so
					// the finish handling can run a second time.
					return false;
				}
			});
		} catch (Exception e)
		{
			Log.e(logTag, "【视频播放器】[play]播放视频广告时发生了未知错误，" + e.getMessage(), e);
			onPlaybackFinished(true);
		}
	}

	/**
	 * 视频播放完成时要做的事情。
	 * @param hasError 本次播放是否有错误。
	 *
	 * @see #release()
	 */
	protected void onPlaybackFinished(boolean hasError)
	{
		Log.d(logTag, "播放完成，到这里来了吗？？？withError=" + hasError);
		// 重置播放状态
		playStatus = PlayStatus.NONE;
		cancelProgressUpdate();
		updateContinueVisibility();
		if (!hasError)
		{
			// 设置进度条为100%
			progressBar.setProgress(progressBar.getMax());
		}
	}

	/**
	 * 恢复播放。
	 * <p>分2种情况：
	 * <ul>
	 * <li>当播放状态为{@link PlayStatus#PAUSED}时，
	 * 直接调用<code>{@link MediaPlayer#start()}</code>即可恢复播放。</li>
	 * <li>其它状态时，调用<code>{@link #play(String)}</code>重新播放。</li>
	 * </ul>
	 *
	 * @see #pause()
	 */
	public void resume()
	{
		if (playStatus == PlayStatus.PAUSED)
		{
			// Continues from the paused position without reloading the file.
			mediaPlayer.start();
			playStatus = PlayStatus.PLAYING;
			scheduleProgressUpdate();
			Log.d(logTag, "【视频播放器】播放已被恢复。。");

		} else
		{
			// 否则重新播放
			play(videoFilePath);
			Log.d(logTag, "【视频播放器】播放已重新开始。。。");
		}
		// 按钮状态同步
		updateContinueVisibility();
	}

	/**
	 * 调整播放进度。
	 * @param progress 要跳转到的播放位置（毫秒）。
	 */
	public void seekTo2(int progress)
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * 开始进度更新调度。
	 * <p>用于启动周期性的进度更新任务。</p>
	 */
	public void scheduleProgressUpdate()
	{
		// Removing any pending run first keeps at most one update loop posted.
		cancelProgressUpdate();
		handler.postDelayed(progressUpdater, 0);
	}

	/**
	 * 释放播放器资源。
	 * <p>完整释放逻辑：</p>
	 * <ol>
	 * <li>停止进度调度（{@link #cancelProgressUpdate()}）</li>
	 * <li>若正在播放，则调用<code>{@link MediaPlayer#stop()}</code>方法</li>
	 * <li>调用<code>{@link MediaPlayer#release()}</code>方法</li>
	 * <li>将<code>mediaPlayer</code>设置为<code>null</code></li>
	 * </ol>
	 * 该方法必须要被调用，以免资源不能被释放从而导致资源泄漏。
	 */
	public void release()
	{
		cancelProgressUpdate();

		// Stop is called only while playing; release is called on any player that still exists.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
		}
		if (mediaPlayer != null)
		{
			// 将MediaPlayer相关的所有资源都释放掉
			mediaPlayer.release();
			// 设置为null以免重用
			mediaPlayer = null;
		}
		// Reset after release so a later click goes through play and builds a new player.
		playStatus = PlayStatus.NONE;
		updateContinueVisibility();
	}

	/**
	 * 取消进度更新调度。
	 * <p>当播放停止、暂停或完成时调用，避免不必要的后台任务执行。</p>
	 */
	public void cancelProgressUpdate()
	{
		// This removes only runs still waiting in the queue; a run that is already executing is
		// not stopped.
		handler.removeCallbacks(progressUpdater);
		progressTicking = false;
	}

	/**
	 * 用于标识播放器的当前播放状态。
	 */
	enum PlayStatus
	{
		/** 初始状态。也可表示播放完成或播放出错时。 */
		NONE,
		/** 正在播放。 */
		PLAYING,
		/** 暂停播放。 */
		PAUSED
	}
}
