/*
 * Manages per-user avatar image files in one cache directory, where each file name starts with the
 * user UID and an underscore, as built by avatarFileName. avatarCacheDir finds the directory from
 * the default cache dir plus AppConfig.imageCacheDir, and both deleteOldAvatars and
 * findLatestAvatar scan it by comparing the text before the first underscore with a UID. When a
 * session is logged in, showAvatar opens the network URL from buildAvatarUrl; otherwise it opens
 * the newest cached file. AvatarUploadTask runs an upload through HttpUploader in the background
 * and reports to subclass callbacks, passing on the bitmap it received as its fifth argument.
 */
package app.avatar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpUploader;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

import app.chat.util.CommonUtils;
import app.config.AppConfig;
import intents.FileIntents;
import session.SessionManager;
import app.ui.LoadingTask;

/**
 * 头像缓存公共工具类
 *
 * <p>提供用户头像的缓存文件管理、URL 构造、文件查询等统一能力。
 */
public abstract class AvatarCache
{
    private static final String TAG = "AvatarCache";

    /**
     * 删除指定用户的旧头像缓存文件
     *
     * @param context    上下文
     * @param uid        用户 UID
     * @param excludeName 需要排除（保留）的文件名，传 null 表示删除全部
     */
    public static void deleteOldAvatars(Context context, String uid, String excludeName)
    {
        // This is null when the default cache dir is missing, so the scan is skipped and only the
        // debug log below runs.
        String avatarCacheDir = avatarCacheDir(context);
        File avatarDir = avatarCacheDir != null ? new File(avatarCacheDir) : null;
        if (avatarDir != null && avatarDir.exists())
        {
            File[] files = avatarDir.listFiles();
            if (files != null && files.length > 0)
            {
                for (File f : files)
                {
                    String fName = f.getName();
                    // Only the text before the first underscore is compared, so for a name such as
                    // 123_abc.jpg the UID is 123. Names without an underscore are ignored, and a
                    // UID that itself contains an underscore never matches.
                    int iTmp = fName.indexOf("_");
                    if (iTmp != -1)
                    {
                        String _uid = fName.substring(0, iTmp);
                        if (_uid != null && _uid.equals(uid))
                        {
                            // A null excludeName deletes every file of this UID; otherwise only
                            // the file whose exact name equals excludeName is kept. The result of
                            // delete is not checked.
                            if (excludeName == null || !excludeName.equals(fName))
                            {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            Log.d(TAG, "【ChangeAvatar】用户的头像缓存目录不存，上传自已头像操作时无需尝试删除自已的头像缓存.");
        }
    }

    /**
     * 构造用户头像下载 URL
     *
     * @param uid 用户 UID
     * @return 头像下载完整 URL
     */
    public static String buildAvatarUrl(String uid)
    {
        // The UID is appended as is, without URL encoding.
        return AppConfig.userAvatarDownloadUrl + "?action=ad&user_uid="
                + uid + "&enforceDawnload=1";
    }

    /**
     * 获取头像缓存目录路径
     *
     * @param context 上下文
     * @return 缓存目录路径，外存不可用时返回 null
     */
    public static String avatarCacheDir(Context context)
    {
        File cacheDir = CommonUtils.getDefaultCacheDir();
        // Only the base cache dir has to exist; the subdirectory is neither checked nor created
        // here. The path is plain string concatenation, so any separator must come from
        // AppConfig.imageCacheDir.
        return (cacheDir == null || !cacheDir.exists()) ? null
                : cacheDir.getAbsolutePath() + AppConfig.imageCacheDir;
    }

    /**
     * 根据 UID 查找本地已缓存的头像文件
     *
     * <p>遍历缓存目录，匹配文件名以 "uid_" 开头的文件，返回最后修改时间最新的文件。
     *
     * @param context 上下文
     * @param uid     用户 UID
     * @return 最新的缓存头像文件，未找到返回 null
     */
    public static File findLatestAvatar(Context context, String uid)
    {
        File latest = null;

        String avatarCacheDir = avatarCacheDir(context);
        File fAvatarDir = avatarCacheDir != null ? new File(avatarCacheDir) : null;

        // A null UID returns null without reading the directory, even though the path was already
        // resolved.
        if (uid != null)
        {
            // 存在头像缓存目录时，去缓存目录中查找对应的头像文件
            if (fAvatarDir != null && fAvatarDir.exists())
            {
                // 首先拿到缓存目录下的所有文件
                File[] avatarFiles = fAvatarDir.listFiles();
                if (avatarFiles != null && avatarFiles.length > 0)
                {
                    for (File f : avatarFiles)
                    {
                        String fName = f.getName();
                        int iTmp = fName.indexOf("_");
                        if (iTmp != -1)
                        {
                            String _uid = fName.substring(0, iTmp);
                            if (_uid != null && _uid.equals(uid))
                            {
                                // 文件名：uid_md5.jpg
                                // 同一用户可能有多个缓存文件，选择最后修改时间最新的文件作为可用的缓存头像文件
                                if (latest == null)
                                    latest = f;
                                else
                                {
                                    // 取最后修改时间最新的头像文件
                                    if (f.lastModified() > latest.lastModified())
                                        latest = f;
                                }
                            }
                        }
                    }
                }
            }
        }

        // This stays null when the directory is missing or empty, or when it holds no file for
        // this UID. When two files have the same modification time, the one listed first wins
        // because the comparison is strict.
        return latest;
    }

    /**
     * 构造头像缓存文件名
     *
     * <p>格式: {uid}_{md5}.jpg，用于本地缓存唯一识别。
     *
     * @param uid             用户 UID
     * @param md5ForCachedAvatar 头像文件 MD5 或版本标识
     * @return 缓存文件名，参数为 null 时返回 null
     */
    public static String avatarFileName(String uid, String md5ForCachedAvatar)
    {
        // Either null argument yields null, so callers must check the result before using it as a
        // file name.
        if (uid == null || md5ForCachedAvatar == null)
        {
            Log.w(TAG, "无效的参数：uid == null || md5ForCachedAvatar == null!");
            return null;
        }
        else
            return uid + "_" + md5ForCachedAvatar + ".jpg";
    }

    /**
     * 显示用户头像
     *
     * @param context          上下文
     * @param uid              用户 UID
     * @param selfUpdateObserver 自身头像更新时的通知观察者（当前未使用）
     */
    public static void showAvatar(Activity context, final String uid, final Observer selfUpdateObserver)
    {
        // 已登陆：
        if(SessionManager.getInstance().isLoggedIn())
        {
            // 无论头像是否是自己的，都按网络地址打开头像查看界面
            context.startActivity(FileIntents.imageViewIntent(context, buildAvatarUrl(uid), avatarCacheDir(context)));
        }
        else
        {
            // 尝试从本地寻找之前就已缓存过的本地缓存文件
            File latest = findLatestAvatar(context, uid);
            // When logged out and nothing is cached, nothing is opened and no message is shown.
            if(latest != null)
                context.startActivity(FileIntents.fileViewIntent(context, latest.getAbsolutePath()));
        }
    }

    /**
     * 头像上传异步任务：封装 UI 线程与后台线程处理，子类在 onSuccess/onFailure 中做自己的上传成功或失败后的处理即可
     *
     */
    public abstract static class AvatarUploadTask extends LoadingTask
    {
        /**
         * It is set only in doInBackground from the fifth argument. It is read later by
         * onSuccess(Object) when the background result arrives.
         */
        private Bitmap avatarBitmap = null;

        public AvatarUploadTask(Activity context)
        {
            super(context, context.getString(R.string.user_info_avatar_uploading));
        }

        @Override
        protected void onSuccess(Object result) {
            // A null result calls neither callback, so the subclass is not told about that
            // outcome.
            if(result != null)
            {
                // On true the bitmap goes to onSuccess(Bitmap) without being recycled, so the
                // subclass takes it over. On false it is recycled before onFailure, so onFailure
                // must not use it.
                if((Boolean)result)
                {
                    // 传入头像缩略图，以便子类处理头像上传成功后的结果处理（比如更新自已的头像缩略图数据源等）
                    onSuccess(this.avatarBitmap);
                }
                else
                {
                    // 释放位图资源，否则很容易会出现OOM
                    if (this.avatarBitmap != null  && !this.avatarBitmap.isRecycled())
                        this.avatarBitmap.recycle();
                    onFailure();
                }
            }
        }

        /**
         * 头像上传失败
         */
        protected abstract void onFailure();

        /**
         * 头像上传成功
         *
         * @param avatarBitmap 上传的头像缩略图（以便子类后续处理头像最新数据）
         */
        protected abstract void onSuccess(Bitmap avatarBitmap);

        @Override
        protected Boolean doInBackground(Object... args)
        {
            Boolean ret = false;

            // The arguments are, in order: the upload URL, the file name, the absolute file path,
            // the value sent as user_uid, and the thumbnail Bitmap. Any other count logs an error
            // and returns false.
            if(args != null && args.length == 5)
            {
                String uploadUrl = (String) args[0];
                String uploadFileName = (String)args[1];
                String uploadFileAbsolutePath = (String)args[2];
                String uploadPara = (String)args[3];
                avatarBitmap = (Bitmap)args[4];

                // 上传附带的参数
                HashMap<String, String> paras = new HashMap<String, String>();
                paras.put("user_uid", uploadPara);
                paras.put("file_name", uploadFileName);
                // The uploader's Boolean is returned directly and becomes the result checked in
                // onSuccess(Object).
                return HttpUploader.upload(uploadUrl, uploadFileName, uploadFileAbsolutePath, paras);
            }
            else
            {
                Log.e(AvatarUploadTask.class.getSimpleName(), "无效的参数个数：" + (args != null ? args.length : 0));
            }

            return ret;
        }
    }
}
