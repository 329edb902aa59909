/*
 * Plays app sounds through SoundManager, each gated by the user's message-tone setting from
 * PreferencesToolkits. The two calling ringtones create a looping MediaPlayer and return it, so
 * the caller must stop it. The other methods fire one-shot sounds through SoundManager.play.
 */
package app.chat.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsatec.chat.R;

import common.SoundManager;

/**
 * 各种声音播放方法，供界面主动调用.
 */
public abstract class SoundPlayer {

	/**
	 * 循环播放呼叫铃声.
	 * 
	 * @param ctx 当前上下文对象
	 * @param cName 未使用
	 * @return 返回播放对象，未启用提示音时返回null
	 */
	public static MediaPlayer playCallingRingtoneAlt(Context ctx, String cName) {

		//check user settings
		if(PreferencesToolkits.isMessageToneEnabled(ctx)) {
			// The same message-tone switch governs the ringtones, so turning off message tones
			// also silences calling rings.
			MediaPlayer player = SoundManager.getInstance(ctx)
					.createPlayer(R.raw.audio_calling2);
			player.setLooping(true);
			player.start();
			return player;
		}
		return null;
	}
	/**
	 * Same as playCallingRingtoneAlt but with a different raw audio resource; a null return means
	 * tones are off and no player was created.
	 */
	public static MediaPlayer playCallingRingtone(Context ctx, String cName) {

		//check user settings
		if(PreferencesToolkits.isMessageToneEnabled(ctx)) {
			MediaPlayer player = SoundManager.getInstance(ctx)
					.createPlayer(R.raw.audio_calling);
			player.setLooping(true);
			player.start();
			return player;
		}
		return null;
	}

	public static void playMessageSound(Context ctx) {
		if (PreferencesToolkits.isMessageToneEnabled(ctx)) {
			SoundManager.getInstance(ctx).play(
					R.raw.audio_msg);
		}
	}

	/**
	 * 播放结束提示音.
	 * 
	 * @param ctx 当前上下文对象
	 */
	public static void playEndSound(Context ctx) {
		if (PreferencesToolkits.isMessageToneEnabled(ctx)) {
			SoundManager.getInstance(ctx).play(
					R.raw.audio_playend);
		}
	}

	public static void playPromptSound(Context ctx) {
		if (PreferencesToolkits.isMessageToneEnabled(ctx)) {
			SoundManager.getInstance(ctx).play(
					R.raw.audio_prompt);
		}
	}

	public static void playPointsSound(Context ctx) {
		if (PreferencesToolkits.isMessageToneEnabled(ctx)) {
			SoundManager.getInstance(ctx).play(
					R.raw.audio_tojifen);
		}
	}
}
