/*
 * Sends a recorded short video into a chat. confirmSend is the entry point: it checks that the
 * file exists, then either shows a confirmation dialog or goes straight to prepareAndSend.
 * prepareAndSend checks the file with isSendable, hashes it on a background LoadingTask, renames
 * it with renameShortVideoFile, saves a scaled first-frame JPEG and then calls sendShortVideo.
 * sendShortVideoWithCallback adds the outgoing message entity and either uploads the file through
 * FileSendHelper or sends the message straight away through CallRecordHelper. Instance state is
 * set once in the constructor, and the static methods take everything as arguments, so they can be
 * called without an instance.
 */
package chat.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;

import app.chat.util.Translator;
import app.config.AppConfig;
import app.ui.LoadingTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import common.AppInfoUtils;
import media.BitmapSaver;

import bigfile.UploadManager;

import app.upload.FileSendHelper;

import fileutil.FileUtils;

import util.StringUtils;

/**
 * Holds one pending send; the fields are written only by the constructor and read by the dialog
 * handlers and the background task.
 */
public class ShortVideoSender {
    private Context context;
    private int chatType;
    private String groupId;
    /**
     * Filled from the constructor's toUserMd5 argument and later passed as sendShortVideo's
     * fromUserId, not as the file hash.
     */
    private String fileMd5;
    private String filePath;
    private long duration;
    /**
     * Selects which confirmation text confirmSend shows: the one that includes the maximum length,
     * or the plain one.
     */
    private boolean hasMaxLimit;
    /**
     * When false, confirmSend skips the dialog and calls prepareAndSend directly.
     */
    private boolean confirmFirst;
    private final static String TAG = "ShortVideoSender";

    public ShortVideoSender(Context context, int chatType, String groupId, String toUserMd5, String filePath, long duration, boolean hasMaxLimit) {
        // Delegates with confirmFirst set to true, so this form always asks before sending.
        this(context, chatType, groupId, toUserMd5, filePath, duration, hasMaxLimit, true);
    }

    public ShortVideoSender(Context context, int chatType, String groupId, String toUserMd5, String filePath, long duration, boolean hasMaxLimit, boolean confirmFirst) {
        this.context = context;
        this.chatType = chatType;
        this.groupId = groupId;
        this.fileMd5 = toUserMd5;
        this.filePath = filePath;
        this.duration = duration;
        this.hasMaxLimit = hasMaxLimit;
        this.confirmFirst = confirmFirst;
    }

