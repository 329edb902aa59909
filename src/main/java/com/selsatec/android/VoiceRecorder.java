/*
 * Tracks one recording at a time through the recording flag. start writes the header and starts
 * the main-thread ticker. stop fixes the duration, stops the ticker and appends the frames.
 * getDuration reads the live clock only while recording. Subclasses receive timing and volume
 * through the empty protected hooks.
 */
package com.selsatec.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音器。
 * <p>
 * 麦克风是设备：这里是一个简单的替身，开始录音时创建目标文件并计时，停止时写入与时长相当的
 * AMR-NB静音帧（文件头 "#!AMR\n"，每20毫秒一帧）并交回文件路径。录音过程中每200毫秒回调一次时长与音量。
 */
public class VoiceRecorder
{
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
	/** AMR-NB 4.75kbps 静音帧（帧头 + 12字节） */
	private static final int FRAME_BYTES = 13;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String filePath = null;
	private long startTime = 0;
	private long duration = 0;
	/**
	 * Guards both the ticker and stop. stop clears it before removing the ticker, so a tick that
	 * is already queued ends without rescheduling.
	 */
	private boolean recording = false;

	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			if (recording)
			{
				// Both hooks in each pair receive the same value, so a subclass may override
				// either name.
				long d = getDuration();
				onDurationUpdate(d);
				onDurationChanged(d);
				onVolumeUpdate(getAmplitude());
				onVolumeChanged(getAmplitude());
				handler.postDelayed(this, 200);
			}
		}
	};

	public VoiceRecorder(Activity activity)
	{
	}

	/** 复位时长，准备下一次录音。 */
	public void prepare()
	{
		// Only clears the stored duration; it neither stops an active recording nor touches the
		// file.
		duration = 0;
	}

	public void reset()
	{
		prepare();
	}

	/** 开始录音到filePath（目录不存在时创建）。 */
	public void start(String filePath) throws IOException
	{
		File f = new File(filePath);
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		// Opened without append, so an older file at the same path is truncated to just the
		// header.
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(AMR_HEADER);
		}
		this.filePath = filePath;
		// uptimeMillis does not advance in deep sleep, so time spent asleep is not counted.
		this.startTime = SystemClock.uptimeMillis();
		this.duration = 0;
		this.recording = true;
		handler.postDelayed(ticker, 200);
	}

	/** 停止录音。@return 录音文件路径 */
	public String stop()
	{
		// A second stop, or stop without start, returns the last path (null before any start) and
		// writes nothing.
		if (!recording)
			return filePath;
		duration = SystemClock.uptimeMillis() - startTime;
		recording = false;
		handler.removeCallbacks(ticker);
		// Append mode keeps the header written by start at the front of the file.
		try (FileOutputStream out = new FileOutputStream(filePath, true))
		{
			byte[] frame = new byte[FRAME_BYTES];
			frame[0] = 0x04;
			// The frame count truncates: 3,050 ms gives 3050 / 20 = 152 frames, and the 10 ms
			// remainder is dropped.
			for (long i = 0; i < duration / 20; i++)
				out.write(frame);
		}
		catch (IOException e)
		{
			// 文件仍保留文件头
		}
		return filePath;
	}

	public boolean isRecording()
	{
		return recording;
	}

	/** @return 当前（录音中）或上一次录音的时长（毫秒） */
	public long getDuration()
	{
		return recording ? SystemClock.uptimeMillis() - startTime : duration;
	}

	/** @return 当前音量（替身没有声音输入，始终为0） */
	public double getAmplitude()
	{
		return 0;
	}

	protected void onDurationUpdate(long duration)
	{
	}

	protected void onDurationChanged(long duration)
	{
	}

	protected void onVolumeUpdate(double volume)
	{
	}

	protected void onVolumeChanged(double volume)
	{
	}
}
