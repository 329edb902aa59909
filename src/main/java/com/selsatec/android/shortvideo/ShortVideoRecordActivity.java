/*
 * Records one short video from the camera into a new timestamp-named mp4 under the directory
 * passed in the "__saveDir__" extra, and returns the file's path, duration and a max-duration flag
 * to the caller through setResult. The surface callbacks tie the camera to the preview: creation
 * opens the camera and starts preview, destruction releases it. The record button alternates
 * between startRecording, which unlocks the camera and hands it to a fresh MediaRecorder, and
 * stopRecording, which stops through cancelRecording(false) and then finishes. The fields camera,
 * mediaRecorder, recording, startTime and outputPath are shared by all these paths, and the camera
 * must already be open when recording starts. The overridden finish() asks for confirmation while
 * recording, so internal exits call super.finish() to skip that check.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.R;

import app.config.AppConfig;

import app.ui2.StatusBarUtils;

import fileutil.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频动态（短视频）视频录制页面.
 */
public class ShortVideoRecordActivity extends BaseActivity {

    private final static String TAG = "ShortVideoRecordActivity";

    /**
     * Null whenever no camera is open; initCamera opens it and releaseCamera closes it and sets it
     * back to null.
     */
    private Camera camera;

    /**
     * Non-null only from configureRecorder until releaseRecorder, or until a failed start in
     * startRecorder clears it.
     */
    private MediaRecorder mediaRecorder;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Chronometer chronometer;
    private TextView maxTimeText;
    private ImageView animView;

    private ImageView recordButton;
    private Button closeButton;

    /**生成的视频文件的存储路径。*/
    private String outputPath;
    /**视频文件的保存目录。只作目录用，不包含文件名  */
    private String saveDir = null;
    /**当前是否正在录制中的标识。*/
    private boolean recording = false;
    /**视频录制开始时间戳（System.currentTimeMillis()）*/
    private long startTime = 0;

