/*
 * Takes a file the user picked, brings it to a readable local path and hands it to a sender chosen
 * by extension, and also starts resumable large-file uploads. handleFilePickResult reads either a
 * path list or a content Uri from the picker result, copying images to the temporary image path
 * and Uri content to the UploadPaths directory on a background task. Each accepted file then
 * reaches sendFileByPath through dispatchFile. uploadLargeFile asks the server in the background
 * which chunk to resume from and enqueues an UploadTask, whose UploadCallback updates the
 * Message's send status and notifies the upload observer.
 */
package app.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observer;

import app.chat.paste.ImageTempDir;
import chat.shortvideo.ShortVideoSender;
import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.config.AppConfig;
import app.ui.AsyncFileTask;
import bigfile.UploadListener;
import bigfile.UploadManager;
import bigfile.UploadTask;
import filepicker.FilePickerBuilder;
import fileutil.FileUtils;
import util.StringUtils;
import common.AppInfoUtils;
import media.SdkVersion;
import media.UriCopier;

public abstract class FileSendHelper {
    /**
     * Log tag shared by every log call in this class, including the anonymous tasks and
     * UploadCallback: the simple class name followed by SdkVersion.getSdkTag().
     */
    public static final String TAG = FileSendHelper.class.getSimpleName()+ SdkVersion.getSdkTag();;

    /**
     * The point where handleFilePickResult hands a file to sendFileByPath; it passes reviceUserId
     * as dataId and dataContent as md5.
     */
    static void dispatchFile(Activity ctx, int chatType, String dataId, String md5, String filePath) {
        sendFileByPath(ctx, chatType, dataId, md5, filePath);
    }

    /**
     * 依据文件后缀名返回文件类型的icon.
     *
     * @param fileName 文件名
     *
     * @return 返回当前文件对应的图标资源id
     */
    public static int getFileTypeIcon(String fileName)
    {
        // Default icon, kept when the extension is null or matches none of the branches below.
        int resId = R.drawable.file_type_unknow;
        String fileExt = FileUtils.getFileExtension(fileName);
        if (fileExt != null)
        {
            // Lower-casing makes the match case-insensitive, e.g. "Report.XLSX" gives "xlsx" and
            // so the Excel icon.
            fileExt = fileExt.toLowerCase();
            if("xls".equals(fileExt) || "xlsx".equals(fileExt))
                resId = R.drawable.file_type_excel;
            else if("gif".equals(fileExt))
                resId = R.drawable.file_type_gif;
            else if("html".equals(fileExt) || "htm".equals(fileExt))
                resId = R.drawable.file_type_html;
            else if("jpg".equals(fileExt) || "jpeg".equals(fileExt))
                resId = R.drawable.file_type_jpg;
            else if("mp4".equals(fileExt))
                resId = R.drawable.file_type_mp4;
            else if("pdf".equals(fileExt))
                resId = R.drawable.file_type_pdf;
            else if("png".equals(fileExt))
                resId = R.drawable.file_type_png;
            else if("ppt".equals(fileExt) || "pptx".equals(fileExt))
                resId = R.drawable.file_type_ppt;
            else if("rar".equals(fileExt))
                resId = R.drawable.file_type_rar;
            else if("txt".equals(fileExt))
                resId = R.drawable.file_type_txt;
            else if("apk".equals(fileExt))
                resId = R.drawable.file_type_apk;
            else if("doc".equals(fileExt) || "docx".equals(fileExt))
                resId = R.drawable.file_type_word;
            else if("zip".equals(fileExt) || "7z".equals(fileExt) || "gz".equals(fileExt) || "tar".equals(fileExt))
                resId = R.drawable.file_type_zip;
        }
        // Exactly one drawable id is returned, because the else-if chain stops at the first
        // matching extension group.
        return resId;
    }