    /**
     * Does nothing unless isSendable passes; isSendable shows its own message for each rejection,
     * so no further feedback is needed here.
     */
    private void prepareAndSend() {
        if (this.isSendable()) {
            // The hash is computed in doInBackground, off the UI thread, and everything after it
            // runs in onSuccess.
            new LoadingTask(this.context, Translator.getString(this.context, "short_video_prepare")) {
                protected String computeMd5(String... params) {
                    String fileMd5 = null;

                    try {
                        // Any exception leaves the result null, which onSuccess reports with the
                        // "md5 failed" toast.
                        fileMd5 = AppInfoUtils.getFileMd5(ShortVideoSender.this.filePath);
                    } catch (Exception e) {
                        Log.w(ShortVideoSender.TAG, e);
                    }

                    return fileMd5;
                }

                @Override
                protected Object doInBackground(Object... params) {
                    return this.computeMd5((String[]) params);
                }

                @Override
                protected void onSuccess(Object v) {
                    // A null or non-String result means hashing failed, and nothing is renamed or
                    // sent.
                    if (v != null && v instanceof String) {
                        String fileMd5 = (String) v;
                        // The renamed name is built from the duration and the hash, so the locals
                        // below refer to the new file, not to the field filePath.
                        File file = ShortVideoSender.renameShortVideoFile(new File(ShortVideoSender.this.filePath), fileMd5, ShortVideoSender.this.duration);
                        if (file != null) {
                            Log.d(ShortVideoSender.TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");
                            String fileName = file.getName();
                            long fileLength = file.length();
                            String filePath = file.getAbsolutePath();
                            UploadManager manager = MyApplication.getInstance().getAppHelper().getUploadManager();
                            // Duplicate uploads are detected by the content hash. If the upload
                            // manager is null, the check is skipped and sending goes ahead.
                            if (manager != null && manager.hasUploadTask(fileMd5)) {
                                Log.d(ShortVideoSender.TAG, "【短视频上传】要上传的短视频：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
                                WidgetUtils.showToast(ShortVideoSender.this.context, Translator.formatText(ShortVideoSender.this.context, "short_video_duplicate_sending_format", new Object[]{fileName}), WidgetUtils.ToastType.INFO);
                            } else {
                                try {
                                    Bitmap toFirstBitmap = AppInfoUtils.getVideoFirstFrame(filePath);
                                    if (toFirstBitmap != null) {
                                        // The frame is measured against a 160 x 160 dp box
                                        // converted to pixels for the current screen density.
                                        float decreaseToPercent = BitmapSaver.computeScalePercent(toFirstBitmap, WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F), WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F));
                                        // Any ratio of 1.0 or more is replaced by 0.6. For
                                        // example, a computed 1.25 becomes 0.6, so the frame is
                                        // stored at 60 percent of its size.
                                        if (decreaseToPercent >= 1.0F) {
                                            decreaseToPercent = 0.6F;
                                        }

                                        Log.d(ShortVideoSender.TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> " + decreaseToPercent);
                                        Bitmap toFirstJpgBitmap = BitmapSaver.scaleBitmap(toFirstBitmap, decreaseToPercent, true);
                                        if (toFirstJpgBitmap != null) {
                                            // The preview name is derived from the renamed video's
                                            // name, which ties the preview to that video file.
                                            String firstFrameFileName = FileCacheUtils.getFirstFrameFileName(fileName);
                                            File firstFrameFile = new File(FileCacheUtils.getFirstFrameDir() + firstFrameFileName);
                                            // Creates the cache directory on first use so that
                                            // saveJpeg has somewhere to write.
                                            if (!firstFrameFile.getParentFile().exists()) {
                                                firstFrameFile.getParentFile().mkdirs();
                                            }

                                            // Saved at JPEG quality 75. A failed save is not
                                            // logged, and sending continues either way.
                                            if (BitmapSaver.saveJpeg(toFirstJpgBitmap, 75, firstFrameFile)) {
                                                Log.i(ShortVideoSender.TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置：" + firstFrameFile.getAbsolutePath() + "）");
                                            }
                                        } else {
                                            Log.w(ShortVideoSender.TAG, "【短视频上传-首帧预览图生成】视频" + filePath + "的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
                                        }
                                    } else {
                                        Log.w(ShortVideoSender.TAG, "【短视频上传-首帧预览图生成】视频" + filePath + "的首帧预览图保存失败！");
                                    }
                                } catch (OutOfMemoryError oom) {
                                    Log.w(ShortVideoSender.TAG, "【短视频上传-首帧预览图生成】视频" + filePath + "的首帧图片尺寸压缩时OOM了", oom);
                                } catch (Exception e) {
                                    Log.w(ShortVideoSender.TAG, "【短视频上传-首帧预览图生成】视频" + filePath + "的首帧生成过程中出错了，原因：" + e.getMessage(), e);
                                }

                                // Reached whether or not the preview was produced. confirmSend is
                                // false, so the file goes through the upload path. The computed
                                // hash is passed as fileMd5.
                                ShortVideoSender.sendShortVideo(ShortVideoSender.this.context, false, ShortVideoSender.this.groupId, ShortVideoSender.this.fileMd5, ShortVideoSender.this.chatType, filePath, fileMd5);
                            }
                        } else {
                            Log.e(ShortVideoSender.TAG, "【SendShortVideo】要发送的短视频重命名失败！");
                            WidgetUtils.showToast(ShortVideoSender.this.context, Translator.getString(ShortVideoSender.this.context, "short_video_rename_failed_cancel"), WidgetUtils.ToastType.INFO);
                        }
                    } else {
                        WidgetUtils.showToast(ShortVideoSender.this.context, Translator.getString(ShortVideoSender.this.context, "short_video_md5_failed_cancel"), WidgetUtils.ToastType.WARN);
                    }

                }
            }.execute(new String[0]);
        }

    }

    /**
     * Convenience form with no completion observer.
     */
    public static void sendShortVideo(Context context, boolean confirmSend, String groupId, String fromUserId, final int chatType, final String fileFullName, final String fileMd5) {
        sendShortVideoWithCallback(context, confirmSend, groupId, fromUserId, chatType, fileFullName, fileMd5, null);
    }

    public static void sendShortVideoWithCallback(Context context, boolean confirmSend, final String groupId, final String fromUserId, final int chatType, final String fileFullName, final String fileMd5, final Observer callBack) {
        File file = new File(fileFullName);
        String fileName = file.getName();
        long fileLength = file.length();
        // A single fingerprint is shared by the local message entity and the message that is sent,
        // so the two can be matched later.
        final String fingerPrint = Protocal.genFingerPrint();
        // This FileMeta carries the full local path for the stored outgoing message. The one sent
        // later is built with a null path.
        final FileMeta fm = new FileMeta(fileName, fileMd5, fileLength, fileFullName);
        Message chatMessageEntity = null;
        // All three chat types build the entity the same way. For any other chatType value,
        // chatMessageEntity stays null.
        if (chatType == 0) {
            chatMessageEntity = MessageFactory.addOutgoingMessage(context, chatType, groupId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, fingerPrint));
        } else if (1 == chatType) {
            chatMessageEntity = MessageFactory.addOutgoingMessage(context, chatType, groupId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, fingerPrint));
        } else if (2 == chatType) {
            chatMessageEntity = MessageFactory.addOutgoingMessage(context, chatType, groupId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, fingerPrint));
        }

        String fileNamef = fileName;
        // Holds the actual send. It is either handed to the uploader or invoked directly below.
        // Only chat type 1 passes fromUserId; types 0 and 2 pass null. The context is cast to
        // Activity, so callers must pass an Activity.
        Observer doSendCallBack = (observable, data) -> {
            FileMeta fmForSend = new FileMeta(fileNamef, fileMd5, fileLength, null);
            if (chatType == 0) {
                CallRecordHelper.sendShortVideoMessage((Activity) context, chatType, groupId, null, fmForSend, fingerPrint, callBack);
            } else if (1 == chatType) {
                CallRecordHelper.sendShortVideoMessage((Activity) context, chatType, groupId, fromUserId, fmForSend, fingerPrint, callBack);
            } else if (2 == chatType) {
                CallRecordHelper.sendShortVideoMessage((Activity) context, chatType, groupId, null, fmForSend, fingerPrint, callBack);
            }

        };

        // With confirmSend false, the file and the send callback go to
        // FileSendHelper.uploadLargeFile together with the stored message entity.
        if (!confirmSend) {
            FileSendHelper.uploadLargeFile(context, fileNamef, fileFullName, fileMd5, chatMessageEntity, doSendCallBack);
        } else {
            // Without an upload, the entity is marked with secondary status 3 and as a forwarded
            // outgoing message, and then the send runs at once with null arguments.
            chatMessageEntity.setSendStatusSecondary(3);
            chatMessageEntity.setForwardOutgoing(true);
            doSendCallBack.update(null, null);
        }

    }

