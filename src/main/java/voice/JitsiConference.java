/*
 * Plays one voice file at a time with a MediaPlayer; the message text is the file name inside the
 * voice directory. downloadVoice fetches the prepared message's file on a worker thread. It then
 * posts back to the main thread and plays the file only if that same message is still prepared.
 * Starting and stopping update the subclass's playing message and refresh the adapter.
 */
package voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.BaseAdapter;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.chat.paste.FileDownloader;
import app.sleeptimer.AudioDuration;

/**
 * 聊天语音消息播放器。
 * <p>
 * 语音消息的文本即语音文件名，文件在聊天语音目录中；本地没有时可从服务器下载后再播放。
 * 同一时刻只播放一条，正在播放的消息由子类保存（列表复用行时据此显示播放动画），
 * 播放开始、结束时刷新列表。
 */
public abstract class JitsiConference {
	private static final String TAG = "VoicePlayer";

	private final Context context;
	private final BaseAdapter adapter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only after start succeeds and cleared by stopPlaying, so isPlaying also needs it to be
	 * non-null.
	 */
	private MediaPlayer player;
	/** 最近一次 prepare 的消息（下载完成后播放它） */
	private Message preparedMessage;
	private boolean preparedNeedDump;

	public JitsiConference(Context context, BaseAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	protected abstract Message getPlayingMessage();

	protected abstract void setPlayingMessage(Message msg);

	public boolean isPlaying(Message msg) {
		return msg != null && msg == getPlayingMessage() && player != null;
	}

	/** 停止当前播放，记下要播放的消息。 */
	public void prepare(Message msg, boolean needDump) {
		stopPlaying();
		preparedMessage = msg;
		preparedNeedDump = needDump;
	}

	/**
	 * 播放语音消息。
	 *
	 * @return 语音文件不在本地或无法播放时返回false
	 */
	public boolean play(Message msg, boolean needDump) {
		if (msg == null || msg.getText() == null) {
			return false;
		}
		// The file name is appended straight to the directory string, so that string must end with
		// a separator.
		File file = new File(AudioDuration.getVoiceDir(context) + msg.getText());
		if (!file.isFile()) {
			return false;
		}
		// The old player is stopped before the new one is built, so if the new file fails nothing
		// is left playing.
		stopPlaying();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file.getAbsolutePath());
			mp.setOnCompletionListener(p -> stopPlaying());
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.w(TAG, "播放语音失败：" + file, e);
			// Released here because it never became player, so stopPlaying would not free it.
			mp.release();
			return false;
		}
		player = mp;
		setPlayingMessage(msg);
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * 后台下载最近 prepare 的语音消息的文件到聊天语音目录。
	 *
	 * @param playWhenDone 下载成功后是否接着播放（其间又选了别的消息时不播放）
	 */
	public void downloadVoice(final boolean playWhenDone) {
		// Prepared values are captured now, so a later prepare does not change which file this
		// thread downloads.
		final Message msg = preparedMessage;
		if (msg == null || msg.getText() == null) {
			return;
		}
		final boolean needDump = preparedNeedDump;
		final String fileName = msg.getText();
		final String url = FileDownloader.buildDownloadUrl(context, fileName, needDump);
		final File target = new File(AudioDuration.getVoiceDir(context) + fileName);
		new Thread(() -> {
			boolean ok = download(url, target);
			mainHandler.post(() -> {
				// Identity check: if prepare or shutdown ran during the download, preparedMessage
				// differs, and the file is saved but not played.
				if (ok && playWhenDone && msg == preparedMessage) {
					play(msg, needDump);
				} else if (!ok) {
					Log.w(TAG, "语音文件下载失败：" + fileName);
				}
			});
		}, "voice-download").start();
	}

	private static boolean download(String url, File target) {
		// The download goes to a .tmp file that is then renamed, so a partial download never
		// appears under the target name.
		File tmp = new File(target.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
			// An empty body counts as failure. After a successful rename the finally block's
			// delete finds no .tmp file left.
			return tmp.length() > 0 && tmp.renameTo(target);
		} catch (Exception e) {
			Log.w(TAG, "下载语音出错：" + url, e);
			return false;
		} finally {
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 停止播放并释放播放器。 */
	public void stopPlaying() {
		// player is cleared before stop and release, so isPlaying is already false even if stop
		// throws.
		MediaPlayer mp = player;
		player = null;
		if (mp != null) {
			try {
				mp.stop();
			} catch (Exception ignored) {
			}
			mp.release();
		}
		// The adapter refreshes only if a message was marked as playing, so repeated stops do not
		// redraw the list.
		if (getPlayingMessage() != null) {
			setPlayingMessage(null);
			adapter.notifyDataSetChanged();
		}
	}

	/** 停止播放，正在下载的语音下载完也不再播放。 */
	public void shutdown() {
		stopPlaying();
		preparedMessage = null;
	}
}
