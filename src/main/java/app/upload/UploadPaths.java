/*
 * Builds the resume URL and upload directory paths used by FileSendHelper from app config and the
 * local user.
 */
package app.upload;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

import app.chat.util.CommonUtils;
import app.config.AppConfig;

public abstract class UploadPaths {

    public static String getResumeUrl(Context context, String fileMd5, long breakpoint) {
        UserEntity v = MyApplication.getApp(context).getAppHelper().getLocalUser();
        if (v != null) {
            // 断点续传地址：带上用户uid、文件md5和断点位置
            return AppConfig.bigFileDownloadUrl + "?user_uid=" + v.getUser_uid() + "&file_md5=" +fileMd5+"&skip_length="+breakpoint;
        } else {
            return null;
        }
    }

    public static String getUploadDirPath()
    {
        File uploadSaveDirFile = CommonUtils.getDefaultCacheDir();
        if (uploadSaveDirFile != null && uploadSaveDirFile.exists()) {
            // AppConfig.fileCacheDir is appended directly to the cache path, so any separator must
            // come from that value.
            return uploadSaveDirFile.getAbsolutePath() + AppConfig.fileCacheDir;
        } else {
            return null;
        }
    }

    public static String getUploadDirPathSlash() {
        String dir = getUploadDirPath();
        if (dir == null) {
            return null;
        } else {
            // With the slash added, FileSendHelper can append a bare file name straight onto this
            // path.
            return dir + "/";
        }
    }

}
