/*
 * Only puts the path and directory strings into extras of an explicit Intent for
 * ShortVideoPlayerActivity; starting it is left to the caller.
 */
package video;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;

/**
 * 视频播放页的 Intent。
 */
public class VideoPlayerIntents {

    /**
     * 播放视频 videoPath：本地文件直接播放，网络地址先下载到目录 dirPath 再播放。
     */
    public static Intent createPlayIntent(Context context, String videoPath, String dirPath) {
        Intent intent = new Intent(context, ShortVideoPlayerActivity.class);
        intent.putExtra(ShortVideoPlayerActivity.EXTRA_VIDEO_PATH, videoPath);
        intent.putExtra(ShortVideoPlayerActivity.EXTRA_SAVE_DIR, dirPath);
        return intent;
    }
}
