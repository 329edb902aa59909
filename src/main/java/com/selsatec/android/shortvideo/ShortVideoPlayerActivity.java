/*
 * Decides at creation how to play the requested video. An http path is downloaded into the given
 * directory, with progress on the overlay, and played when done. A null path or a missing local
 * file shows the failure hint, and an existing file plays at once. The player is paused in onPause
 * and released in onDestroy.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.os.Bundle;

import com.selsatec.chat.R;

import java.io.File;

import app.chat.paste.FileDownloader;

/**
 * 短视频播放界面：播放 intent 中 {@link #EXTRA_VIDEO_PATH} 指定的本地视频文件（网络地址时先下载到
 * {@link #EXTRA_SAVE_DIR}，显示下载进度），点击画面暂停/继续；文件不存在或播放出错时显示提示。
 */
public class ShortVideoPlayerActivity extends Activity
{
	/** intent 参数：要播放的本地视频文件路径 */
	public final static String EXTRA_VIDEO_PATH = "video_path";
	/** intent 参数：网络视频下载到的本地目录 */
	public final static String EXTRA_SAVE_DIR = "save_dir";

	private VideoHintOverlay hintOverlay = null;
	private VideoPlayWrapper player = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_short_video_player_ac);

		hintOverlay = new VideoHintOverlay(this);
		player = new VideoPlayWrapper(this)
		{
			@Override
			protected void onPlaybackFinished(boolean hasError)
			{
				// The player's own handling runs first; only an error switches the overlay to the
				// failure hint.
				super.onPlaybackFinished(hasError);
				if(hasError)
					showPlayFailed();
			}
		};

		String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		// Any path starting with http, including https, takes the download branch.
		if(path != null && path.startsWith("http"))
		{
			download(path, getIntent().getStringExtra(EXTRA_SAVE_DIR));
			return;
		}
		if(path == null || !new File(path).exists())
		{
			showPlayFailed();
			return;
		}
		hintOverlay.setNoVideoVisible(false);
		player.play(path);
	}

	private void download(String url, String saveDir)
	{
		// The overlay stays in no-video mode, showing progress from 0, until the download
		// succeeds.
		hintOverlay.setNoVideoVisible(true).setProgress(0);
		new FileDownloader.DownloadTask(this, url, saveDir)
		{
			@Override
			protected void onProgressUpdate(Object[] values)
			{
				// The first published value is cast to Integer and passed to the overlay.
				hintOverlay.setProgress((Integer) values[0]);
			}

			@Override
			protected void onSuccess(String filePath)
			{
				hintOverlay.setNoVideoVisible(false);
				player.play(filePath);
			}

			@Override
			protected void onFailure(Exception e)
			{
				// A failed download shows the same hint as a missing or unplayable file.
				showPlayFailed();
			}
		}.execute();
	}

	private void showPlayFailed()
	{
		hintOverlay.setNoVideoVisible(true)
				.showHint(android.R.drawable.ic_dialog_alert)
				.setHintText(getString(R.string.widgets_short_video_play_failed));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		player.pause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		player.release();
	}
}
