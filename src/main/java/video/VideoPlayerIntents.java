package video;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;

/**
 * 视频播放页的 Intent。
 */
public class VideoPlayerIntents {

    /**
     * 播放本地视频文件 videoPath（所在目录 dirPath 仅供调用方定位文件，播放页只需文件路径）。
     */
    public static Intent createPlayIntent(Context context, String videoPath, String dirPath) {
        Intent intent = new Intent(context, ShortVideoPlayerActivity.class);
        intent.putExtra(ShortVideoPlayerActivity.EXTRA_VIDEO_PATH, videoPath);
        return intent;
    }
}
