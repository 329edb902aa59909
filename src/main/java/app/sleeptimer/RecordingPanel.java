/*
 * Drives a voice recording panel. startRecording starts a VoiceRecorder on a background task,
 * writing to a temp_-prefixed file, and shows a frame with a rotating light and a 60-second limit
 * timer; the recorder's callbacks refresh the volume icon and the mm:ss duration. Send, cancel,
 * the timeout dialog and a failed start all go through stopRecording and stopRecorder, and then
 * call the subclass's onRecordingEnded; a send also hands the file to VoiceMessageSender. The
 * volatile stopRequested flag lets a stop that arrives during the background start make that start
 * discard its file. Each new panel purges temp files older than one hour (60 * 60 * 1000 =
 * 3,600,000 ms) in the background.
 */
package app.sleeptimer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import task.BackgroundTask;
import task.CountdownTimer;
import fileutil.FileUtils;

public abstract class RecordingPanel {
    private static final String LOG_TAG = "RecordingPanel";
    /** 临时语音文件的文件名前缀 */
    private static final String TEMP_VOICE_FILE_PREFIX = "temp_";
    /**
     * Formats a millisecond count as minutes and seconds, so 75000 ms prints as 01:15; it only
     * shows elapsed time correctly because of the zone set below.
     */
    public final static SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat("mm:ss");

