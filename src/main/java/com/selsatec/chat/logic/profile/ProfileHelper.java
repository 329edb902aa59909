/*
 * Holds a background task that fetches one user's profile photo count and voice-introduction
 * count. doInBackground does the request. The result then passes through a chain of overridable
 * protected methods, each forwarding to the next. A subclass can take over at any step, or just
 * override the two final callbacks.
 */
package com.selsatec.chat.logic.profile;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import task.BackgroundTask;

/**
 * 个人资料相关的辅助类。
 */
public class ProfileHelper {

    /**
     * 查询某用户的个人相册照片数和个人介绍语音数（REST 1008/10/22，返回 [[照片数, 语音数]]）。
     * <p>
     * 结果依次经 onPostExecuteImpl → onTaskResult → handleServerResult → handleQueryResult，
     * 解析成功时先 setPhotoCount 再 setPVoiceCount（分别转到 onPhotosCountLoaded / onVoiceCountLoaded），
     * 子类可在任一环节接手。
     */
    public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends BackgroundTask {
        private static final String TAG = "QueryPhotosAndPVoiceCount";

        protected final Context context;
        protected final String uid;

        public QueryPhotosAndPVoiceCountAsyncTask(Context context, String uid) {
            this.context = context;
            this.uid = uid;
        }

        public void startQuery() {
            execute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The returned object must be a DataFromServer, because onTaskResult casts it to one.
            return HttpRestHelper.queryUserResourceCount(uid);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecuteImpl(result);
        }

        protected void onPostExecuteImpl(Object result) {
            onTaskResult(result);
        }

        protected void onTaskResult(Object result) {
            handleServerResult((DataFromServer) result);
        }

        protected void handleServerResult(DataFromServer dfs) {
            handleQueryResult(dfs);
        }

        /**
         * 请求失败或返回内容无法解析时什么也不设置。
         */
        protected void handleQueryResult(DataFromServer dfs) {
            // A null result, an unsuccessful response or a missing return value ends quietly, and
            // neither callback runs.
            if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
                return;
            try {
                // The return value must be a JSON string of string rows. For example, [["3","1"]]
                // gives 3 photos and 1 voice introduction.
                ArrayList<ArrayList<String>> rows = new Gson().fromJson((String) dfs.getReturnValue(),
                        new TypeToken<ArrayList<ArrayList<String>>>() {
                        }.getType());
                if (rows == null || rows.isEmpty() || rows.get(0).size() < 2)
                    return;
                // The counts are set in order. If the voice entry fails to parse, the photo count
                // has already been delivered and the error is only logged.
                setPhotoCount(Integer.parseInt(rows.get(0).get(0)));
                setPVoiceCount(Integer.parseInt(rows.get(0).get(1)));
            } catch (Exception e) {
                Log.w(TAG, "照片/语音数解析失败：" + e.getMessage());
            }
        }

        protected void setPhotoCount(int count) {
            onPhotosCountLoaded(count);
        }

        protected void setPVoiceCount(int count) {
            onVoiceCountLoaded(count);
        }

        protected void onPhotosCountLoaded(int count) {
        }

        protected void onVoiceCountLoaded(int count) {
        }
    }
}