    /**
     * 判断当前文件名是否是JPG、PNG、JPEG或GIF?
     *
     * @param fileName 文件路径或文件名
     *
     * @return true表示是，否则不是
     */
    public static boolean isImageFile(String fileName)
    {
        if (fileName != null)
        {
            // sendFileByPath and the path branch of handleFilePickResult pass the result of
            // getExtensionFromPath here, while copyUriToLocal passes a full file name.
            String fileExt = FileUtils.getFileExtension(fileName).toLowerCase();
            fileExt = fileExt.toLowerCase();
            // Only these four extensions count as images; "bmp" or "webp", for example, return
            // false and go to the general file sender.
            return "gif".equals(fileExt) || "jpg".equals(fileExt) || "jpeg".equals(fileExt) || "png".equals(fileExt);
        }
        return false;
    }

    public static boolean isVideoFile(String fileName)
    {
        if (fileName != null)
        {
            // Same extension handling as isImageFile, so a null fileName returns false before any
            // extension is read.
            String fileExt = FileUtils.getFileExtension(fileName).toLowerCase();
            // "mp4" is also an icon case in getFileTypeIcon; here it routes a file to the
            // short-video sender, since sendFileByPath checks video before image.
            return "mpg".equals(fileExt) || "mpeg".equals(fileExt) || "3gp".equals(fileExt) || "mp4".equals(fileExt) || "avi".equals(fileExt) || "mpe".equals(fileExt);
        }
        return false;
    }