    static {
        // Without UTC the local offset would leak into the output: in a +05:30 zone, 0 ms would
        // print as 30:00.
        DURATION_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Activity activity = null;
    /**
     * targetId and chatType are used only when a finished recording is handed to
     * VoiceMessageSender.
     */
    private String targetId = null;
    private int chatType;

    private ViewGroup recordFrame = null;
    private Animation rotateAnimation = null;
    private ImageView volumeView = null;
    private ImageView lightEffectView = null;
    private TextView durationView = null;
    private View sendView = null;
    private Button cancelButton = null;

    /**
     * Created once in the constructor and reused for every recording; startRecording resets it
     * before each start.
     */
    private VoiceRecorder recorder = null;
    /**
     * Holds at most one timer: startMaxDurationTimer replaces it and cancelTimer nulls it.
     */
    private CountdownTimer timeoutTimer = null;
    /** 录音启动期间收到停止请求时置为true，后台启动完成后据此立即停止录音。 */
    private volatile boolean stopRequested = false;

    public RecordingPanel(Activity activity, String targetId, int chatType) {
        this.activity = activity;
        this.targetId = targetId;
        this.chatType = chatType;

        // The recorder's callbacks read volumeView and durationView only when they fire, so
        // building the recorder before bindViews is fine. findViewById is called from this
        // constructor, so a subclass's implementation runs before the subclass's own fields are
        // set.
        createRecorder();
        bindViews();
        // bindListeners must follow bindViews because it attaches listeners to sendView and
        // cancelButton, which are null until bindViews runs.
        bindListeners();

        //清理下临时目录下的过期的语音文件
        cleanTempFilesAsync(activity, 60 * 60 * 1000, TEMP_VOICE_FILE_PREFIX);
    }

    /**
     * Cancels any earlier timer first, so a restart never leaves two timers alive, then builds a
     * 60 * 1000 = 60000 ms countdown.
     */
    private void startMaxDurationTimer() {
        cancelTimer();

        // 录音达到最大时长（60秒）时停止录音，并询问用户是否发送
        timeoutTimer = new CountdownTimer(60 * 1000) {

            @Override
            protected void onFinish() {
                // Stops the recording while keeping the file and hides the frame before asking, so
                // the dialog appears after recording has ended; the captured path is what the
                // positive button sends.
                final String recordedPath = stopRecording(false);

                final AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(
                        activity);
                builder.setTitle(R.string.general_prompt)
                        .setMessage(RecordingPanel.this.activity.getString(R.string.chat_playvoice_send_for_at_max_hint))
                        .setPositiveButton(R.string.chat_playvoice_send_for_at_max, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the session before sending, in the same order as
                                // sendRecording.
                                RecordingPanel.this.onRecordingEnded();
                                sendVoiceFile(recordedPath);
                            }
                        }).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only notifies the end of the session; the recorder is already
                                // stopped, and the kept temp file is left for the hourly purge.
                                finishRecording(false);
                            }
                        }).show();
            }
        };
    }


    //----------------------------------------------------------------------------------------------------------------------
    private String stopRecorder(boolean deleteFile) {

        // Set before anything else, so that a background start still in progress (when isRecording
        // below may still be false) sees the flag and stops and deletes its own file.
        stopRequested = true;
        cancelTimer();

        String audioPath = null;
        // If the recorder is not recording, nothing is stopped and null is returned; sendVoiceFile
        // turns null into an invalid-file warning.
        if(recorder.isRecording()) {
            try {
                // audioPath is assigned only when stop returns, so if stop throws it stays null
                // and the log shows null for the path.
                audioPath = recorder.stop();
                // The path is still returned after deletion, but every caller that passes true
                // ignores it.
                if(deleteFile) {
                    try {
                        FileUtils.deleteFile(audioPath);//删除之前（被取消的）录制的语音文件
                    } catch (Exception eee) {
                        Log.e(LOG_TAG, eee.getMessage(), eee);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "停止录音时出错了：" + e.getMessage() + "(" + audioPath + ")", e);
            }
        }

        return audioPath;
    }


    //----------------------------------------------------------------------------------------------------------------------

    private void cancelTimer() {
        // Calling it again finds null and does nothing, so stop paths can call it freely.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();

            timeoutTimer = null;// 引用清空，使gc能回收，否则还是会被持久引用！
        }
    }

    //----------------------------------------------------------------------------------------------------------------------

    /**
     * 清理临时目录下指定前缀的超过
     * lifespan（即已存活的时长，超过该时长就会被删除）的文件
     *
     * @param context
     * @param lifespan 该文件已存活的时长（单位：毫秒，按文件最后修改时间计算）
     * @param prefixFileName 要清理文件的前缀
     */
    public static void deleteExpiredFiles(Context context, long lifespan, final String prefixFileName)
    {
        // Any failure during the scan is logged at debug level and swallowed, and the caller gets
        // no result.
        try {
            //先判断该目录是否存在
            File tempFileDir = new File(AudioDuration.getVoiceDir(context));
            if (tempFileDir.exists()) {
                //清理掉以前的残留文件
                File[] tempFiles = tempFileDir.listFiles(new PrefixFilenameFilter(prefixFileName));
                if (tempFiles != null && tempFiles.length > 0) {
                    for (File file : tempFiles) {
                        if (file.isFile() && file.exists()) {
                            // Age is measured from the last modification: with a lifespan of
                            // 3,600,000 ms, a file modified 90 minutes ago has aliveTime 5,400,000
                            // and is deleted, while one modified 10 minutes ago is kept.
                            long aliveTime = System.currentTimeMillis() - file.lastModified();
                            //超过lifespan毫秒的文件就删除（按文件最后修改时间计算）
                            if (aliveTime >= lifespan) {
                                Log.d(LOG_TAG, "文件" + file.getAbsolutePath() + "距今已"
                                        + aliveTime + "毫秒(超过了最大生存期" + lifespan + ")了，即将被删除！");
                                // The delete result is not checked; a file that fails to delete is
                                // simply seen again on the next run.
                                file.delete();
                            } else {
                                Log.d(LOG_TAG, "文件" + file.getAbsolutePath() + "距今只有"
                                        + aliveTime + "毫秒(没有超过最大生存期" + lifespan + ")，无需被删除.");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "清理目录" + AudioDuration.getVoiceDir(context) + "下的临时语音文件时出错了，" + e.getMessage(), e);
        }
    }

    public static void cleanTempFilesAsync(final Context context, final long lifespan, final String prefixFileName) {
        // Runs the scan inside a BackgroundTask so that listing and deleting files stays off the
        // caller; nothing is returned.
        new BackgroundTask() {

            @Override
            protected Object doInBackground(Object... params) {
                deleteExpiredFiles(context, lifespan, prefixFileName);
                return null;
            }
        }.execute();
    }
    //----------------------------------------------------------------------------------------------------------------------
    // region View Caches & Event Handle
    //----------------------------------------------------------------------------------------------------------------------

    protected abstract View findViewById(int pId);

    /**
     * Called after every path that ends a session: the send button, the cancel button, both
     * buttons of the timeout dialog, and the startup-failure dialog.
     */
    public abstract void onRecordingEnded();

    protected void bindListeners() {
        // The click listeners only forward to the private handlers below.
        sendView.setOnClickListener(view -> onSendClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
    }

    protected void bindViews() {
        // Each cast assumes that the view with that id has that widget type; findViewById is
        // supplied by the subclass.
        recordFrame = (ViewGroup) findViewById(R.id.chatting_list_view_record_frame_llRecording);
        // Loaded once here; setRecordingVisible starts and clears this same animation for every
        // recording.
        rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.chatting_list_view_voice_recording_light_rotate);
        sendView = findViewById(R.id.chatting_list_view_record_frame_llSend);
        volumeView = (ImageView) findViewById(R.id.chatting_list_view_record_frame_viewVolumn);
        lightEffectView = (ImageView) findViewById(R.id.chatting_list_view_record_frame_viewLightEfect);
        durationView = (TextView) findViewById(R.id.chatting_list_view_record_frame_viewDuration);
        cancelButton = (Button) findViewById(R.id.chatting_list_view_record_frame_btnCalcel);
    }


    protected void createRecorder() {
        recorder = new VoiceRecorder(activity) {
            @Override
            protected void onVolumeUpdate(double monstate) {
                // The recorder reports volume while recording, and updateVolumeIcon maps it to one
                // of the animation frames.
                updateVolumeIcon(volumeView, monstate);
            }

            @Override
            protected void onDurationUpdate(long diation) {
                // Renders the recorder's elapsed milliseconds through the shared UTC mm:ss
                // formatter.
                updateDurationText(DURATION_FORMAT, durationView, diation);
            }
        };
    }

    private void onSendClick(View view) {
        sendRecording();
    }

    /**
     * 录音完成。将调用该方法后，开始真正的发送语音消息指令。
     *
     */
    public void sendRecording()
    {
        // Stopping first finalizes the file and yields its path. getDuration, read later in
        // sendVoiceFile, still reflects this recording because the recorder is reset only when the
        // next recording starts.
        String audioPath = stopRecording(false);
        onRecordingEnded();
        sendVoiceFile(audioPath);
    }


    private void onCancelClick(View view) {
        // true deletes the recorded file before the session end is reported.
        finishRecording(true);
    }

    private void finishRecording(boolean deleteFile) {
        // With false the recorder is left as it is; the timeout path has already stopped it.
        if(deleteFile)
            stopRecording(true);

        onRecordingEnded();
    }


    //----------------------------------------------------------------------------------------------------------------------

    /**
     * 动态更新录音时长及显示
     *
     * @param durationTextView    显示录音"时长"的UI组件
     * @param currentDuration    当前录音时长（单位：毫秒）
     */
    public static void updateDurationText(SimpleDateFormat formatter, TextView durationTextView, long currentDuration) {
        // For example, 5000 ms through DURATION_FORMAT shows 00:05, and 0 shows 00:00.
        durationTextView.setText(formatter.format((currentDuration)));
    }

    /**
     * 动态更新录音时音量大小显示（音量动画效果）
     *
     *
     * @param volumeView    显示录音音量的UI组件
     * @param dbPower    当前音量
     */
    public static void updateVolumeIcon(ImageView volumeView, double dbPower) {
        // change icon accourding to the signal stength（在dbPower 超过指定的区间时，更改imageview的 内容，也就是动画的效果）
        if (dbPower < 200.0){
            // Picks one of fourteen frames by volume band, with bands roughly doubling at first.
            // For example, 950 lies between 800 and 1600 and selects frame 04. Any value below
            // 200, negatives included, selects frame 01, and anything above 28000 selects frame
            // 14.
            volumeView.setImageResource(R.drawable.record_animate_01);
        }else if (dbPower > 200.0 && dbPower < 400.0){
            volumeView.setImageResource(R.drawable.record_animate_02);
        }else if (dbPower > 400.0 && dbPower < 800.0){
            volumeView.setImageResource(R.drawable.record_animate_03);
        }else if (dbPower > 800.0 && dbPower < 1600.0){
            volumeView.setImageResource(R.drawable.record_animate_04);
        }else if (dbPower > 1600.0 && dbPower < 3200.0){
            volumeView.setImageResource(R.drawable.record_animate_05);
        }else if (dbPower > 3200.0 && dbPower < 5000.0){
            volumeView.setImageResource(R.drawable.record_animate_06);
        }else if (dbPower > 5000.0 && dbPower < 7000.0){
            volumeView.setImageResource(R.drawable.record_animate_07);
        }else if (dbPower > 7000.0 && dbPower < 10000.0){
            volumeView.setImageResource(R.drawable.record_animate_08);
        }else if (dbPower > 10000.0 && dbPower < 14000.0){
            volumeView.setImageResource(R.drawable.record_animate_09);
        }else if (dbPower > 14000.0 && dbPower < 17000.0){
            volumeView.setImageResource(R.drawable.record_animate_10);
        }else if (dbPower > 17000.0 && dbPower < 20000.0){
            volumeView.setImageResource(R.drawable.record_animate_11);
        }else if (dbPower > 20000.0 && dbPower < 24000.0){
            volumeView.setImageResource(R.drawable.record_animate_12);
        }else if (dbPower > 24000.0 && dbPower < 28000.0){
            volumeView.setImageResource(R.drawable.record_animate_13);
        }else if (dbPower > 28000.0){
            volumeView.setImageResource(R.drawable.record_animate_14);
        }
    }

    private void sendVoiceFile(String audioPath) {
        // A null path means the recorder produced nothing (it was not recording, or stop failed),
        // so a warning toast is shown and nothing is sent.
        if (audioPath != null) {
            // The duration passed along is the recorder's value from the recording that just
            // stopped.
            new VoiceMessageSender(activity, chatType, targetId, audioPath, recorder.getDuration()).send();
        } else {
            WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendvoice_voice_file_invalid),
                    WidgetUtils.ToastType.WARN);
        }
    }

    private void setRecordingVisible(boolean isRecording)
    {
        if (isRecording) {
            // The interpolator is set to linear so the light turns at a steady speed.
            lightEffectView.startAnimation(rotateAnimation);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            recordFrame.setVisibility(View.VISIBLE);
        } else {
            // Hiding also clears the rotation, so no animation keeps running behind the hidden
            // frame.
            recordFrame.setVisibility(View.GONE);
            lightEffectView.clearAnimation();
            rotateAnimation.setInterpolator(null);
        }
    }

    /**
     * Clears state and shows the UI on the pre-execute side, starts the recorder in the
     * background, and reports only an explicit failure back on the result side.
     */
    public void startRecording() {
        // ①开始录音
        new BackgroundTask() {

            @Override
            protected Boolean doInBackground(Object... arg0) {
                try {
                    // The temp_ prefix plus the current milliseconds gives each recording a
                    // distinct name that the expiry purge will match.
                    String fileName = TEMP_VOICE_FILE_PREFIX + System.currentTimeMillis();
                    String fullFilePath = AudioDuration.getVoiceDirPath(activity)
                            + AudioDuration.buildFileName(fileName);

                    // The start runs in the background; a send or cancel can arrive while it is
                    // still in progress.
                    recorder.start(fullFilePath);
                    // A stop that arrived during the start found the recorder not yet recording,
                    // so this branch stops it and deletes the file instead.
                    if (stopRequested) {
                        // 启动期间已被取消或发送，立即停止并删除文件
                        FileUtils.deleteFile(recorder.stop());
                        // null means the start was discarded on purpose, which onStartResult must
                        // tell apart from a failure.
                        return null;
                    }
                    return true;
                } catch (Exception iOException) {
                    Log.e(LOG_TAG, "开启录音时出错了：" + iOException.getMessage(), iOException);
                    // false is the only result that brings up the failure dialog.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The background result is a Boolean or null, so the cast keeps null as null.
                onStartResult((Boolean) result);
            }

            protected void onStartResult(Boolean result_success) {
                // Only an explicit false acts here; true (started) and null (discarded) pass
                // silently.
                if (result_success != null && !result_success) {
                    // The limit timer was already started in the pre-execute step, so it must be
                    // cancelled on failure.
                    cancelTimer();
                    setRecordingVisible(false);

                    final AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(activity);
                    builder.setTitle(R.string.general_prompt).setMessage(activity.getString(R.string.chat_sendvoice_startup_recorder_faild))
                            .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes a file only if the recorder reports that it is
                                    // recording; otherwise it just resets the display, and then
                                    // the session is ended.
                                    stopRecording(true);
                                    onRecordingEnded();
                                }
                            }).show();
                }
            }

            @Override
            protected void onPreExecute() {
                // Ends any earlier recording and keeps its file; this also sets stopRequested to
                // true.
                stopRecorder(false);// 先停止可能仍在进行的录音
                // Must follow stopRecorder. In the reverse order the flag would stay true and the
                // new start would be discarded at once.
                stopRequested = false;
                // Reset comes before the duration is read, so the display starts from the fresh
                // recorder's value.
                recorder.reset();

                updateDurationText(DURATION_FORMAT, durationView, recorder.getDuration());//  更新显示录音时长
                setRecordingVisible(true);//显示录音界面

                //开始录音，则立即开启最大时长检测定时器（注意：这个定时器是每次都在这里重建的）
                startMaxDurationTimer();
            }

        }.execute();
    }


    /**
     * 停止录音并隐藏录音界面。
     *
     * @param cancel 为true时删除已录制的语音文件
     */
    public String stopRecording(boolean cancel) {

        // cancel true deletes the file; the path is returned either way when a recording was
        // stopped.
        String outPath = stopRecorder(cancel);

        setRecordingVisible(false);
        // Resetting to 0 leaves 00:00 ready for the next recording.
        updateDurationText(DURATION_FORMAT, durationView, 0);

        return outPath;
    }

    //按文件名前缀过滤的文件过滤器
    public static class PrefixFilenameFilter implements FilenameFilter
    {
        /**
         * Fixed at construction; every name is compared against it.
         */
        private String prefix = null;

        public PrefixFilenameFilter(String prefix)
        {
            this.prefix = prefix;
        }

        public boolean matchesPrefix(String name)
        {
            // A null name is rejected rather than tested.
            if(name != null)
            {
                return name.startsWith(prefix);
            }
            return false;
        }

        @Override
        public boolean accept(File dir, String filename)
        {
            // The directory is ignored; only the file name's prefix decides.
            return matchesPrefix(filename);
        }
    }

}
