/*
 * Base for image viewer screens, built on ActivityRoot's hooks. initData reads the image location
 * and chat extras from the intent. initViews sets the title bar id, inflates the layout and starts
 * loading the image. initListeners wires up rotate, save, the bottom action button and the title
 * bar's right button. The image is decoded on a background thread and handed to onImageLoaded on
 * the UI thread, which stores it in imageBitmap; rotate replaces that bitmap and saveToAlbum
 * writes it to the media store. Subclasses override the two click hooks.
 */
package com.selsatec.android.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selsatec.chat.R;

import java.io.InputStream;
import java.net.URL;

import factory.IntentFactory;

/**
 * 看图界面的基类：显示 Intent 传入的图片（文件路径或Uri，含网络地址），可旋转、保存到相册；
 * 底部的操作按钮和标题栏右边的按钮由子类按需显示并处理点击。
 */
public abstract class ImageViewActivity extends ActivityRoot {
    private final static String TAG = ImageViewActivity.class.getSimpleName();

    // Intent 传入的参数
    /** 0 表示 imagePath 是文件路径，1 表示Uri（含网络地址） */
    protected int imageDataType = 0;
    /**
     * Filled from the intent in initData. An imageDataType other than 0 or 1 loads nothing and
     * ends in the load-failure toast.
     */
    protected String imagePath = null;
    protected String extraUid = null;
    protected String extraFlag = null;
    protected String extraFileName = null;
    /** 聊天对象的id（即 extraUid） */
    protected String toId = null;
    /** 聊天类型（即 extraFlag） */
    protected String chatType = null;

    // 界面组件
    protected ViewGroup imageContainer = null;
    protected ImageView imageView = null;
    protected ViewGroup bottomBar = null;
    protected View secondaryView = null;
    protected Button rotateButton = null;
    protected Button saveButton = null;
    private View actionLayout = null;
    private Button actionButton = null;

    /** 当前显示的图片 */
    protected Bitmap imageBitmap = null;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A missing data type defaults to 0, so imagePath is treated as a file path.
        imageDataType = intent.getIntExtra(IntentFactory.EXTRA_IMAGE_DATA_TYPE, 0);
        imagePath = intent.getStringExtra(IntentFactory.EXTRA_IMAGE_PATH);
        extraUid = intent.getStringExtra(IntentFactory.EXTRA_UID);
        extraFlag = intent.getStringExtra(IntentFactory.EXTRA_FLAG);
        extraFileName = intent.getStringExtra(IntentFactory.EXTRA_FILE_NAME);
        // toId and chatType copy the uid and flag extras under other names. Both are null when
        // those extras are absent.
        toId = extraUid;
        chatType = extraFlag;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Set before setContentView and before ActivityRoot's initTitleBar runs, so getTitleBar
        // finds this layout's title bar.
        titleBarResId = R.id.image_view_titleBar;
        setContentView(R.layout.image_view_activity);
        imageContainer = (ViewGroup) findViewById(R.id.image_view_imageContainer);
        imageView = (ImageView) findViewById(R.id.image_view_imageView);
        bottomBar = (ViewGroup) findViewById(R.id.image_view_bottomBar);
        secondaryView = findViewById(R.id.image_view_secondaryLayout);
        rotateButton = (Button) findViewById(R.id.image_view_rotateBtn);
        saveButton = (Button) findViewById(R.id.image_view_saveBtn);
        actionLayout = findViewById(R.id.image_view_actionLayout);
        actionButton = (Button) findViewById(R.id.image_view_actionBtn);
        // Loading starts after all views are found, so onImageLoaded finds imageView already
        // assigned.
        loadImage();
    }

    @Override
    protected void initListeners() {
        // Runs after initViews in ActivityRoot's order, so the buttons are already assigned.
        // getRightButton needs the layout's title bar to have been found.
        rotateButton.setOnClickListener(v -> rotate());
        saveButton.setOnClickListener(v -> saveToAlbum());
        actionButton.setOnClickListener(v -> onActionButtonClick());
        getRightButton().setOnClickListener(v -> onRightButtonClick());
    }

    /**
     * 在后台线程读取图片，读完后在UI线程调用 onImageLoaded.
     */
    private void loadImage() {
        // Copies the fields into finals, so the thread works with the values as they were when
        // loading started.
        final int dataType = imageDataType;
        final String path = imagePath;
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (dataType == 0) {
                    bitmap = BitmapFactory.decodeFile(path);
                } else if (dataType == 1) {
                    // 网络地址（http/https）直接下载，其它Uri由ContentResolver打开
                    try (InputStream in = path.startsWith("http") ? new URL(path).openStream()
                            : getContentResolver().openInputStream(Uri.parse(path))) {
                        // The stream is closed by try-with-resources after decoding. A null path
                        // fails at startsWith and is caught below.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                // Any failure leaves bitmap null, and that null reaches onImageLoaded as a failed
                // load.
                Log.w(TAG, "图片读取失败：" + path, e);
            }
            final Bitmap result = bitmap;
            // Views are touched only on the UI thread, and a finishing activity skips the
            // callback.
            runOnUiThread(() -> {
                if (!isFinishing())
                    onImageLoaded(result);
            });
        }, "image-loader").start();
    }

    /**
     * 图片读取完成（result 为读到的Bitmap，读取失败时为null）.
     */
    protected void onImageLoaded(Object result) {
        // A null result fails the instanceof test, so a failed load shows the toast and keeps the
        // previous imageBitmap.
        if (result instanceof Bitmap) {
            imageBitmap = (Bitmap) result;
            imageView.setImageBitmap(imageBitmap);
        } else {
            Toast.makeText(this, R.string.image_view_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 顺时针旋转90度.
     */
    private void rotate() {
        if (imageBitmap == null)
            return;
        Matrix m = new Matrix();
        m.postRotate(90);
        // Rotating by 90 degrees swaps width and height, so a 400 x 300 bitmap becomes 300 x 400.
        // Passing filter true smooths the result.
        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), m, true);
        if (imageView instanceof TouchableImageView)
            ((TouchableImageView) imageView).resetMatrix();
        imageView.setImageBitmap(imageBitmap);
    }

    /**
     * 保存当前图片到系统相册.
     */
    private void saveToAlbum() {
        if (imageBitmap == null)
            return;
        String uri = null;
        try {
            // insertImage returns null when it fails, and a thrown exception also leaves uri null,
            // so both cases show the save-failed toast. The current time in the title gives each
            // saved image a distinct name.
            uri = MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, "IMG_" + System.currentTimeMillis(), null);
        } catch (Exception e) {
            Log.w(TAG, "保存到相册失败", e);
        }
        Toast.makeText(this, uri != null ? R.string.image_view_saved : R.string.image_view_save_failed, Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------ 子类使用的组件与回调
    /** 底部的操作按钮（默认隐藏） */
    public Button getActionButton() {
        return actionButton;
    }

    /** 底部操作按钮所在区域（默认隐藏） */
    public View getActionLayout() {
        return actionLayout;
    }

    /** 标题栏右边的按钮 */
    public Button getRightButton() {
        // Throws NullPointerException if the title bar was not found.
        return getTitleBar().getRightGeneralButton();
    }

    /** 标题栏右边的按钮区 */
    public View getRightButtonContainer() {
        return getTitleBar().getRightBtnLayout();
    }

    /** 底部操作按钮被点击 */
    protected void onActionButtonClick() {
    }

    /** 标题栏右边的按钮被点击 */
    protected void onRightButtonClick() {
    }
}
