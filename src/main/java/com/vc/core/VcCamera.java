/*
 * Wraps the legacy android.hardware.Camera API to open a front or back camera, set its preview
 * format, size, frame rate, focus mode and display orientation, and pass rate-limited preview
 * frames to a VcController for sending. openCamera tries the front camera first (a reflective
 * lookup, then fallbacks chosen by manufacturer string) and then the back camera. startCamera
 * calls setCameraPara, which resets and refills the static VcSettings and registers
 * cameraCallback. The callback reads VcSettings, degree and CUR_CAMERA, drops frames through
 * shouldSendPreviewFrame and forwards the rest to sendData. Calls go openCamera then startCamera,
 * with switchCamera and closeCamera managing the one held Camera; those four methods are
 * synchronized, while VcSettings and cameraInfo are static and shared by all instances.
 */
package com.vc.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.vc.sdk.AccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class VcCamera {
    private static final String TAG = VcCamera.class.getSimpleName();
    /**
     * Values stored in CUR_CAMERA; 0 there means no camera is open.
     */
    public static final int FRONT_CAMERA = 1; // 前置摄像头
    public static final int BACK_CAMERA = 2; // 后置摄像头

    /**
     * Index passed to getCameraInfo when computing orientation. getBackCamera sets it to 0, and
     * openFrontFacingCamera sets it to 0 before its search and to the opened index on success. The
     * per-manufacturer fallbacks leave it at 0.
     */
    private int cameraId;

    private Camera camera = null;
    private Context context = null;
    /**
     * Filled once by the constructor. openFrontFacingCamera needs more than 1 and switchCamera
     * needs at least 2.
     */
    public int NUM_CAMERA = 0;
    public int CUR_CAMERA = 0;//当前camera 0:未打开, 1:前置, 2:后置
    private Display devDisplay;
    /**
     * Clockwise rotation stored by setCameraDisplayOrientation. The preview callback sends it with
     * each frame, adding 90 for the back camera.
     */
    private int degree;
    /**
     * Device strings are read once and compared case-insensitively to pick per-device branches in
     * the open and format/size code.
     */
    private int SDK_VERSION;
    private String DEV_MODEL;
    private String DEV_MANUFACTURER;
    /**
     * Supplies the app context and the mPauseVideo flag, and receives frames through sendData.
     */
    private VcController mVideoCtrl;

    /**
     * Process-wide capture settings. setCameraPara resets them, and each getSupport* method then
     * overwrites the fields it owns. Afterwards width, height and format are replaced by what the
     * driver actually accepted, and the preview callback reads them.
     */
    private static class VcSettings {
        // 相机主动采集的帧率
        public static int nInFPS = 15;
        // 每秒实际发送视频数据的帧数
        public static int nOutFPS = 15;
        /**
         * Caps nOutFPS and is the rate that reset restores for both nInFPS and nOutFPS.
         */
        public static final int TARGET_SEND_FPS = 15;
        // 视频编码码率
        public static int bitrate = 768;
        // 相机采集到的原始字节码格式
        public static int format;
        // 初始宽度
        public static int initial_width = 1920;
        // 初始高度
        public static int initial_height = 1080;
        // 跟随相机采集设定的宽
        public static int width = 1920;
        // 跟随相机采集设定的高
        public static int height = 1080;

        /**
         * Builds a single log line of all current settings.
         */
        public static String getVal() {
            StringBuffer buff = new StringBuffer();
            buff.append("initial_width=" + initial_width + ",");
            buff.append("initial_height=" + initial_height + ",");
            buff.append("width=" + width + ",");
            buff.append("height=" + height + ",");
            buff.append("format=" + format + ",");
            buff.append("nInFPS=" + nInFPS + ",");
            buff.append("nOutFPS=" + nOutFPS + ",");
            buff.append("bitrate=" + bitrate);
            return "【VV】" + buff.toString();
        }

        /**
         * Restores the defaults so each configuration starts from a 1920x1080 target at 15 fps.
         * The 0 format is always replaced by getSupportPreviewFormat, which falls back to NV21.
         */
        public static void reset() {
            width = initial_width;
            height = initial_height;
            format = 0;
            nInFPS = TARGET_SEND_FPS;
            nOutFPS = TARGET_SEND_FPS;
            bitrate = 768;
        }
    }

    /**
     * facing and orientation are copied from the platform CameraInfo, and rotation is the display
     * rotation in degrees. A value of -1 marks unknown, and getOrientation and getRotation
     * substitute defaults for it.
     */
    private static class CameraInformation {
        int facing;
        int orientation;
        int rotation;

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("facing=" + facing + ",");
            buff.append("orientation=" + orientation + ",");
            buff.append("rotation=" + rotation);
            return "【VV】" + buff.toString();
        }
    }

    /**
     * One shared instance that getCameraDisplayOrientation mutates and returns. setCameraPara
     * locks on it while the fields are rewritten.
     */
    private static CameraInformation cameraInfo = new CameraInformation();

    /**
     * Wall-clock time of the last forwarded frame. 0 means none yet, so the first frame after
     * setCameraPara always passes the throttle.
     */
    private long lastVideoSendMs = 0;

    /**
     * Orders sizes ascending by width, then by height. For example, 640x360 sorts before 640x480,
     * which sorts before 1280x720.
     */
    class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return (lhs.height == rhs.height) ? 0 : ((lhs.height > rhs.height) ? 1 : -1);
            }
            return (lhs.width > rhs.width) ? 1 : -1;
        }
    }

    /**
     * Only gathers display and device facts and counts cameras; no camera is opened here.
     * Orientation and rotation start at -1 (unknown).
     */
    public VcCamera(VcController ctrl) {
        mVideoCtrl = ctrl;
        context = ctrl.getAppContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        devDisplay = wm.getDefaultDisplay();
        SDK_VERSION = Build.VERSION.SDK_INT;
        DEV_MODEL = Build.MODEL;
        DEV_MANUFACTURER = Build.MANUFACTURER;
        cameraInfo.orientation = -1;
        cameraInfo.rotation = -1;
        NUM_CAMERA = getNumberOfCamera();
        Log.i(TAG, "【VV】DEV_MANUFACTURER=" + DEV_MANUFACTURER + ",DEV_MODEL=" + DEV_MODEL + ",SDK_VERSION=" + SDK_VERSION);
    }

    /**
     * Camera.open() with no id opens the platform's first back-facing camera, which is why
     * cameraId is recorded as 0.
     */
    private boolean getBackCamera() {
        Log.i(TAG, "【VV】try getBackCamera begin");
        try {
            camera = Camera.open();
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            Log.e(TAG, "【VV】getBackCamera exception");
            return false;
        }
        CUR_CAMERA = BACK_CAMERA;
        cameraId = 0;

        Log.i(TAG, "【VV】getBackCamera success");
        return true;
    }

    /***
     * 获取 cameraInfo的facing、orientation、rotation
     */
    private CameraInformation getCameraDisplayOrientation(int id, Camera camera) {
        // Calls Camera.getCameraInfo(id, info) through reflection, copies facing and orientation,
        // then maps Display.getRotation to degrees. An exception anywhere sets rotation to 0 and
        // leaves facing and orientation as they were from the previous call.
        try {
            Class<?> blankClass = Class.forName("android.hardware.Camera");
            Class<?> camClass = Class.forName("android.hardware.Camera$CameraInfo");
            Object camInfo = camClass.newInstance();
            if (camInfo == null) {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }

            Field facing = null;
            Field orientation = null;
            facing = camInfo.getClass().getField("facing");
            orientation = camInfo.getClass().getField("orientation");
            if (facing == null || orientation == null) {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }

            Method m;
            m = blankClass.getMethod("getCameraInfo", new Class[]{
                    int.class, camClass});
            if (m == null) {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }
            m.invoke(null, new Object[]{
                    id, camInfo});
            cameraInfo.facing = facing.getInt(camInfo);
            cameraInfo.orientation = orientation.getInt(camInfo);

            // Without a display, rotation stays -1, which getRotation later reads as 0.
            if (devDisplay == null) {
                cameraInfo.rotation = -1;
                return cameraInfo;
            }
            m = devDisplay.getClass().getMethod("getRotation");
            if (m == null) {
                cameraInfo.rotation = -1;
                return cameraInfo;
            }
            Object rotationObj = m.invoke(devDisplay);
            // getRotation returns a boxed int, so its string form is parsed back to an int.
            int rotation = Integer.parseInt(rotationObj.toString());
            // 设备的 rotation 角度
            switch (rotation) {
                case Surface.ROTATION_90:
                    cameraInfo.rotation = 90;
                    break;
                case Surface.ROTATION_270:
                    cameraInfo.rotation = 270;
                    break;
                case Surface.ROTATION_0:
                    cameraInfo.rotation = 0;
                    break;
                case Surface.ROTATION_180:
                    cameraInfo.rotation = 180;
                    break;
                default:
                    break;
            }

            return cameraInfo;
        } catch (Exception e) {
            cameraInfo.rotation = 0;
            return cameraInfo;
        }
    }

    /**
     * Releases any held camera before searching so the front camera can be opened. A manufacturer
     * fallback runs only when the standard lookup returned null. CUR_CAMERA changes only on
     * success, so a failure leaves it as it was.
     */
    private boolean getFrontCamera() {
        Log.i(TAG, "【VV】try getFrontCamera begin");
        if (camera != null) {
            camera.release();
            camera = null;
        }

        camera = openFrontFacingCamera();
        if (camera == null) {
            if (DEV_MANUFACTURER.equalsIgnoreCase("samsung")) {
                camera = trySamsungFrontCamera();
            } else if (DEV_MANUFACTURER.equalsIgnoreCase("motorola")) {
                camera = tryMotoFrontCamera();
            } else if (DEV_MANUFACTURER.equalsIgnoreCase("alps")) {
                camera = tryAlpsFrontCamera();
            }
        }
        if (camera == null) {
            Log.w(TAG, "【VV】openFrontCamera camera == null");
            return false;
        }

        CUR_CAMERA = FRONT_CAMERA;
        Log.i(TAG, "【VV】getFrontCamera success");
        return true;
    }

    /**
     * 获取相机的采集/发送帧率，（如15）
     */
    private void getSupportFrameRate(Camera.Parameters params) {
        // Picks the requested rate if supported; otherwise the smallest supported rate above it;
        // otherwise the largest below it; otherwise the first entry. Example: requested 15 with
        // [30, 10, 20] sorts to [10, 20, 30]. 10 sets min, 20 sets max, and 30 is skipped because
        // max is already set. The result is 20, and nOutFPS becomes min(15, 20) = 15.
        int newFrameRate = VcSettings.nInFPS, supportFramerate = 0, minFramerate = 0, maxFramerate = 0;
        if (params == null) return;
        try {
            Method mth = params.getClass().getMethod("getSupportedPreviewFrameRates");
            if (mth != null) {
                List<Integer> frameRateArr = (List<Integer>) mth.invoke(params);
                if (frameRateArr != null && frameRateArr.size() > 0) {
                    // The ascending sort makes the first larger entry the nearest above, and the
                    // last smaller entry the nearest below. The sort happens in place on the list
                    // the call returned.
                    Collections.sort(frameRateArr);
                    boolean matched = false;
                    for (int i : frameRateArr) {
                        Log.i(TAG, "【VV】getSupportedPreviewFrameRates【支持列表】=" + i);
                        if (i == newFrameRate) {
                            supportFramerate = newFrameRate;
                            matched = true;
                            break;
                        } else if (i > newFrameRate && maxFramerate == 0) {
                            maxFramerate = i;
                        } else if (i < newFrameRate) {
                            minFramerate = i;
                        }
                    }

                    if (!matched) {
                        if (maxFramerate > 0)
                            supportFramerate = maxFramerate;
                        else if (minFramerate > 0)
                            supportFramerate = minFramerate;
                        else
                            supportFramerate = frameRateArr.get(0);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "【VV】发生于getSupportedPreviewFrameRates时：" + e.getMessage());
        }
        // If the query failed or returned an empty list, nInFPS keeps the requested value.
        if (supportFramerate > 0) {
            VcSettings.nInFPS = supportFramerate;
        } else
            VcSettings.nInFPS = newFrameRate;

        // Clamping to at least 1 keeps nOutFPS positive, and the cap means a 30 fps camera still
        // sends at most 15 frames per second.
        int packetSendFrameRate = Math.max(1, VcSettings.nInFPS);
        VcSettings.nOutFPS = Math.min(VcSettings.TARGET_SEND_FPS, packetSendFrameRate);
        Log.i(TAG, "【VV】getSupportedPreviewFrameRates【最终结果】=" + VcSettings.nInFPS
                + ",nOutFPS=" + VcSettings.nOutFPS);
    }

    /**
     * 获取 相机采集到的原始字节码格式
     */
    private void getSupportPreviewFormat(Camera.Parameters params) {
        // Takes the first supported entry in a fixed preference order, starting from NV21. Two
        // manufacturer/model pairs then overwrite the choice whatever the list held. If nothing
        // was chosen, NV21 is used.
        if (params == null) return;

        int supportFormat = 0;
        try {
            Class<?> paramsClass = params.getClass();
            Method mth = paramsClass.getMethod("getSupportedPreviewFormats");
            Object frameArr = mth.invoke(params);
            List<Integer> list = (List<Integer>) frameArr;
            if (list != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < list.size(); i++) {
                    sb.append("[");
                    sb.append(list.get(i));
                    sb.append("]");
                }
                Log.i(TAG, "【VV】supported preview format: " + sb.toString());
                if (list.contains(ImageFormat.NV21)) {
                    supportFormat = ImageFormat.NV21;
                } else if (list.contains(ImageFormat.NV16)) {
                    supportFormat = ImageFormat.NV16;
                } else if (list.contains(ImageFormat.YUY2)) {
                    supportFormat = ImageFormat.YUY2;
                } else if (list.contains(ImageFormat.YV12)) {
                    supportFormat = ImageFormat.YV12;
                } else if (list.contains(ImageFormat.RGB_565)) {
                    supportFormat = ImageFormat.RGB_565;
                } else if (list.contains(3)) {
                    supportFormat = 3;
                } else if (list.contains(2)) {
                    supportFormat = 2;
                } else if (list.contains(100)) {
                    supportFormat = 100;
                } else if (list.contains(101)) {
                    supportFormat = 101;
                } else if (list.contains(102)) {
                    supportFormat = 102;
                } else if (list.contains(103)) {
                    supportFormat = 103;
                } else if (list.contains(104)) {
                    supportFormat = 104;
                }
            }
        } catch (Exception e) {
        }
        if (DEV_MANUFACTURER.equalsIgnoreCase("meizu")
                && DEV_MODEL.equalsIgnoreCase("meizu_m9")) {
            supportFormat = 18;
        } else if (DEV_MANUFACTURER.equalsIgnoreCase("ZTE")
                && DEV_MODEL.equalsIgnoreCase("ZTE-T U880")) {
            supportFormat = 100;
        }

        if (supportFormat == 0) {
            VcSettings.format = ImageFormat.NV21;
            Log.i(TAG, "supportFormat = " + ImageFormat.NV21 + "(default)");
        } else {
            VcSettings.format = supportFormat;
            Log.i(TAG, "supportFormat=" + supportFormat);
        }
    }

    /**
     * 获取 相机采集的视频原始宽高
     */
    private void getSupportPreviewSizes(Camera.Parameters params) {
        // Asks getgetOptimalPreviewSize2018 for the best size against a 1920x1080 target. A null
        // result, such as from an empty list, or an exception keeps the 1920x1080 values from
        // reset. Two model-specific overrides are applied last and win.
        if (params == null) return;

        try {
            Method previewmth = params.getClass().getMethod("getSupportedPreviewSizes");
            if (previewmth != null) {
                List<Camera.Size> sizeArr = (List<Camera.Size>) previewmth.invoke(params);
                Log.d(TAG, "【VV】getSupportPreviewSizes|DEV_MANUFACTURER=" + DEV_MANUFACTURER + ",DEV_MODEL=" + DEV_MODEL);
                if (sizeArr != null) {
                    int[] result = getgetOptimalPreviewSize2018(sizeArr, 1920, 1080);
                    if (result != null) {
                        VcSettings.width = result[0];
                        VcSettings.height = result[1];
                    }
                }
            }
            Log.d(TAG, "【VV】getSupportPreviewSizes【中间结果】w=" + VcSettings.width + ",h=" + VcSettings.height);
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        if (DEV_MANUFACTURER.equalsIgnoreCase("samsung")
                && DEV_MODEL.equalsIgnoreCase("GT-I9003")) {
            VcSettings.width = 320;
            VcSettings.height = 240;
            Log.i(TAG, "【VV】getSupportPreviewSizes = 320 x 240(default)");
        }
        if (DEV_MANUFACTURER.equalsIgnoreCase("huawei")
                && DEV_MODEL.equalsIgnoreCase("BKL-AL00")) {
            VcSettings.width = 1920;
            VcSettings.height = 1080;
            Log.i(TAG, "【VV】getSupportPreviewSizes = 640 x 480(default)");
        }

        Log.d(TAG, "【VV】getSupportPreviewSizes【最终结果】w=" + VcSettings.width + ",h=" + VcSettings.height);

    }

    /**
     * Sorts the caller's list in place, then returns a single entry as is. Otherwise it tracks
     * four things in one pass: the largest-area size within the target, the largest within the
     * target whose aspect ratio is within 0.12 of it, the first size exceeding it, and whether
     * 320x240 appears. An exact match stops the scan. An empty list returns null.
     */
    private int[] getgetOptimalPreviewSize2018(List<Camera.Size> supportedPreviews, int w, int h) {
        int result[] = null;
        String selectReason = "unknown";

        int optw = 0;
        int opth = 0;
        boolean is320Contains = false;

        boolean isHitRatio = false;
        // For 1920x1080 this is about 1.778. The 0.12 tolerance accepts 5:3 (1.667, off by 0.111)
        // but rejects 4:3 (1.333).
        double ratio_cfg = w / (double) h;

        Camera.Size minOverSize = null;
        Camera.Size under1080p = null;
        Camera.Size under1080pRatio = null;
        Collections.sort(supportedPreviews, new CameraSizeComparator());
        for (Camera.Size tmpSize : supportedPreviews) {
            Log.d(TAG, "排序后【VV】getSupportPreviewSizes【支持列表】："
                    + "w=" + tmpSize.width + ",h=" + tmpSize.height);
        }
        if (1 == supportedPreviews.size()) {
            result = new int[]{
                    supportedPreviews.get(0).width,
                    supportedPreviews.get(0).height
            };
            selectReason = "single";
        } else {
            Iterator it = supportedPreviews.iterator();
            while (it.hasNext()) {
                Camera.Size tmpSize = (Camera.Size) it.next();
                // A size counts as in target only if both sides fit. Example with [640x480,
                // 1280x720, 1440x1080, 2560x1440]: 1440x1080 is the largest in target, but only
                // 1280x720 matches the ratio. 2560x1440 becomes minOverSize, and the result is
                // 1280x720.
                boolean inTarget = (tmpSize.width <= w && tmpSize.height <= h);
                if (inTarget) {
                    if (under1080p == null
                            || (tmpSize.width * tmpSize.height) > (under1080p.width * under1080p.height)) {
                        under1080p = tmpSize;
                    }
                    double tmpRatio = tmpSize.width / (double) tmpSize.height;
                    if (Math.abs(tmpRatio - ratio_cfg) <= 0.12) {
                        if (under1080pRatio == null
                                || (tmpSize.width * tmpSize.height) > (under1080pRatio.width * under1080pRatio.height)) {
                            under1080pRatio = tmpSize;
                        }
                    }
                } else if (minOverSize == null) {
                    minOverSize = tmpSize;
                }
                // 精确匹配目标分辨率
                if (tmpSize.width == w && tmpSize.height == h) {
                    isHitRatio = true;
                    optw = w;
                    opth = h;
                    result = new int[]{optw, opth};
                    selectReason = "exact";
                    break;
                }
                if ((tmpSize.width == 320) && (tmpSize.height == 240)) {
                    is320Contains = true;
                }
            }
        }
        //判断是否满足容错条件
        if (!isHitRatio && result == null) {
            if (under1080pRatio != null) {
                optw = under1080pRatio.width;
                opth = under1080pRatio.height;
                result = new int[]{optw, opth};
                selectReason = "best-aspect-under-target";
            } else if (under1080p != null) {
                optw = under1080p.width;
                opth = under1080p.height;
                result = new int[]{optw, opth};
                selectReason = "best-under-target";
            } else if ((optw == 0) && (opth == 0) && is320Contains) {
                optw = 320;
                opth = 240;
                result = new int[]{optw, opth};
                selectReason = "legacy-default";
            } else if ((optw == 0) && (opth == 0) && (minOverSize != null)) {
                optw = minOverSize.width;
                opth = minOverSize.height;
                result = new int[]{optw, opth};
                selectReason = "first-over-target";
            } else if (supportedPreviews.size() > 0) {
                Camera.Size tmpSize = supportedPreviews.get(0);
                optw = tmpSize.width;
                opth = tmpSize.height;
                result = new int[]{optw, opth};
                selectReason = "first";
            }
        }

        if (result != null) {
            Log.i(TAG, "【VV】getOptimalPreviewSize2018 target=" + w + "x" + h
                    + ",selected=" + result[0] + "x" + result[1]
                    + ",reason=" + selectReason);
        }
        return result;
    }

    /**
     * ************************以下是打开前置摄像头的可选方案*****************************************
     */

    /**
     * 默认方法获得前置Camera
     */
    private Camera openFrontFacingCamera() {
        // Returns null on devices with fewer than two cameras or when any reflective step fails,
        // so that getFrontCamera tries its manufacturer fallbacks. One CameraInfo object is reused
        // for every index.
        cameraId = 0;
        Camera cam = null;
        try {
            int cameraCount = 0;
            Class<?> blankClass = Class.forName("android.hardware.Camera");
            // Uses the count cached by the constructor rather than querying again.
            cameraCount = NUM_CAMERA;
            if (cameraCount <= 1) {
                return cam;
            }
            Class<?> camClass = Class.forName("android.hardware.Camera$CameraInfo");
            Object camInfo = camClass.newInstance();
            Field facing = null;
            if (camInfo != null) {
                facing = camInfo.getClass().getField("facing");
            }

            Method m = blankClass.getMethod("getCameraInfo", new Class[]{
                    int.class, camClass});
            if (m == null || facing == null) {
                return cam;
            }
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {

                m.invoke(null, new Object[]{
                        camIdx, camInfo});
                // 1 is CAMERA_FACING_FRONT. The loop stops after a successful open, so cameraId
                // is the first front-facing index that opened.
                if (facing.getInt(camInfo) == 1) {
                    try {
                        Method openMethod = blankClass.getMethod("open", new Class[]{
                                int.class});
                        // 静态方法,object就是null
                        if (openMethod != null) {
                            // Method.invoke wraps an exception thrown by open in
                            // InvocationTargetException. Such a failure therefore reaches the
                            // outer catch and ends the search with null.
                            cam = (Camera) openMethod.invoke(null, camIdx);
                            cameraId = camIdx;
                            break;
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "【VV】openFrontFacingCamera", e);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (InstantiationException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (SecurityException e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        } catch (Exception e) {
            Log.e(TAG, "【VV】openFrontFacingCamera", e);
            return cam;
        }

        return cam;
    }

    /************************************************
     * Method for opening front camera in samsung
     * 不是所有的机型都支持
     */
    private Camera trySamsungFrontCamera() {
        // Opens the default camera and writes a vendor "camera-id" parameter to it. The camera
        // field is updated here as well as by the caller. Any exception returns null.
        Log.d(TAG, "【VV】trySamsungFrontCamera start");
        // getFrontCamera has already released and cleared the field, so this release only matters
        // if the method is reached another way.
        Camera cam = camera;
        Log.d(TAG, "【VV】trySamsungFrontCamera old camera=" + camera);
        try {
            if (cam != null) {
                Log.d(TAG, "【VV】trySamsungFrontCamera old camera release");
                cam.release();
            }
            cam = Camera.open();
            if (cam == null) {
                Log.d(TAG, "【VV】trySamsungFrontCamera Camera.open is null");
                return null;
            }
            android.hardware.Camera.Parameters cameraParameters = cam.getParameters();
            cameraParameters.set("camera-id", 2);
            cam.setParameters(cameraParameters);
            camera = cam;
        } catch (Exception e) {
            Log.d(TAG, "【VV】trySamsungFrontCamera", e);
            Log.d(TAG, "【VV】trySamsungFrontCamera fail");
            return null;
        }
        Log.d(TAG, "【VV】trySamsungFrontCamera succ");
        return cam;
    }

    /**
     * Reads vendor custom parameters through a reflective getCustomParameters call, and sets
     * "camera-sensor" to "1" only if the sensor list offers 1. Otherwise the default camera is
     * returned unchanged. On any exception the opened camera is released and null is returned.
     */
    private Camera tryMotoFrontCamera() {
        Log.d(TAG, "【VV】trySamsungFrontCamera");
        Camera cam = camera;
        try {
            if (cam != null) {
                cam.release();
                cam = null;
            }
            cam = Camera.open();
            if (cam == null) {
                return null;
            }

            Camera.Parameters customParams = (Camera.Parameters) cam.getClass().getMethod("getCustomParameters").invoke(cam);
            // A missing key yields null, so no sensor is selected; a malformed list throws and is
            // handled by the catch below.
            ArrayList<Integer> sensorValues = splitInt(customParams.get("camera-sensor-values"));

            Method m = cam.getClass().getMethod("setCustomParameters", customParams.getClass());
            if (sensorValues != null && sensorValues.indexOf(1) != -1) {
                customParams.set("camera-sensor", "1");
                m.invoke(cam, customParams);
            }
        } catch (Exception e) {
            Log.d(TAG, "【VV】tryMotoFrontCamera", e);
            if (cam != null)
                cam.release();
            return null;
        }
        return cam;
    }

    /**
     * alps 厂商机型尝试打开摄像头（Camera.open(0)）
     */
    private Camera tryAlpsFrontCamera() {
        // Opens camera index 0 directly, so cameraId stays at the 0 set by openFrontFacingCamera.
        Log.d(TAG, "【VV】tryAlpsFrontCamera start");
        Camera cam = null;
        cam = camera;
        Log.d(TAG, "【VV】tryAlpsFrontCamera old camera=" + camera);
        try {
            if (cam != null) {
                Log.d(TAG, "【VV】tryAlpsFrontCamera old camera release");
                cam.release();
                cam = null;
            }
            cam = Camera.open(0);
            if (cam == null) {
                Log.d(TAG, "【VV】tryAlpsFrontCamera Camera.open is null");
                return null;
            }
            camera = cam;
        } catch (Exception e) {
            Log.d(TAG, "【VV】tryAlpsFrontCamera", e);
            Log.d(TAG, "【VV】tryAlpsFrontCamera fail");
            return null;
        }
        Log.d(TAG, "【VV】tryAlpsFrontCamera succ");
        return cam;
    }

    /**
     * ************************以上是打开前置摄像头的方法*****************************************
     */
    /**************************************************************************************/

    /**
     * 将逗号分隔的字符串拆分为整数列表
     */
    private static ArrayList<Integer> splitInt(String spec) {
        // Example: "1,2" gives [1, 2] and "" gives an empty list. A token such as " 2" (with a
        // space) makes parseInt throw NumberFormatException, which tryMotoFrontCamera catches.
        if (spec == null)
            return null;
        StringTokenizer st = new StringTokenizer(spec, ",");

        ArrayList<Integer> values = new ArrayList<Integer>();
        while (st.hasMoreElements()) {
            values.add(Integer.parseInt(st.nextToken()));
        }
        return values;
    }

    /**
     * ************************以下是设置采集时相机的方向、分辨率等的策略方法********************************
     */

    /**
     * 根据摄像头方向和屏幕旋转角度计算预览图像需要顺时针旋转的度数，
     * 并设置到 Camera 上
     *
     * @param id     摄像头ID
     * @param camera Camera对象
     */
    private boolean setCameraDisplayOrientation(int id, Camera camera) {
        // Uses the orientation and rotation getters so that unknown (-1) values get defaults.
        // Front example: orientation 270, rotation 0 gives (270+0)%360 = 270, then (360-270)%360 =
        // 90; the subtraction undoes the front camera's mirroring. Back example: orientation 90,
        // rotation 90 gives (90-90+360)%360 = 0.
        int result;
        CameraInformation cameraInfo = getCameraDisplayOrientation(id, camera);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {//前置
            result = (this.getOrientation() + this.getRotation()) % 360;
            result = (360 - result) % 360;
        } else {//后置
            result = (this.getOrientation() - this.getRotation() + 360) % 360;
        }
        Log.i(TAG, "【VV】setCameraDisplayOrientation|cameraId=" + id
                + ",result=" + result + ",CameraInformation=" + cameraInfo);
        degree = result;// 输出视频图像顺时针旋转度数

        setDisplayOrientation(camera, result);
        return true;
    }

    /**
     * ************************以上是设置采集相机的方向、分辨率等的策略方法********************************
     */


    private void setCameraPara() {
        // Orientation is computed first under the shared cameraInfo lock. reset must precede the
        // getSupport* calls because each one overwrites a field it owns. getSupportFrameRate
        // starts from the nInFPS that reset restores.
        synchronized (cameraInfo) {
            setCameraDisplayOrientation(cameraId, camera);
        }
        VcSettings.reset();
        Camera.Parameters p = camera.getParameters();
        try {
            // Some drivers reject this hint, so a failure is only logged.
            p.setRecordingHint(true);
        } catch (Exception e) {
            Log.w(TAG, "【VV】setRecordingHint failed", e);
        }
        getSupportPreviewFormat(p);
        getSupportPreviewSizes(p);
        //注意顺序
        getSupportFrameRate(p);
        setFocusModeForVideo(p);
        // Clearing the throttle timestamp and the logged geometry lets the first frame after a
        // (re)start pass immediately and log its source.
        lastVideoSendMs = 0;
        lastPreviewLogWidth = 0;

        lastPreviewLogHeight = 0;

        lastPreviewLogFormat = 0;
        Log.d(TAG, "【VV】setParameters VcSettings begin = " + VcSettings.getVal());
        p.setPreviewSize(VcSettings.width,
                VcSettings.height);
        p.setPreviewFormat(VcSettings.format);
        p.setPreviewFrameRate(VcSettings.nInFPS);//推荐帧率 ，一般是 15
        // If the driver rejects the parameters, it keeps its previous ones. The read-back below
        // then makes VcSettings describe those instead.
        try {
            camera.setParameters(p);
        } catch (Exception e) {
            Log.e(TAG, "【VV】setParameters exception", e);
        }

        // The callback passes width, height and format to sendData, so they must match the frames
        // the driver really delivers.
        Camera.Parameters activeParams = camera.getParameters();
        Camera.Size activePreviewSize = activeParams.getPreviewSize();
        int activePreviewFormat = activeParams.getPreviewFormat();

        // Camera provide real size
        VcSettings.width = activePreviewSize.width;
        VcSettings.height = activePreviewSize.height;
        VcSettings.format = activePreviewFormat;

        Log.i(TAG, "【VV】setParameters applied preview="
                + activePreviewSize.width + "x" + activePreviewSize.height
                + ",format=" + activePreviewFormat
                + ",fps=" + activeParams.getPreviewFrameRate()
                + ",settings=" + VcSettings.getVal());
    }

    /**
     * A failure is only logged. The same degree is still sent with every frame whether or not the
     * on-screen preview was rotated.
     */
    private void setDisplayOrientation(Camera camera, int angle) {
        Log.i(TAG, "【VV】setDisplayOrientation degree=" + angle);
        // SDK_INT >= 8
        try {
            Method downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", int.class);
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, angle);
            return;
        } catch (Exception e) {
            Log.e(TAG, "【VV】setDisplayOrientation", e);
        }
    }

    /**
     * Prefers continuous video focus, then continuous picture focus, then auto, using the string
     * values of the Camera.Parameters FOCUS_MODE_* constants. It only edits the Parameters object,
     * which takes effect when setCameraPara calls setParameters. If none of the three is offered,
     * the mode is left alone.
     */
    private void setFocusModeForVideo(Camera.Parameters parameters) {
        try {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes == null || supportedFocusModes.size() == 0) return;

            String focusMode = null;
            //优先使用持续视频对焦
            if (supportedFocusModes.contains("continuous-video")) {
                focusMode = "continuous-video";
            } else if (supportedFocusModes.contains("continuous-picture")) {// 持续图片对焦
                focusMode = "continuous-picture";
            } else if (supportedFocusModes.contains("auto")) {// 自动对焦
                focusMode = "auto";
            }
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
                Log.i(TAG, "【VV】setFocusModeForVideo focusMode=" + focusMode);
            }
        } catch (Exception e) {
            Log.w(TAG, "【VV】setFocusModeForVideo failed", e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private Camera.PreviewCallback cameraCallback = new Camera.PreviewCallback() {

        @Override
        @TargetApi(Build.VERSION_CODES.FROYO)
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped while nInFPS is 0, the controller is missing, or video is paused.
            // Frames that pass the throttle are sent with the current settings. The source line is
            // logged only when size or format differs from the last logged values.
            if ((VcSettings.nInFPS > 0) && (mVideoCtrl != null) && !mVideoCtrl.mPauseVideo) {
                long currentTimestampMs = System.currentTimeMillis();
                if (shouldSendPreviewFrame(currentTimestampMs)) {
                    if (lastPreviewLogWidth != VcSettings.width
                            || lastPreviewLogHeight != VcSettings.height
                            || lastPreviewLogFormat != VcSettings.format) {
                        lastPreviewLogWidth = VcSettings.width;
                        lastPreviewLogHeight = VcSettings.height;
                        lastPreviewLogFormat = VcSettings.format;
                        Log.i(TAG, "【VV】previewFrame send source=" + VcSettings.width + "x" + VcSettings.height
                                + ",format=" + VcSettings.format
                                + ",fps=" + VcSettings.nOutFPS
                                + ",data=" + data.length);
                    }
                    long fps = VcSettings.nOutFPS;
                    // Example: a back camera with degree 90 sends 180, while a front camera with
                    // degree 90 sends 90.
                    if (CUR_CAMERA == BACK_CAMERA) {//90 后置需要 +90 度，前置不需要
                        mVideoCtrl.sendData(AccountManager.myAccount, data,
                                VcSettings.format,
                                VcSettings.width, VcSettings.height,
                                degree + 90, fps, CUR_CAMERA == FRONT_CAMERA, VcSettings.bitrate);
                    } else {
                        mVideoCtrl.sendData(AccountManager.myAccount, data,
                                VcSettings.format,
                                VcSettings.width, VcSettings.height,
                                degree, fps, CUR_CAMERA == FRONT_CAMERA, VcSettings.bitrate);
                    }
                }
            }
        }
    };

    /**
     * Integer division sets the gap. At nOutFPS 15 it is 66 ms, so frames arriving about every 33
     * ms are sent at 0 ms, dropped at 33 ms, and sent at 66 ms. Math.max keeps the gap at 1 ms or
     * more if the rate exceeds 1000.
     */
    private boolean shouldSendPreviewFrame(long currentTimestampMs) {
        if (VcSettings.nOutFPS <= 0) return false;

        long minIntervalMs = Math.max(1L, 1000L / VcSettings.nOutFPS);
        if (lastVideoSendMs > 0 && currentTimestampMs - lastVideoSendMs < minIntervalMs) {
            return false;
        }

        lastVideoSendMs = currentTimestampMs;
        return true;
    }

    /**
     * The last geometry and format logged by the preview callback, so the log appears once per
     * change. setCameraPara resets them to 0.
     */
    private int lastPreviewLogWidth = 0;

    private int lastPreviewLogHeight = 0;

    private int lastPreviewLogFormat = 0;

    /**
     * Only the auto mode needs an explicit focus pass. It is requested with no callback, after
     * startPreview, because autoFocus is valid only while preview runs.
     */
    private void triggerAutoFocusIfNeeded() {
        try {
            Camera.Parameters params = camera.getParameters();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
                camera.autoFocus(null);
                Log.i(TAG, "【VV】triggerAutoFocusIfNeeded autoFocus triggered");
            }
        } catch (Exception e) {
            Log.w(TAG, "【VV】triggerAutoFocusIfNeeded failed", e);
        }
    }

    /**
     * The callback is cleared before stopPreview and release so no frame reaches it afterwards.
     * CUR_CAMERA is deliberately left unchanged, because switchCamera reads it after closing.
     * Always returns true, even when nothing was open.
     */
    public synchronized boolean closeCamera() {
        Log.i(TAG, "【VV】closeCamera begin.");
        if (camera == null) {
            Log.d(TAG, "【VV】Camera not open.");
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        Log.i(TAG, "【VV】closeCamera end.");
        return true;
    }

    /**
     * Null whenever no camera is open.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * 获取摄像头个数
     */
    public int getNumberOfCamera() {
        int num = 1;
        try {
            Class<?> blankClass;
            blankClass = Class.forName("android.hardware.Camera");
            Method m = blankClass.getMethod("getNumberOfCameras");
            Object ret = m.invoke(null);
            num = Integer.parseInt(ret.toString());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        Log.i(TAG, "【VV】getNumberOfCamera|carmera num=" + num);
        return num;
    }

    /**
     * Unknown (-1) becomes 270 for front and 90 for back. If no camera is open, -1 is returned.
     */
    public int getOrientation() {
        int result = cameraInfo.orientation;
        if (result == -1) {
            result = (CUR_CAMERA == FRONT_CAMERA) ? 270 : (CUR_CAMERA == BACK_CAMERA) ? 90 : result;
        }
        return result;
    }

    /**
     * Unknown (-1) is treated as no rotation.
     */
    public int getRotation() {
        int result = cameraInfo.rotation;
        if (result == -1) {
            result = 0;
        }
        return result;
    }

    /**
     * CUR_CAMERA is cleared first, so a total failure leaves the state as not open. The back
     * camera is tried only if the front attempt returned false.
     */
    public synchronized boolean openCamera() {
        CUR_CAMERA = 0;
        if (context == null) {
            Log.e(TAG, "【VV】context is null");
            return false;
        }
        if (getFrontCamera() || getBackCamera()) {
            Log.i(TAG, "【VV】openCamera succ");
            return true;
        }
        Log.d(TAG, "【VV】openCamera failed");
        return false;
    }

    /**
     * Java's remainder keeps the sign, so -90 stays -90. The next startCamera recomputes rotation
     * from the display, replacing this value unless the display reports an unrecognised code.
     */
    public void setRotation(int rotation) {
        cameraInfo.rotation = (rotation % 360);
    }

    /**
     * Needs a prior successful openCamera. Parameters are applied even when paused, but the
     * callback, display and preview start only while not paused, and true is still returned. On an
     * exception, false is returned and the camera stays open.
     */
    public synchronized boolean startCamera(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "【VV】startCamera begin.");
        if (camera == null) {
            Log.e(TAG, "【VV】startCamera fail, camera is null");
            return false;
        }
        setCameraPara();

        try {
            if (!mVideoCtrl.mPauseVideo) {
                camera.setPreviewCallback(cameraCallback);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                triggerAutoFocusIfNeeded();
            }
        } catch (Exception e) {
            Log.e(TAG, "【VV】startCamera error!cameraCallback=" + cameraCallback + ",holder=" + surfaceHolder, e);
            return false;
        }
        Log.i(TAG, "【VV】startCamera end.CUR_CAMERA=" + CUR_CAMERA
                + ",NUM_CAMERA=" + NUM_CAMERA + ",cameraId=" + cameraId);
        return true;
    }

    /**
     * Requires at least two cameras and an open camera. It opens the opposite of CUR_CAMERA, which
     * survives closeCamera. Preview is not restarted here, so startCamera must be called again. On
     * failure no camera is held and CUR_CAMERA keeps its old value.
     */
    public synchronized boolean switchCamera() {
        if (NUM_CAMERA < 2) return false;
        if (camera == null) return false;

        Log.i(TAG, "【VV】switchCamera:CUR_CAMERA=" + CUR_CAMERA);
        closeCamera();
        boolean ret = false;
        if (CUR_CAMERA == BACK_CAMERA) {
            ret = getFrontCamera();
        } else if (CUR_CAMERA == FRONT_CAMERA) {
            ret = getBackCamera();
        }
        return ret;
    }

}
