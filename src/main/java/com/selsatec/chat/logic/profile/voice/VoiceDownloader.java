/*
 * Wraps VoiceMessageSender.startDownload for one voice file and reports through the abstract
 * onDownloaded callback; the observer stores the local path the sender notifies it with.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import app.sleeptimer.VoiceMessageSender;

/**
 * 语音下载器.
 * 
 * <li>用来下载语音，下载结果采用“回调”机制通知调用者</li>
 *
 */
public abstract class VoiceDownloader
{
    private Context context = null;
    private String fileName = null;
    private long ownerId = 0;
    
    /**
     * Written by the observer and read once, right after startDownload returns.
     */
    private String localPath = null;
    
    /**
     * 下载语音
     * 
     * @param context
     * @param fileName
     * @param ownerId
     */
    public VoiceDownloader(Context context, String fileName, long ownerId)
    {
        this.context = context;
        this.fileName = fileName;
        this.ownerId = ownerId;
    }
    
    public void download()
    {
        if(VoiceMessageSender.startDownload(context, fileName, ownerId, 1L,
                new Observer(){
            
                    @Override
                    public void update(Observable observable, Object data)
                    {
                        String localPath = (String)data;

                        VoiceDownloader.this.localPath = localPath;
                    }
                }))
        {
            // Runs only when startDownload returns true, and passes the path the observer has
            // stored by then, which is null if no notification has arrived yet.
            this.onDownloaded(localPath);
        }
    }
    
    /**
     * 回调通知调用者下载结果
     * 
     * @param localPath 本地语音文件路径
     */
    protected abstract void onDownloaded(String localPath);
}