    /**
     * 处理文件选择结果的函数。
     * 注意：此函数处理从onActivityResult函数中回调过来的数据和状态。
     */
    public static void handleFilePickResult(final Activity ctx, int requestCode, int resultCode, Intent data, final int chatType, final String reviceUserId, final String dataContent) {
        // Any result other than RESULT_OK skips both branches and only reaches the debug logging
        // at the end.
        if (resultCode == Activity.RESULT_OK)
        {
            // 未标记为"used"时按文件路径列表处理，否则按Uri处理
            boolean isPathResult = (data == null || !"1".equals(data.getStringExtra("used")));
            if (isPathResult)
            {
                // A null data makes isPathResult true, so this check is what ends the call with
                // only a warning and no user prompt.
                if (data == null) {
                    Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
                    return;
                }
                // Only the first selected path is used; the picker is opened in single-select mode
                // by openFilePicker.
                List<String> paths = data.getStringArrayListExtra("paths");
                if (paths != null && paths.size() > 0) {
                    String filePath = paths.get(0);

                    Log.i(TAG, "【文件选择(<Android Q)】选中了发送的文件" + filePath);

                    // A blank path shows an error alert and nothing is sent; the second argument
                    // to isBlankString is passed as true.
                    if (StringUtils.isBlankString(filePath, true)) {
                        WidgetUtils.showAlert(ctx, ctx.getResources().getString(R.string.general_error), Translator.translate(ctx, "file_invalid_path"));
                    } else {
                        // 发送的是图片时，需先复制到图片消息的临时处理路径
                        if(isImageFile(FileUtils.getExtensionFromPath(filePath))) {
                            // Images are copied to the temporary image-message path first, so the
                            // image flow works on that copy rather than on the picked file.
                            String copyToTempImgPath = ImageTempDir.getPath();

                            // 无法获取临时图片路径
                            if (copyToTempImgPath == null) {
                                WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                            } else {
                                boolean result = false;
                                try {
                                    // Any exception from the copy is logged and leaves result
                                    // false, so the user gets the "[copy faild!]" toast instead of
                                    // a crash.
                                    result = FileUtils.copyFile(new File(filePath), new File(copyToTempImgPath));
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                if (result) {
                                    Log.i(TAG,"【文件选择(<Android Q)】此次选择的文件是图片，它的原始路径是：" + filePath + "，已成功复制到图片消息的临时处理路径：" + copyToTempImgPath + "。即将进入图片消息的完整处理和发送逻辑。。。。");

                                    // The copied temp path, not the original filePath, is what
                                    // gets sent.
                                    dispatchFile(ctx, chatType, reviceUserId, dataContent, copyToTempImgPath);
                                } else {// 复制失败
                                    WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_sendpic_image_sdcar_error) + "[copy faild!]", WidgetUtils.ToastType.WARN);
                                }
                            }
                        } else {
                            // Non-image files are sent straight from the path the picker returned,
                            // without copying.
                            dispatchFile(ctx, chatType, reviceUserId, dataContent, filePath);
                        }
                    }
                }
            }
            else if(data != null && data.getData() != null) {
                Uri uri = null;
                // On Android Q and above the read/write grant bits carried by the result intent
                // are kept as a persistable permission, so the Uri stays readable after this
                // callback returns; both branches take the same Uri.
                if (SdkVersion.isAndroidQOrAbove()) {
                    uri = data.getData();
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    ctx.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } else {
                    uri = data.getData();
                }

                // 读取Uri基本信息
                final UriCopier.FileInfo fileInfo = UriCopier.queryFileInfo(ctx, uri);
                // If queryFileInfo returns null, only a warning is logged and the user sees no
                // message.
                if (fileInfo != null) {
                    Log.i(TAG, "通过Uri获取到了文件信息了，name=" + fileInfo.getName() + "、type=" + fileInfo.getMimeType() + "、size=" + fileInfo.getSize() + "、lastModified=" + fileInfo.getLastModified());

                    // A blank name or a size of zero or below is rejected here, before the size
                    // limit is checked.
                    if(StringUtils.isBlankString(fileInfo.getName(), true) || fileInfo.getSize() <= 0) {
                        WidgetUtils.showAlert(ctx, ctx.getResources().getString(R.string.general_error), Translator.translate(ctx, "file_invalid_name_size"));
                    }
                    // 要发送文件大小超限，提示用户本次不能发送
                    else if(fileInfo.getSize() > AppConfig.maxFileBytes
                            || fileInfo.getSize() <= 0
                    ) {
                        // Sizes over AppConfig.maxFileBytes stop here; the alert shows the limit
                        // formatted by StringUtils.formatSize with 0 as its second argument.
                        Log.w(TAG, "【SendFile】要发送的文件[" + data.getData() + "]大小非法，(MAX=" + AppConfig.maxFileBytes + "字节)，本地发送没有继续！");
                        WidgetUtils.showAlert(ctx, Translator.translate(ctx, "file_limit_title")
                                , Translator.formatText(ctx, "file_uri_limit_message", StringUtils.formatSize(AppConfig.maxFileBytes, 0)));
                    }
                    else
                    {
                        // 文件大小检查合法后，开始进行选取的文件获取和发送
                        try
                        {
                            // 准备执行从Uri到最终发送的数据源处理(注意：执行可能耗时，所以放到异步线程中去执行)
                            new AsyncFileTask(ctx, Translator.translate(ctx, "file_reading_prepare"))
                            {
                                // Runs off the main thread; params is the one-element Uri array
                                // given to execute below.
                                @Override
                                protected Object doInBackground(Object ... params)
                                {
                                    // Returns the local path as a String, or null on any failure,
                                    // and onPostExecute turns that into a send or a toast.
                                    return copyUriToLocal((Uri[]) params);
                                }

                                /**
                                 * 将Uri数据复制到本地私有存储空间中(或存在于私有目录中时无需复制)。
                                 *
                                 * @param uris 要复制的Uri
                                 * @return 文件存放的本地路径，如果返回null则表示数据复制失败
                                 */
                                protected String copyUriToLocal(Uri... uris) {
                                    // Any exception in this block, including an IOException from
                                    // isInsideDir, is logged and gives null.
                                    try{
                                        /** * **************** 开始将本次发送的文件复制到应用私有路径中 BEGIN ***************** */
                                        String uploadDir = UploadPaths.getUploadDirPathSlash();
                                        // new File(name).getName() keeps only the last path
                                        // element, so a reported name of "a/b/report.pdf" becomes
                                        // uploadDir + "report.pdf".
                                        String copyToPath = uploadDir + new File(fileInfo.getName()).getName();
                                        boolean needCopy = true;

                                        // Images go to the temporary image path instead, skipping
                                        // the directory check below.
                                        if(isImageFile(fileInfo.getName())) {
                                            copyToPath = ImageTempDir.getPath();
                                        } else if (uploadDir != null && !isInsideDir(uploadDir, copyToPath)) {
                                            // isInsideDir compares canonical paths, so a name such
                                            // as ".." resolves to the parent of uploadDir and the
                                            // copy is refused with null.
                                            Log.w(TAG, "Uri文件[" + uris[0] + "]的文件名无效：" + fileInfo.getName());
                                            return null;
                                        }

                                        // copyToPath is null when ImageTempDir.getPath() gives no
                                        // path for an image; a toast is shown and null returned.
                                        if (copyToPath == null) {
                                            WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                                            return null;
                                        } else {
                                            File copyToFile = new File(copyToPath);
                                            // 检查选取的文件是否已存在于私有目录中，已存在则无需重复复制。
                                            // 判定条件：目标是已存在的文件，且大小和最后修改时间均与Uri文件相同。
                                            if (copyToFile.isFile() && copyToFile.exists() && fileInfo.getSize() == copyToFile.length()
                                                    && fileInfo.getLastModified() == copyToFile.lastModified()) {
                                                needCopy = false;
                                            }
                                            // Logs the two size values and the two timestamps
                                            // compared above, to show why the copy was or was not
                                            // skipped.
                                            Log.i(TAG, "Uri文件[" + uris[0] + "]的是否已存在于私有目录？【" + !needCopy + "】，" + "fileInfo.getSize()="+fileInfo.getSize()+"/copyToFile.length()="+copyToFile.length()+"、"+"fileInfo.getLastModified()="+fileInfo.getLastModified()+"/copyToFile.lastModified()="+copyToFile.lastModified());
                                            // 处理文件复制逻辑
                                            if (needCopy) {
                                                Log.i(TAG, "Uri文件[" + uris[0] + "]需要复制，复制马上开始。。。。");
                                                // Start time for the copy duration written to the
                                                // log on success.
                                                long startTime = System.currentTimeMillis();

                                                // UriCopier.copyToFile writes the Uri content to
                                                // copyToFile; a false result returns null, which
                                                // onPostExecute reports with a toast.
                                                if (UriCopier.copyToFile(uris[0], copyToFile)) {
                                                    Log.i(TAG, "Uri文件[" + uris[0] + "]复制到私有目录完成【成功】，总耗时" + (System.currentTimeMillis() - startTime) + "毫秒，复制后的位置是：" + copyToPath);
                                                } else {
                                                    // 文件复制失败的友好提示在onPostExecute方法中统一进行了处理
                                                    Log.i(TAG, "Uri文件[" + uris[0] + "]复制到私有目录完成【失败】!");
                                                    return null;
                                                }
                                            } else {
                                                Log.i(TAG, "Uri文件[" + uris[0] + "]无需复制，直接进入发送流程！");
                                            }
                                        }
                                        /** * **************** 开始将本次发送的文件复制到应用私有路径中 END ***************** */
                                        return copyToPath;
                                    }
                                    catch (Exception e) {
                                        Log.w(TAG, e);
                                        return null;
                                    }
                                }

                                // Runs on the main thread after copyUriToLocal finishes, so the
                                // send flow and toasts start from the UI thread.
                                @Override
                                protected void onPostExecute(Object result)
                                {
                                    if (ctx != null)
                                    {
                                        String copyToPath = null;
                                        // 文件复制完成后的适当提示和后续处理
                                        if(result != null && result instanceof String)
                                        {
                                            copyToPath = (String)result;
                                            // A String result is the local copy, which is passed
                                            // on to the normal path-based send flow.
                                            dispatchFile(ctx, chatType, reviceUserId, dataContent, copyToPath);
                                        }
                                        else
                                        {
                                            // A null or non-String result means copying failed or
                                            // was refused, so the user gets the read-failed toast.
                                            Log.w(TAG,"文件复制完成，但完成后的copyToPath==null，有可能是复制失败了！");
                                            WidgetUtils.showToast(context, Translator.translate(context, "file_uri_read_failed"), WidgetUtils.ToastType.WARN);
                                        }
                                    }
                                }

                            }.execute(new Uri[]{uri});
                        }
                        catch (Exception e)
                        {
                            // Reached if creating or starting the task throws; the user gets a
                            // prepare-failed alert and nothing is sent.
                            Log.w(TAG, e);
                            WidgetUtils.showAlert(ctx, ctx.getResources().getString(R.string.general_error), Translator.translate(ctx, "file_uri_prepare_failed"));
                        }
                    }
                }
                else {
                    Log.w(TAG, "通过Uri获取到的Uri信息为null，发送没有继续！");
                }
            }
        }

