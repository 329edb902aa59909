/*
 * Runs the delete request for one voice clip: doInBackground calls requestDelete with the
 * listener's item, and a successful result reaches onSuccess, which drops the row from the grid.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.LoadingTask;

class DeleteTask extends LoadingTask
{
    final DeleteConfirmListener listener;
    
    DeleteTask(DeleteConfirmListener listener, Context context,
        String hint)
    {
        super(context, hint);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return requestDelete((String[])params);
    }

    @Override
    protected void onSuccess(Object result)
    {
        // Looks up the adapter again through the delete listener and removes the row at the
        // position that listener holds at this moment.
        PVoiceViewActivity.PVoiceGridAdapter pvga = listener.owner.getAdapter();
        pvga.removeItem(listener.owner.position);
    }

    /**
     * 向服务器端提交删除该语音的请求（在后台任务中执行）.
     * 
     */
    protected DataFromServer requestDelete(String... params)
    {
        // Passes the item's id and file name; the returned DataFromServer becomes the task's
        // result.
        DataFromServer result = ViewPhotoActivity.restorePhoto(
                listener.item.getId(),
                listener.item.getFileName());
        return result;
    }
};
