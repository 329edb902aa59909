/*
 * Plays one audio file at a time through a MediaPlayer and tells observers, with the file path,
 * when playback ends. play first quietly releases any previous player, then prepares either
 * synchronously or asynchronously depending on blocking. Completion, errors and an explicit stop
 * all go through stop, which notifies only if a player was active; reset releases silently.
 * isPlaying is true from play until release, including while still preparing.
 */
package common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * 语音播放器：一次播放一个文件，播放结束或被 stop 时通知观察者（参数为播放的文件路径）。
 */
public class ObservableBase extends Observable {
	private static final String TAG = ObservableBase.class.getSimpleName();

	protected final Context context;
	/** true 时 play 同步准备好再开始（准备失败时 play 抛出异常），false 时异步准备 */
	private final boolean blocking;
	private MediaPlayer mediaPlayer;
	/**
	 * Kept so stop can report which file ended, even though release clears it.
	 */
	private String playingPath;

	public ObservableBase(Context context, boolean blocking, Observer observer) {
		this.context = context;
		this.blocking = blocking;
		if (observer != null) {
			addObserver(observer);
		}
	}

	/**
	 * 播放文件，正在播放的先停下（不通知）
	 */
	public void play(String path) throws IOException {
		// The old player is released silently, so observers are not told the previous file ended.
		reset();
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		playingPath = path;
		// Natural completion goes through stop, so observers hear it the same way as a manual
		// stop.
		player.setOnCompletionListener(mp -> stop());
		player.setOnErrorListener((mp, what, extra) -> {
			Log.w(TAG, "播放出错 what=" + what + ", extra=" + extra + ", path=" + playingPath);
			stop();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		});
		try {
			player.setDataSource(path);
			if (blocking) {
				player.prepare();
				player.start();
			} else {
				// start runs from the prepared callback; until then, isPlaying already reports
				// true.
				player.setOnPreparedListener(MediaPlayer::start);
				player.prepareAsync();
			}
		} catch (IOException | RuntimeException e) {
			// Drops the half-built player without notifying, then rethrows so the caller sees the
			// failure.
			reset();
			throw e;
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null;
	}

	/**
	 * 停止播放；原来在播放时通知观察者
	 */
	public void stop() {
		// The path is read before release clears playingPath.
		String path = playingPath;
		boolean wasPlaying = release();
		if (wasPlaying) {
			setChanged();
			notifyObservers(path);
		}
	}

	/**
	 * 停止播放，不通知观察者
	 */
	public void reset() {
		release();
	}

	private boolean release() {
		MediaPlayer player = mediaPlayer;
		// The fields are cleared before the player is stopped, so a repeated stop or reset finds
		// nothing and returns false.
		mediaPlayer = null;
		playingPath = null;
		if (player == null) {
			return false;
		}
		try {
			player.stop();
		} catch (IllegalStateException ignored) {
			// 尚未准备好的播放器不能 stop，直接释放
		}
		player.release();
		return true;
	}
}
