/*
 * Lets the user preview a picked image and then save and submit it as a profile photo. initViews
 * reads the image path from the launching Intent, shows it and wires the upload button. A click
 * disables the button and runs copyAndUpload in the background, which copies the image into the
 * photo cache directory under a name derived from the MD5 of its bytes. The UI thread then calls
 * upload, whose callback ends in onUploadDone: success finishes the activity, and failure shows a
 * warning and re-enables the button.
 */
package com.selsatec.chat.logic.profile.photo;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import app.chat.paste.FileDownloader;
import executor.BackgroundExecutor;
import factory.IntentFactory;

/**
 * 预览挑选的图片，确认后上传为个人相册照片：图片按内容的MD5命名存入照片目录后上传。
 */
public class PreviewAndUploadActivity extends ActivityRoot {
    /**
     * Set once in initViews and read again by copyAndUpload on the background thread.
     */
    private String imagePath = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        imagePath = getIntent().getStringExtra(IntentFactory.EXTRA_IMAGE_PATH);

        titleBarId = R.id.main_more_profile_photo_upload_titleBar;
        setContentView(R.layout.main_more_profile_photo_upload);
        setTitle(R.string.main_more_profile_photo_upload_title);

        ImageView imageView = findViewById(R.id.main_more_profile_photo_upload_imageView);
        // toUri throws a NullPointerException here if the Intent carried no path.
        imageView.setImageURI(toUri(imagePath));

        Button uploadButton = findViewById(R.id.main_more_profile_photo_upload_btn);
        uploadButton.setOnClickListener(v -> {
            // Disabled before the work starts so a second tap cannot start another copy;
            // onUploadDone turns it back on only after a failure.
            uploadButton.setEnabled(false);
            BackgroundExecutor.execute(this::copyAndUpload);
        });
    }

    /**
     * A string containing "://" is parsed as a URI, such as a content URI from a picker; anything
     * else, such as "/sdcard/a.jpg", is treated as a file path and wrapped as a file URI.
     */
    private static Uri toUri(String path) {
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    private void copyAndUpload() {
        try {
            File dir = new File(PhotoFiles.getPhotoCacheDirPath(this));
            if (!dir.exists())
                dir.mkdirs();
            // The final name is known only after the whole stream has been hashed, so the bytes go
            // to a temporary file first.
            File tmp = new File(dir, "upload_" + System.currentTimeMillis());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = getContentResolver().openInputStream(toUri(imagePath));
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                // Each chunk feeds both the digest and the copy, so the image is read only once.
                while ((n = in.read(buf)) > 0) {
                    md5.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            // Each digest byte becomes two lowercase hex digits, zero-padded (0x0a gives "0a"), so
            // the 16-byte MD5 always yields 32 characters.
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest())
                hex.append(String.format("%02x", b));
            String fileName = FileDownloader.hashedName(hex.toString());
            File target = new File(dir, fileName);
            // A failed rename is turned into an exception so that it reaches the same failure path
            // as I/O errors.
            if (!tmp.renameTo(target))
                throw new java.io.IOException("rename failed");
            // upload and its callbacks touch views, so they are posted to the UI thread.
            runOnUiThread(() -> upload(fileName));
        } catch (Exception e) {
            // Any failure, including an unreadable URI or a failed rename, ends in the failure
            // toast.
            runOnUiThread(() -> onUploadDone(false));
        }
    }

    private void upload(String fileName) {
        // Only processOk and processFaild change the screen; processing reports are ignored.
        FileDownloader.download(this, fileName, new Message.SendStatusSecondaryResult() {
            @Override
            public void processFaild() {
                onUploadDone(false);
            }

            @Override
            public void processOk() {
                onUploadDone(true);
            }

            @Override
            public void processing() {
            }
        }, true);
    }

    private void onUploadDone(boolean ok) {
        WidgetUtils.showToast(this, getString(ok ? R.string.main_more_profile_photo_upload_ok : R.string.main_more_profile_photo_upload_fail)
                , ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
        if (ok)
            finish();
        else
            findViewById(R.id.main_more_profile_photo_upload_btn).setEnabled(true);
    }
}
