/*
 * Records the default display and the microphone into an MP4 file in the public Movies directory
 * while running as a foreground service. onStartCommand checks the projection token, posts an
 * ongoing notification with a stop action, gets the MediaProjection and calls startRecording.
 * startRecording prepares MediaRecorder and mirrors the screen into the recorder's surface through
 * a virtual display. The stop action, the projection's onStop callback and onDestroy all go
 * through stopRecording. It finalizes the file, releases the display and the projection, and
 * indexes the file and announces it when the file has content.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalRecordingService extends Service {
    /**
     * True from onCreate until onDestroy.
     */
    public static volatile boolean running = false;

    private static final String CHANNEL_ID = "local_recording_channel";
    /**
     * The saved-file notification uses 9002, so it does not replace this ongoing one.
     */
    private static final int NOTIFICATION_ID = 9001;
    private static final String ACTION_STOP = "com.selsatec.chat.meeting.LOCAL_RECORDING_STOP";

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private File outputFile;

    /**
     * Read once in onCreate. The same values size both the recorder and the virtual display, so
     * the mirrored frames match the video size.
     */
    private int width;
    private int height;
    private int densityDpi;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        readDisplayMetrics();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it passes a null intent. There is no token to
        // resume with, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
            stopSelf();
            return START_NOT_STICKY;
        }

        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent projectionData = intent.getParcelableExtra("projectionData");

        // The extra defaults to 0, which is RESULT_CANCELED, so a missing or cancelled result is
        // rejected.
        if (resultCode == 0 || projectionData == null) {
            Log.e("LocalRecordingService", "Missing MediaProjection token, stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        createNotificationChannel();
        // The service must be in the foreground before getMediaProjection, because recent Android
        // versions require a running foreground service for a projection.
        startForeground(NOTIFICATION_ID, buildNotification());

        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, projectionData);
        if (projection == null) {
            Log.e("LocalRecordingService", "Failed to obtain MediaProjection");
            stopSelf();
            return START_NOT_STICKY;
        }

        startRecording();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        stopRecording();
        super.onDestroy();
    }

    /**
     * getRealMetrics reports the full display size, including areas taken by system bars.
     */
    private void readDisplayMetrics() {
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
    }

    private void createNotificationChannel() {
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, "录制会议", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("录制进行中");
        channel.setSound(null, null);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent stopIntent = new Intent(this, LocalRecordingService.class);
        stopIntent.setAction(ACTION_STOP);
        // The intent leads back into onStartCommand's ACTION_STOP branch. Android 12 and later
        // require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("录制中")
                .setContentText("会议录制正在进行，点击停止")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "停止录制", stopPendingIntent)
                .build();
    }

    private void startRecording() {
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!moviesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            moviesDir.mkdirs();
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        outputFile = new File(moviesDir, "meeting_" + timestamp + ".mp4");

        // API 31 and later take a Context. Older versions use the no-argument constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            recorder = new MediaRecorder(this);
        } else {
            recorder = new MediaRecorder();
        }

        try {
            // 只录制本地麦克风音频
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // MediaRecorder requires the sources before the output format, and the encoders, sizes
            // and output file after it.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 5 × 1024 × 1024 = 5,242,880 bits per second, about 5 Mbit/s.
            recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            recorder.setVideoFrameRate(30);
            recorder.setVideoSize(width, height);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
        } catch (IOException e) {
            Log.e("LocalRecordingService", "MediaRecorder prepare failed: " + e.getMessage(), e);
            // The projection is kept here. stopSelf leads to onDestroy and stopRecording, where
            // the unstarted recorder's stop throws and the empty file is deleted.
            // releaseCapture(true) then stops the projection.
            releaseCapture(false);
            stopSelf();
            return;
        }

        // If the system or the user ends the projection, the file is finalized and the service
        // ends.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
                stopSelf();
            }
        }, null);
        // With a SURFACE video source, getSurface is valid only after prepare. AUTO_MIRROR copies
        // the default display's content into that surface.
        virtualDisplay = projection.createVirtualDisplay(
                "LocalRecording",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(),
                null,
                null);

        recorder.start();
        Log.i("LocalRecordingService", "Recording started → " + outputFile.getAbsolutePath());
    }

    private void stopRecording() {
        Log.i("LocalRecordingService", "Stopping recording");
        // Gates the scan and the saved notification. A second call, for example after the stop
        // action and then onDestroy, finds recorder and projection null and does nothing more.
        boolean recordingSucceeded = false;

        if (recorder != null) {
            try {
                recorder.stop();
                recordingSucceeded = true;
            } catch (Exception e) {
                // stop() can throw when the recording was very short.
                Log.w("LocalRecordingService", "MediaRecorder stop error (may be OK if recording was very short): " + e.getMessage());
                // Discard the output file.
                if (outputFile != null && outputFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                    outputFile = null;
                }
            } finally {
                // Each call is guarded on its own, so a failing reset still lets release run and
                // the field be cleared.
                try { recorder.reset(); } catch (Exception ignored) {}
                try { recorder.release(); } catch (Exception ignored) {}
                recorder = null;
            }
        }

        releaseCapture(true);

        // Only save if recording actually succeeded.
        if (recordingSucceeded && outputFile != null && outputFile.exists() && outputFile.length() > 0) {
            // Adds the file to the media store so gallery apps can list it.
            MediaScannerConnection.scanFile(this,
                    new String[]{outputFile.getAbsolutePath()},
                    new String[]{"video/mp4"},
                    null);
            showSavedNotification(outputFile);
            Log.i("LocalRecordingService", "Recording saved: " + outputFile.getAbsolutePath()
                    + " (" + outputFile.length() / 1024 + " KB)");
        }
    }

    /**
     * stopProjection is false only on the prepare-failure path, where the projection is stopped
     * later by stopRecording.
     */
    private void releaseCapture(boolean stopProjection) {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null && stopProjection) {
            projection.stop();
            projection = null;
        }
    }

    private void showSavedNotification(@NonNull File file) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("录制已保存")
                .setContentText("已保存到相册：" + file.getName())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true);

        manager.notify(9002, builder.build());
    }
}