        else
        {
            // A cancelled or failed pick only writes these debug logs; nothing is sent and no
            // prompt appears.
            Log.d(TAG, "【SendFile】requestCode = " + requestCode);
            Log.d(TAG, "【SendFile】resultCode = " + resultCode);
            Log.d(TAG, "【SendFile】data = " + data);
        }
    }

    /**
     * 按文件类型发送本地文件：视频按短视频发送，图片进入图片预览发送页，其它按通用文件发送。
     */
    private static void sendFileByPath(Activity ctx, int chatType, String dataId
            , String md5, String filePath)
    {
        // The order of checks sets the routing: video first, then image, then everything else as a
        // general file.
        if(filePath != null)
        {
            // 识别文件类型
            String extension = FileUtils.getExtensionFromPath(filePath);
            if(isVideoFile(extension)) {
                // The duration read from the file is passed to ShortVideoSender, which is then
                // asked to confirm sending.
                long duration = AppInfoUtils.getVideoDuration(filePath);
                ShortVideoSender sender = new ShortVideoSender(ctx, chatType, dataId, md5, filePath, duration, false, false);
                sender.confirmSend();
            }
            // 图片使用专门的图片预览发送页
            else if(isImageFile(extension)) {
                // Images are not sent here; they open the preview-and-send screen with the path,
                // dataId and chatType.
                ctx.startActivity(ActivityIntents.createPreviewAndSendIntent(ctx, 0, filePath, dataId, chatType));
            }
            // 其它类型文件，统一按通用文件处理
            else {
                // Any other extension, or none, goes to GeneralFileSender and is sent at once.
                GeneralFileSender sender = new GeneralFileSender(ctx, chatType, dataId, md5, filePath);
                sender.send();
            }
        }
        else
        {
            // A null path only logs a warning; no sender is created.
            Log.w(TAG, "无效的参数，filePath==null！");
        }
    }

    /**
     * Public entry to the same routing that dispatchFile uses, for callers that already have a
     * local path.
     */
    public static void sendFileFromPath(Activity ctx, int chatType, String dataId
            , String md5, String filePath) {
        sendFileByPath(ctx, chatType, dataId, md5, filePath);
    }

    /**
     * Both paths are made canonical, so "." and ".." parts are resolved before comparing;
     * getCanonicalPath may throw IOException, which copyUriToLocal catches.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // A separator is added to the base, so with base "/data/cache/up" the target
        // "/data/cache/up2/x" does not match "/data/cache/up/" and returns false.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    /**
     * 打开文件选择器选择一个文件（单选）。
     */
    public static void openFilePicker(Activity ctx) {
        // Single-select picker starting in the upload directory; getUploadDirPath returns null
        // when the cache directory is missing.
        new FilePickerBuilder().withActivity(ctx)
                .requestCode(1004)
                .multiSelect(false)
                // 选择器的起始目录
                .withPath(UploadPaths.getUploadDirPath())
                .build();
    }

    /**
     * 大文件上传回调：更新消息的发送状态并通知上传观察者。
     */
    private static abstract class UploadCallback implements UploadListener {
        /**
         * Used only to reach the app's UploadManager when notifying its observer.
         */
        private Context context;
        /**
         * Message whose send-status fields every upload event below updates in place.
         */
        private Message message;
        public UploadCallback(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        /**
         * The observer is looked up on each call, so an observer set on the UploadManager later is
         * still notified; when none is set the update is skipped.
         */
        private void notifyUploadObserver(String fileName, String fileMd5, String tag){
            Observer observer = MyApplication.getApp(this.context).getAppHelper().getUploadManager().getObserver();
            if (observer != null) {
                // The Observable argument is null; the payload is a three-element array of
                // fileName, fileMd5 and tag.
                observer.update(null, new Object[]{fileName, fileMd5, tag});
            }
        }

        @Override
        public void onError(String fileName, String fileMd5, String tag, int code, int chunk, int chunks) {
            // The chunk number is logged minus one, so a callback with chunk 3 of 10 shows "2/10".
            Log.w(TAG, "【大文件上传-onError】errorCode=" + code + ",file=" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
            // An error sets secondary status 4 and main status 2 before notifying the observer.
            message.setSendStatusSecondary(4);
            message.setSendStatus(2);
            notifyUploadObserver(fileName, fileMd5, tag);
        }

        @Override
        public void onPause(String fileName, String fileMd5, String tag, int chunk, int chunks) {
            // A pause is only logged; the message status is left as it was and no observer is
            // called.
            Log.w(TAG, "【大文件上传-onPause】" + fileName+", chunk/chunks=" + (chunk - 1) + "/" + chunks);
        }

        @Override
        public void onSuccess(String fileName, String fileMd5, String tag, int chunk, int chunks) {
            Log.w(TAG, "【大文件上传-onUploadSuccess】" + fileName+", chunk/chunks=" + (chunk - 1) + "/" + chunks);
            // Success sets secondary status 3 and progress 100, then notifies the upload observer
            // before onFinished runs.
            message.setSendStatusSecondary(3);
            message.setSendStatusSecondaryProgress(100);
            notifyUploadObserver(fileName, fileMd5, tag);

            onFinished();
        }

        /**
         * Hook called only from onSuccess, after the status update and the upload observer
         * notification.
         */
        protected abstract void onFinished();

        @Override
        public void onProgress(String fileName, String fileMd5, String tag, int progress, int chunk, int chunks) {
            Log.w(TAG, "【大文件上传-onUploading-["
                    + (chunk - 1)+"/"+chunks
                    +"]-%" + progress+ "】"+ fileName + ","+"上传进度："
                    + progress);
            // Each progress event sets secondary status 2 with the reported progress and notifies
            // the observer, so the UI can redraw per step.
            message.setSendStatusSecondary(2);
            message.setSendStatusSecondaryProgress(progress);
            notifyUploadObserver(fileName, fileMd5, tag);
        }
    }

    /**
     * Every failed precondition reports through callback.onError with filePath as the tag and -1
     * for code and chunks; only a server answer with a usable retCode leads to success or an
     * enqueued task.
     */
    public static void uploadLargeFile(Context context, String fileName, String filePath, String fileMd5, Message message, Observer chattingObserver) {
        // onFinished tells the chat screen's observer to refresh, with null arguments, and only
        // after a success.
        UploadCallback callback = new UploadCallback(context, message) {
            @Override
            protected void onFinished() {
                if (chattingObserver != null) {
                    chattingObserver.update(null, null);
                }
            }
        };

        // The UploadManager comes from the app helper; it is null when the app helper has none,
        // and then no upload can start.
        final UploadManager uploadManager = MyApplication.getApp(context).getAppHelper().getUploadManager();
        if(uploadManager == null)
        {
            // The message is first marked failed through onError, then the user is told by alert.
            callback.onError(fileName, fileMd5, filePath, -1, -1, -1);

            WidgetUtils.showAlert(context, Translator.translate(context,"common_prompt"), Translator.translate(context,"file_upload_failed_restart"));
        }
        else
        {
            // Tasks are identified by MD5, so a second upload of the same content while one is
            // running is reported as an error instead of starting twice.
            if (uploadManager.isTaskExists(fileMd5)) {
                Log.w(TAG, "【大文件上传】要上传大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
                callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
            } else {
                // All three values must be non-null; the MD5 also identifies the task and the
                // server-side file.
                if(filePath != null && fileName != null && fileMd5 != null) {
                    final UserEntity localUser = MyApplication.getApp(context).getAppHelper().getLocalUser();
                    if(localUser != null)
                    {
                        // The server query runs in doInBackground and its answer is handled in
                        // onPostExecute on the main thread.
                        AsyncTask task = new AsyncTask(){
                            protected DataFromServer queryResumeInfo(String... params)
                            {
                                // Asks the server about this MD5 for the local user's uid; the
                                // third argument is 0.
                                DataFromServer dfs = HttpRestHelper.checkFileExists(fileMd5, localUser.getUser_uid(), 0);
                                return dfs;
                            }

                            protected void handleResumeInfo(DataFromServer dfs) {
                                // A null response or one whose isSuccess is false marks the
                                // message failed; nothing is uploaded.
                                if(dfs == null || !dfs.isSuccess()) {
                                    Log.w(TAG, "【大文件上传】从服务端查询该文件的信息失败了，原因是："+ (dfs == null ? null : dfs.getReturnValue())+"，本次任务没有继续！（filePath=" + filePath
                                            + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                                    callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
                                }
                                else {
                                    if(dfs.getReturnValue() != null) {
                                        // The return value is parsed as JSON; retCode and
                                        // chunkCount are read as strings.
                                        JSONObject jsonObj = HttpRestHelper.parseJsonObject((String) dfs.getReturnValue());
                                        String retCode = jsonObj.getString("retCode");
                                        String chunkCountInServer = jsonObj.getString("chunkCount");

                                        Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer + "（filePath=" + filePath
                                                + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");

                                        // 文件已存在且已成功完成完整上传（无需再进行断点续传了）
                                        if("1".equals(retCode)) {
                                            // retCode "1" means the server already has the whole
                                            // file, so onSuccess is called with -1 chunks and no
                                            // task is enqueued.
                                            Log.i(TAG, "【大文件上传】大文件："+filePath+"已经存在于服务器，本次不需要重复上传文件了！【END】");
                                            callback.onSuccess(fileName, fileMd5, filePath, -1, -1);
                                        }
                                        else {
                                            // 起始分片（分片从1开始）
                                            int startChunk = 1;
                                            // retCode "2" resumes from the chunk count the server
                                            // reports, e.g. "5" gives startChunk 5;
                                            // parseIntOrDefault is given 1 as its default. Any
                                            // other retCode starts at chunk 1.
                                            if("2".equals(retCode)) {
                                                // 文件已部分上传：起始分片取服务端返回的chunkCount
                                                startChunk = StringUtils.parseIntOrDefault(chunkCountInServer, 1);
                                                Log.i(TAG, "【大文件上传】大文件："+filePath+"的第"+chunkCountInServer+"块已经上传，本次将从第"+startChunk+"块续传。。。");
                                            }
                                            // 文件在服务端没存储过，将从第1片开始上传
                                            else {
                                                Log.d(TAG, "【大文件上传】大文件："+filePath+"从未上传过，本次将从第1块开始从头上传。。。。。。");
                                            }

                                            // Checked again inside the task; a null manager
                                            // reports an error instead of enqueuing.
                                            if(uploadManager != null)
                                            {
                                                Log.i(TAG, "【大文件上传】要上传的大文件路径是："+filePath+"， 上传马上开始.......");

                                                // The MD5 is used both as file MD5 and as file key,
                                                // and the same callback receives this task's events.
                                                UploadTask.UploadTaskBuilder utBuilder = new UploadTask.UploadTaskBuilder();
                                                utBuilder.setFileName(fileName);
                                                utBuilder.setFileMd5(fileMd5);
                                                utBuilder.setUploadUrl(AppConfig.bigFileUploadUrl);
                                                utBuilder.setFilePath(filePath);
                                                utBuilder.setStartChunk(startChunk);
                                                utBuilder.setFileKey(fileMd5);
                                                utBuilder.setCallback(callback);

                                                //创建任务
                                                UploadTask uploadTask = utBuilder.build();
                                                //启动任务
                                                uploadManager.enqueue(uploadTask);
                                            }
                                            else
                                            {
                                                Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
                                                callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
                                            }
                                        }
                                    }
                                    else {
                                        Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（filePath=" + filePath
                                                + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                                        callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
                                    }
                                }
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return queryResumeInfo((String[])params);
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                handleResumeInfo((DataFromServer) o);
                            }
                        };

                        // The empty array reaches queryResumeInfo as params, which it does not
                        // read; all inputs come from the captured final variables.
                        task.execute(new String[0]);
                    }
                    else
                    {
                        // Without a local user there is no uid to query with, so the message is
                        // marked failed.
                        Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
                        callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
                    }
                }
                else {
                    // Any null among filePath, fileName and fileMd5 cancels before a task is
                    // created.
                    Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath=" + filePath
                            + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）!");
                    callback.onError(fileName, fileMd5, filePath, -1, -1, -1);
                }
            }
        }
    }

}
