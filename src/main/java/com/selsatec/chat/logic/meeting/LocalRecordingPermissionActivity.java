/*
 * Obtains the user's consent for screen capture and hands it to LocalRecordingService. onCreate
 * asks MediaProjectionManager for its capture intent. onActivityResult starts the service as a
 * foreground service with the granted result code and data, and the activity finishes after any
 * result.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 专门用于请求 MediaProjection 权限的 Activity。
 */
public class LocalRecordingPermissionActivity extends Activity {
    /**
     * True from onCreate until onDestroy, so code in the same package can tell whether a capture
     * request is open.
     */
    static volatile boolean running;

    /** 请求录屏权限 */
    private void requestScreenCapture() {
        MediaProjectionManager mgr = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mgr == null) {
            Log.e("LocalRecordingPermission", "MediaProjectionManager not available");
            finish();
            return;
        }
        // Request code 1001 is the only one onActivityResult acts on.
        startActivityForResult(mgr.createScreenCaptureIntent(), 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        requestScreenCapture();
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1001) {
            finish();
            return;
        }

        // The service needs both the result code and the data Intent to rebuild the
        // MediaProjection. RESULT_OK is non-zero, so it passes the service's zero check.
        if (resultCode == RESULT_OK && data != null) {
            Intent serviceIntent = new Intent(this, LocalRecordingService.class);
            serviceIntent.putExtra("resultCode", resultCode);
            serviceIntent.putExtra("projectionData", data);
            // A service started this way must call startForeground soon. LocalRecordingService
            // does so before it requests the projection.
            startForegroundService(serviceIntent);

            Log.i("LocalRecordingPermission", "MediaProjection granted – LocalRecordingService started");
        } else {
            Log.w("LocalRecordingPermission", "User denied screen capture permission");
        }
        finish();
    }
}
