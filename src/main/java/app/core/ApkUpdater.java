/*
 * Downloads an APK over HTTP on a background thread into the app cache, shows progress in a modal
 * dialog, and on success hands the file to the system installer through a FileProvider URI. start
 * must run on the main thread because it creates and shows the dialog. download then posts every
 * UI update back through runOnUiThread. On any failure the partial file is deleted and the dialog
 * is dismissed without installing.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK新版本下载及安装：显示下载进度，下载完成后拉起系统安装器.
 */
public class ApkUpdater {
    private final static String TAG = ApkUpdater.class.getSimpleName();

    private final Activity activity;
    private final String versionCode;
    private final long fileSize;
    private final String apkUrl;

    private ProgressDialog progressDialog = null;

    /**
     * @param activity    当前界面
     * @param versionCode 新版本号
     * @param fileSize    APK文件大小（字节，0表示未知）
     * @param apkUrl      APK下载地址
     */
    public ApkUpdater(Activity activity, String versionCode, long fileSize, String apkUrl) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
        this.apkUrl = apkUrl;
    }

    /**
     * 开始下载（后台线程），完成后安装.
     */
    public void start() {
        // Fails before any dialog is shown when there is no URL.
        if (apkUrl == null || apkUrl.isEmpty())
            throw new IllegalArgumentException("APK下载地址为空");

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载新版本（" + versionCode + "）...");
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.show();

        new Thread(this::download, "apk-updater").start();
    }

    private void download() {
        // The file name depends only on the version, so downloading the same version again
        // overwrites the earlier file.
        File apkFile = new File(new File(activity.getCacheDir(), "update"), "update_" + versionCode + ".apk");
        try {
            apkFile.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A positive size from the caller wins over Content-Length. If neither is known,
            // Content-Length returns -1, the bar stays at 0, and the install still happens at the
            // end.
            long total = fileSize > 0 ? fileSize : conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // The multiplication is done in long before dividing so the result is not
                        // truncated to zero: 5 MB done of 20 MB gives 25.
                        final int percent = (int) (done * 100 / total);
                        activity.runOnUiThread(() -> progressDialog.setProgress(percent));
                    }
                }
            } finally {
                conn.disconnect();
            }
            activity.runOnUiThread(() -> {
                progressDialog.dismiss();
                install(apkFile);
            });
        } catch (Exception e) {
            Log.w(TAG, "新版本下载失败：" + e.getMessage(), e);
            apkFile.delete();
            activity.runOnUiThread(() -> progressDialog.dismiss());
        }
    }

    private void install(File apkFile) {
        // The authority is the package name plus .fileprovider and must match a provider declared
        // for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Grants the installer read access to the content URI, and the new-task flag lets it start
        // in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
