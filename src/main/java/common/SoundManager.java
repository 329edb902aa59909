/*
 * Lazily created singleton that plays raw sound resources, using a fresh MediaPlayer for each
 * call.
 */
package common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 播放 res/raw 中的提示音
 */
public class SoundManager {
	private static final String TAG = SoundManager.class.getSimpleName();
	private static SoundManager instance;

	private final Context context;

	private SoundManager(Context context) {
		// Keeps only the application context, so the singleton does not hold an activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized SoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new SoundManager(context);
		}
		return instance;
	}

	/**
	 * 创建播放器（未开始播放），由调用者负责 start 和 release
	 */
	public MediaPlayer createPlayer(int rawResId) {
		// MediaPlayer.create returns an already prepared player, or null when the resource cannot
		// be opened.
		return MediaPlayer.create(context, rawResId);
	}

	/**
	 * 播放一次，播完自动释放
	 */
	public void play(int rawResId) {
		MediaPlayer player = createPlayer(rawResId);
		if (player == null) {
			Log.w(TAG, "无法播放声音资源：" + rawResId);
			return;
		}
		// Release is tied to completion, so each play cleans up its own player, and overlapping
		// calls can sound together.
		player.setOnCompletionListener(MediaPlayer::release);
		player.start();
	}
}