    /**
     * 媒体录制过程中，出现错误时的监听。
     */
    private MediaRecorder.OnErrorListener errorListener = (mr, what, extra) -> {
        // 出错时取消本次录制（删除不可用的文件），并重新打开相机预览
        Log.w(TAG, "【视频录制】录制出错，what=" + what + ", extra=" + extra);
        // cancelRecording also releases the camera, so initCamera below is what brings the preview
        // back.
        cancelRecording(true);
        Toast.makeText(ShortVideoRecordActivity.this, "视频录制出错了，请重试！", Toast.LENGTH_SHORT).show();
        initCamera();
    };
    /**
     * 媒体录制过程中，录制信息（如到达最大时长）的监听。
     */
    private MediaRecorder.OnInfoListener infoListener = (mr, what, extra) -> {
        // Only the max-duration event is handled; the configured limit is passed as the duration
        // instead of measuring elapsed time.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.v(TAG, "【视频录制】到达了最大录制时长（"+ AppConfig.maxShortVideoMs +"ms）");
            // 到达了最大视频录制时长，强制视频录制停止保存
            stopRecording(true, AppConfig.maxShortVideoMs);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            ShortVideoRecordActivity.this.surfaceHolder.getSurface();
        }
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            ShortVideoRecordActivity.this.onSurfaceReady();
        }
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            ShortVideoRecordActivity.this.onSurfaceGone();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从intent中获取视频文件保存目录
        saveDir = getIntent().getStringExtra("__saveDir__");

        // 设置正确的布局文件
        setContentView(R.layout.common_short_video_record_activity);

        StatusBarUtils.fitToolbarStatusBar(this, findViewById(R.id.toolbar), 0);

        // 校验视频保存目录是否配置好
        if (saveDir == null) {
            new AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage(getResources().getString(R.string.short_video_dir_not_prepared))
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> onSaveDirMissingConfirmed(dialog, which))
                    .show();
        }

        // 初始化界面各UI控件
        initViews();
        // 给各UI控件绑定事件
        bindListeners();
    }

    /**
     * 初始化界面各UI控件.
     */
    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.common_short_video_record_ac_record_surfaceView);
        recordButton = (ImageView) findViewById(R.id.common_short_video_record_ac_record_control);
        chronometer = (Chronometer) findViewById(R.id.common_short_video_record_ac_record_time);
        maxTimeText = (TextView) findViewById(R.id.common_short_video_record_ac_record_maxtime);
        animView = (ImageView) findViewById(R.id.common_short_video_record_ac_record_anim);
        closeButton = (Button) findViewById(R.id.common_short_video_record_ac_record_closeBtn);

        // Integer division truncates, e.g. 15000 ms shows 15 and 15999 ms also shows 15.
        maxTimeText.setText("(最长" + AppConfig.maxShortVideoMs /1000+"秒)");

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setFixedSize(320, 280);
        surfaceHolder.setKeepScreenOn(true);

        // From here on the surface lifecycle drives camera open and release through onSurfaceReady
        // and onSurfaceGone.
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * 给各UI控件绑定事件.
     */
    private void bindListeners() {
        recordButton.setOnClickListener(v -> onRecordButtonClick(v));
        closeButton.setOnClickListener(v -> onCloseButtonClick(v));
    }

    /**
     * 【录制】按钮被点击后的事件处理.
     */
    private void onRecordButtonClick(View v) {
        if (v.getId() == R.id.common_short_video_record_ac_record_control) {
            if (!recording) {
                startRecording();
            } else {
                // 停止录制并保存，第一个参数为false表示并非因到达最大时长而停止
                stopRecording(false, -1);
            }
        }
    }

    /**
     * 【关闭】按钮被点击后的事件处理.
     */
    private void onCloseButtonClick(View v) {
        finish();
    }

    /**
     * 短视频保存目录不存在时的【确定】按钮事件处理.
     * <p>
     * 本方法将把界面直接finish()。
     */
    private void onSaveDirMissingConfirmed(DialogInterface dialog, int which) {
        // Calls super.finish() directly so the overridden finish() and its recording check are
        // bypassed.
        super.finish();
    }

    /**
     * 视频录制启动出错时的【确定】按钮事件处理.
     * <p>
     * 本方法将把界面直接finish()。
     */
    private void onStartErrorConfirmed(DialogInterface dialog, int which) {
        super.finish();
    }

    /**
     * 【开始录制】按钮事件处理.
     */
    public void startRecording() {
        // 生成视频文件的保存路径
        outputPath = saveDir + createOutputFileName();

        // 如果视频要保存的目录不存在
        File f = new File(saveDir);
        // outputPath was built by plain concatenation, so saveDir must already end with a path
        // separator or the file name is glued onto the directory name.
        if(!f.exists())
            // 则先创建
            f.mkdirs();

        // 启动录制失败时弹窗提示
        if (!startRecorder()) {
            // A failed start leaves recording false, and confirming the dialog closes the screen.
            new AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频录制启动时出错了，请稍后再试！")
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> onStartErrorConfirmed(dialog, which))
                    .show();
        } else {
            // 开始录制，更新状态
            recording = true;
            // stopRecording uses this wall-clock value to compute the duration when it is given
            // -1; the chronometer keeps its own elapsedRealtime base.
            startTime = System.currentTimeMillis();
            // 更新UI状态
            updateRecordingUi();
        }
    }

    /**
     * 当通过界面或代码调用finish()时（不论是否真的已经finish()了）.
     */
    @Override public void finish() {
        // 视频录制过程中，提示用户先结束录制
        if (recording) {
            // While recording, no finish happens here; the cancel button only dismisses the
            // dialog, and confirming goes to onCancelExitConfirmed, which deletes the partial file
            // and uses super.finish() so this dialog does not reappear.
            new AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频正在录制中，点击\"确认\"将取消本次录制并退出当前界面。")
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> onCancelExitConfirmed(dialog, which))
                    .setNegativeButton(getResources().getString(R.string.general_cancel), null)
                    .show();
        }
        else
            super.finish();
    }

    /**
     * 录制过程中用户确认退出后的处理：取消录制并关闭界面.
     */
    private void onCancelExitConfirmed(DialogInterface dialog, int which) {
        // 取消录制
        cancelRecording(true);
        // 关闭录制界面
        super.finish();
    }

    /**
     * 根据当前录制状态更新UI上的相关显示.
     */
    private void updateRecordingUi() {
        if (recording) {
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            recordButton.setImageResource(R.drawable.common_short_video_recordvideo_stop);
            // 录制刚开始时暂时禁止点击，防止连续点击
            recordButton.setEnabled(false);
            // The cast below requires this resource to inflate as an AnimationDrawable, or it
            // throws ClassCastException.
            animView.setImageResource(R.drawable.common_short_video_recording_animation);
            ((AnimationDrawable) animView.getDrawable()).start();

            // 1秒后恢复按钮可点击
            new Handler().postDelayed(() -> enableRecordButton(), 1000);
        } else {
            // The chronometer base is not reset here, so the final time stays visible until the
            // next start resets it.
            chronometer.stop();
            recordButton.setImageResource(R.drawable.common_short_video_recordvideo_start);
            animView.setImageResource(R.drawable.common_short_video_recordvideo_start_amination_normal);
        }
    }

    private void enableRecordButton() {
        recordButton.setEnabled(true);
    }

    private void onSurfaceReady() {
        initCamera();
    }
    private void onSurfaceGone() {
        releaseCamera();
    }

    /**
     * 释放相机资源.
     */
    private void releaseCamera() {
        // The null check makes repeated calls harmless, and nulling the field lets initCamera and
        // cancelRecording see that no camera is held.
        if (camera != null) {
            // 不显示任何预览帧图片
            camera.setPreviewCallback(null);
            // 停止预览
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 开始视频录制。
     */
    private boolean startRecorder() {
        // Steps must run in this order: unlock, configure, prepare, start. On any exception the
        // recorder is released and the camera relocked so preview keeps ownership, and false is
        // returned. For example, if Camera.open found no camera, camera.unlock() throws
        // NullPointerException and the method returns false.
        try {
            // 解锁相机，以便recorder使用
            camera.unlock();
            // 初始化并配置视频录制
            configureRecorder();

            mediaRecorder.prepare();
            mediaRecorder.start();

        } catch (Exception e) {
            Log.w(TAG, e);
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            try {
                if (camera != null)
                    camera.lock();
            } catch (Exception le) {
                Log.w(TAG, le);
            }
            return false;
        }
        return true;
    }

    /**
     * The error listener is removed first so a failure during stop cannot re-enter
     * cancelRecording. MediaRecorder.stop() throws a RuntimeException when no valid data was
     * recorded; the finally block still frees the recorder, and the exception propagates so
     * cancelRecording treats the file as unusable.
     */
    private void releaseRecorder() {
        mediaRecorder.setOnErrorListener(null);
        mediaRecorder.setPreviewDisplay(null);

        try {
            mediaRecorder.stop();
        } finally {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 设置相机参数.
     */
    private void configureCameraParams() {
        Camera.Parameters params = camera.getParameters();
        // Any non-landscape orientation is treated as portrait, rotating the preview by 90
        // degrees.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            params.set("orientation", "portrait");
            camera.setDisplayOrientation(90);
        } else {
            params.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
        }
        // Continuous video focus is only requested when the camera reports it, since unsupported
        // values would fail in setParameters.
        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        params.setRecordingHint(true);
        enableVideoStabilization(params);
        // All parameter changes are applied in this single call.
        camera.setParameters(params);
    }

    private void configureRecorder() {
        // A fresh recorder is created for every recording. Calls below follow the MediaRecorder
        // state order (sources, then output format, then encoders, size and file); out of order
        // they throw IllegalStateException, which startRecorder catches.
        mediaRecorder = new MediaRecorder();

        mediaRecorder.reset();
        // 把camera给recorder使用
        // note：本方法必须在方法mediaRecorder.setOutputFormat()前面调用
        mediaRecorder.setCamera(camera);

        // 录制时出错时的监听事件
        mediaRecorder.setOnErrorListener(errorListener);
        // 录制信息的事件监听（比如达到了最大视频录制时长时）
        mediaRecorder.setOnInfoListener(infoListener);
        // 最大录制时长
        mediaRecorder.setMaxDuration(AppConfig.maxShortVideoMs);

        // 把surface给recorder用于预览
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // 设置输入源为麦克风
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // 设置输出文件格式
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

        // 设置音视频的编码器
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // If looking up the 480P profile throws, the lowest-quality profile is used; only its
        // frame rate and frame size are used, while the encoders and bit rates are set here.
        CamcorderProfile mProfile;
        try {
            // 优先使用480P的预定义录制参数
            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } catch (Exception ne) {
            Log.w(TAG, "【视频录制】此手机不支持QUALITY_480P录制，为保兼容性将使用最低质量进行录制。", ne);
            // 尝试使用最低质量视频录制（保兼容性的）
            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
        // 仅记录日志，videoFrameWidth和videoFrameHeight的值跟具体手机和当前情况（比如前后摄像头）有关
        Log.i(TAG, "【视频录制】预定义录制参数中，mProfile.videoFrameWidth="+mProfile.videoFrameWidth+", mProfile.videoFrameHeight="+mProfile.videoFrameHeight);

        // 设置音频的编码码率
        mediaRecorder.setAudioEncodingBitRate(44100);
        // 设置视频编码码率及录制帧频率
        if (mProfile.videoBitRate > 2*1024*1024) {
            // Bit rate is chosen from the profile, e.g. a profile of 3,000,000 bps is capped to
            // 2,097,152, while one of 1,500,000 bps gets 1,048,576.
            mediaRecorder.setVideoEncodingBitRate(2*1024*1024);
        } else {
            mediaRecorder.setVideoEncodingBitRate(1024*1024);
        }
        // The frame rate and, below, the video size come straight from the chosen profile.
        mediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);

        // 统一按竖直时的角度设置视频输出角度
        mediaRecorder.setOrientationHint(90);
        // 设置视频的分辨率
        mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
        // 视频在磁盘上要存放的路径
        mediaRecorder.setOutputFile(outputPath);
    }

    /**
     * 设置视频防抖（硬件支持时）.
     *
     * @param parameters 相机参数
     */
    private void enableVideoStabilization(Camera.Parameters parameters) {
        // Stabilization is only enabled when the hardware reports support, leaving parameters
        // unchanged otherwise.
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }
    }

    /**
     * Names have the form shortvideo_ plus eight date digits, an underscore and six time digits,
     * then .mp4. Two recordings started in the same second get the same name, and the later one
     * overwrites the earlier.
     */
    private String createOutputFileName() {
        // 用日期来作为视频文件名，降低重名的机率
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = dateFormat.format(new Date());

        String fileName = "shortvideo_" + timestamp + ".mp4";
        return fileName;
    }

    /**
     * Any camera already held is released first, so the reopen after a recorder error does not
     * keep two handles.
     */
    private void initCamera() {
        try {
            // 初始化相机
            if (camera != null) {
                releaseCamera();
            }
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera; the camera
            // stays null and a later start fails in startRecorder.
            if (camera == null) {
                Toast.makeText(this, "未能获取到相机！", Toast.LENGTH_SHORT).show();
                return;
            }
            camera.setPreviewDisplay(surfaceHolder);

            configureCameraParams();
            camera.startPreview();
        } catch (Exception e) {
            // Errors are only logged; if open itself threw, camera remains null.
            Log.w(TAG, "【视频录制】Error initCamera: "+e.getMessage(), e);
        }
    }


    /**
     * 当前正在录制过后，点击【完成】后的收尾统一方法.
     *
     * @param reachedMaxRecordTime 录视频时间是否已经到达了最大时长
     * @param recordTimeLength 录制时长（毫秒），为-1时按开始时间计算
     */
    public void stopRecording(boolean reachedMaxRecordTime, long recordTimeLength) {
        // -1 means measure from startTime, e.g. startTime 10,000 and now 25,500 gives 15,500 ms.
        if(recordTimeLength == -1) {
            // 视频录制的真实时长
            recordTimeLength = System.currentTimeMillis() - startTime;
        }
        // 停止录制（不删除文件）
        cancelRecording(false);
        // cancelRecording clears outputPath only when stopping the recorder threw, so null here
        // means no usable file.
        if (outputPath == null) {
            // 停止录制失败，没有可用的视频文件
            setResult(Activity.RESULT_CANCELED);
            super.finish();
            return;
        }
        Log.i(TAG, "【视频录制】视频录制完成(时长:" + recordTimeLength + "ms)，保存路径是：" + outputPath);

        // 把录制完的视频文件的保存路径返回给调用者
        Intent data = new Intent();
        // The caller reads "path" (String), "duration" (long milliseconds) and
        // "reachedMaxRecordTime" (boolean).
        data.putExtra("path", outputPath);
        data.putExtra("duration", recordTimeLength);
        data.putExtra("reachedMaxRecordTime", reachedMaxRecordTime);
        setResult(Activity.RESULT_OK, data);
        // 关闭当前界面
        super.finish();
    }

    /**
     * 取消当前的视频录制，但界面并不关闭.
     *
     * @param deleteOutputFile true表示取消录制并删除已录制的视频文件；否则只取消不删文件
     */
    public void cancelRecording(boolean deleteOutputFile) {
        if(this.recording) {
            Log.d(TAG, "【视频录制】当前正在录制中，cancelRecording时需先停止录制相关逻辑。。。");
            // If stopping the recorder fails, the file is unusable: it is deleted and outputPath is
            // cleared. An exception in the later steps skips the steps after it.
            boolean stopped = false;
            try {
                releaseRecorder();
                stopped = true;
            } catch (Exception e) {
                Log.w(TAG, "【视频录制】停止录制时发生异常，原因："+e.getMessage(), e);
            }
            try {
                startTime = 0;

                // The camera is relocked, reclaiming it from the recorder before release;
                // afterwards no camera is held, so preview resumes only if initCamera is called.
                camera.lock();
                releaseCamera();

                // 标为未录制状态，并更新UI
                recording = false;
                updateRecordingUi();

                // 需要时删除已录制的文件
                if ((deleteOutputFile || !stopped) && outputPath != null)
                    FileUtils.deleteFile(outputPath);
            } catch (Exception e) {
                Log.w(TAG, "【视频录制】cancelRecording时发生异常，原因："+e.getMessage(), e);
            }
            // Clearing outputPath tells stopRecording there is no file to return.
            if (!stopped)
                outputPath = null;
        }
        else{
            // When not recording, nothing is released or deleted.
            Log.d(TAG, "【视频录制】当前未在录制中，cancelRecording时直接通出当前界面即可。");
        }
    }

}