    /**
     * Confirming the dialog starts the hash, rename and send sequence.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        this.prepareAndSend();
    }

    /**
     * Cancelling deletes the recorded file, so nothing is left in the cache.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        FileUtils.deleteFile(ShortVideoSender.this.filePath);
    }

    /**
     * Returns the renamed file, or null on any failure. A null hash returns null without touching
     * either file.
     */
    public static File renameShortVideoFile(File file, String fileMd5, long duration) {
        File targetF = null;

        try {
            if (fileMd5 != null) {
                String targetName = FileCacheUtils.getShortVideoFileName(duration, fileMd5);

                try {
                    // The target is placed in the same directory as the source, so renameTo moves
                    // the file within one directory.
                    targetF = new File(file.getParent() + "/" + targetName);
                    // The target is returned only when the move happened.
                    if (file.renameTo(targetF)) {
                        return targetF;
                    }
                    Log.e(TAG, "【SendShortVideo】将临时文件" + file + "重命名失败了，上传将不能继续！");
                } catch (Exception e) {
                    Log.e(TAG, "【SendShortVideo】将临时文件" + file + "重命名失败了，上传将不能继续！", e);
                }

                // Renaming failed: clean up both files
                try {
                    // Reached when the rename fails or the block above throws. Both deletes are
                    // best-effort and their errors are ignored.
                    targetF.delete();
                    file.delete();
                } catch (Exception e) {
                }
                // Cleared so that callers see null after any failed attempt, even though a File
                // object was built.
                targetF = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，" + e.getMessage() + "，上传将不能继续！", e);
            return targetF;
        }

        return targetF;
    }

    /**
     * Checks run in a fixed order: exists, not a directory, size in range, and at least one second
     * long. The first failure shows its message and returns false. A null filePath makes new File
     * throw, which lands in the catch block and shows the retry toast.
     */
    public boolean isSendable() {
        try {
            File file = new File(this.filePath);
            if (this.filePath != null && file.exists()) {
                if (file.isDirectory()) {
                    Log.w(TAG, "【SendShortVideo】要发送的" + this.filePath + "不是文件，本地发送没有继续！");
                    WidgetUtils.showToast(this.context, Translator.getString(this.context, "short_video_not_file_cancelled"), WidgetUtils.ToastType.WARN);
                    return false;
                } else {
                    // Size must be in (0, maxShortVideoBytes]. An empty file is rejected along with
                    // oversized ones.
                    if (file.length() <= AppConfig.maxShortVideoBytes && file.length() > 0L) {
                        // Integer division of milliseconds. For example, 999 gives 0 and is
                        // rejected, while 1000 gives 1 and passes.
                        if (this.duration / 1000 < 1) {
                            Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "时长太短duration=" + this.duration + "毫秒(MIN=1秒)，本地发送没有继续！");
                            WidgetUtils.showToast(this.context, Translator.getString(this.context, "short_video_too_short_cancel"), WidgetUtils.ToastType.INFO);
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "大小非法，(MAX=" + AppConfig.maxShortVideoBytes + "字节)，本地发送没有继续！");
                        // Size problems use a modal alert rather than a toast, and it shows the
                        // limit formatted with zero decimals.
                        WidgetUtils.showAlert(this.context, Translator.getString(this.context, "short_video_file_limit_title"), Translator.formatText(this.context, "short_video_file_limit_message", new Object[]{StringUtils.formatFileSize(AppConfig.maxShortVideoBytes, 0)}));
                        return false;
                    }
                }
            } else {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(this.context, Translator.getString(this.context, "short_video_missing_cancelled"), WidgetUtils.ToastType.WARN);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(this.context, Translator.getString(this.context, "short_video_send_failed_retry"), WidgetUtils.ToastType.INFO);
            return false;
        }
    }

    /**
     * Checks only that the path is set and names an existing regular file. The fuller checks in
     * isSendable run later, inside prepareAndSend.
     */
    public void confirmSend() {
        if (this.filePath != null) {
            File file = new File(this.filePath);
            if (file.exists() && !file.isDirectory()) {
                // Formats the size with two decimals for the confirmation text.
                String text = StringUtils.formatFileSize(file.length(), 2);
                // The limit message shows maxShortVideoMs in whole seconds, e.g. 15000 becomes
                // 15.
                String text2 = this.hasMaxLimit ? Translator.formatText(this.context, "short_video_confirm_max_format", new Object[]{AppConfig.maxShortVideoMs / 1000, text}) : Translator.formatText(this.context, "short_video_confirm_format", new Object[]{text});
                if (this.confirmFirst) {
                    AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this.context);
                    builder.setTitle(Translator.getString(this.context, "short_video_record_complete_title"));
                    builder.setMessage(text2);
                    builder.setPositiveButton(Translator.getString(this.context, "common_ok"), (dialoginter, which) -> {
                        this.onPositiveClick(dialoginter, which);
                    });
                    builder.setNegativeButton(Translator.getString(this.context, "common_cancel"), (dialoginter, which) -> {
                        this.onNegativeClick(dialoginter, which);
                    });
                    // Not cancelable, so the dialog closes only through OK (send) or Cancel
                    // (delete the file).
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    this.prepareAndSend();
                }
            } else {
                // The path is set but the file is missing or is a directory; the user is asked to
                // retry.
                WidgetUtils.showAlert(this.context, Translator.getString(this.context, "common_prompt"), Translator.getString(this.context, "short_video_missing_retry"));
            }
        } else {
            // A null path means the sender was built without a file, so the send is abandoned.
            WidgetUtils.showAlert(this.context, Translator.getString(this.context, "common_prompt"), Translator.getString(this.context, "short_video_invalid_params_cancelled"));
        }

    }

}
