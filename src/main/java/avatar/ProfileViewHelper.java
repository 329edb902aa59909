/*
 * Reloads the current user's avatar into the profile avatar view after a returning activity
 * reports success, bypassing both the disk and memory caches.
 */
package avatar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;

/**
 * 个人资料页头像部分：从头像选择/裁剪/上传页返回后刷新头像显示.
 */
public class ProfileViewHelper {
    private final Activity activity;
    private final View rootView;

    public ProfileViewHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        UserEntity u = MyApplication.getInstance().getAppHelper().getCurrentUser();
        // Looked up on each call, so a null root or a missing view just ends the call.
        ImageView avatarView = rootView == null ? null : (ImageView) rootView.findViewById(R.id.main_more_settings_avatarView);
        // requestCode is not checked, so any successful result triggers the reload.
        if (resultCode != Activity.RESULT_OK || u == null || avatarView == null) {
            return;
        }
        // 头像已更换：跳过缓存重新从服务器取
        Glide.with(activity).load(AvatarCache.buildAvatarUrl(u.getUser_uid()))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(avatarView);
    }
}
