/*
 * Builds the local cache directory and the download URL for personal voice files;
 * PVoiceViewActivity uses the prefix to find a cached clip, and the URL plus directory to download
 * a missing one.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import com.selsatec.chat.MyApplication;

import java.io.File;

import app.chat.util.CommonUtils;
import app.config.AppConfig;

public abstract class VoiceUtils
{
    /**
     * 得到个人语音存放目录（不包含名字）
     * 
     * @param context
     * @return 目录路径，缓存目录不存在时返回null
     */
    public static String getVoiceDirPath(Context context)
    {
        File dir = CommonUtils.getDefaultCacheDir();
        
        if (dir != null && dir.exists())
        {
            // AppConfig.pvoiceCacheDir is appended directly to a path with no trailing separator,
            // so it must supply its own leading separator.
            return dir.getAbsolutePath() + AppConfig.pvoiceCacheDir;
        }
        return null;
    }
    
    /**
     * 得到个人语音存放目录（末尾含有‘/’）
     * 
     * @param context
     * @return 目录路径，缓存目录不存在时返回null
     */
    public static String getVoiceDirPrefix(Context context)
    {
        String path = getVoiceDirPath(context);
        if(path == null)
            return null;
        else
            return path + "/";
    }
    
    public static String getVoiceUrl(Context context, String voiceName)
    {
        // Returns null when there is no current user; otherwise the URL carries the current user's
        // uid and the file name as query parameters.
        if (MyApplication.getApp(context).getAppHelper().getCurrentUser() != null)
        {
            return AppConfig.binaryDownloadUrl
                + "?action=pvoice_d&user_uid="
                + MyApplication.getApp(context).getAppHelper().getCurrentUser().getUser_uid()
                + "&file_name=" + voiceName;
        }
        return null;
    }
}
