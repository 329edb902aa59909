/*
 * Loads an image from the content URI of a clipboard item and shows it in a confirmation dialog,
 * decoding it with a power-of-two sample size so very large images are not read at full
 * resolution. If the user confirms, it saves the bitmap to a temporary JPEG on a background thread
 * and then sends it to the chat on the UI thread. The intended order is loadClipboardBitmap, then
 * showPastePreview with its result, then sendPastedImage from the dialog's send button. Every
 * method is static and no state is shared between calls.
 */
package app.chat.paste;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.io.File;
import java.io.InputStream;
import java.util.Observer;

public abstract class ClipboardImageHelper {
    private static final String TAG = "ClipboardImageHelper";

    // 计算采样率
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the sample size while both halved dimensions, divided by it, still reach the
        // requested size; because the test uses "and", it stops as soon as either side would fall
        // short. Example with 8000x6000 and 1920x1920: the halves are 4000 and 3000, 3000/1 passes
        // so the size becomes 2, then 3000/2=1500 fails, giving 2. With 4000x3000 the halves are
        // 2000 and 1500, 1500 fails at once, and the result stays 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Returns null for a null item, an item without a URI, a stream the resolver cannot open, or
     * any exception during decoding. The URI is opened twice because the first, bounds-only pass
     * consumes its stream.
     */
    public static Bitmap loadClipboardBitmap(Context context, ClipData.Item item) {
        if (item == null) {
            return null;
        }
        Uri uri = item.getUri();
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // decodeStream returns null in this mode.
            options.inJustDecodeBounds = true;

            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                BitmapFactory.decodeStream(in, null, options);
            }

            // Both limits are 1920, so the sample size is driven by whichever side of the image is
            // smaller relative to the limit.
            int reqWidth = 1920;
            int reqHeight = 1920;
            // A new Options object is used so that inJustDecodeBounds from the first pass does not
            // carry into the real decode.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    return null;
                }
                return BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            }

        } catch (Exception e) {
            // Any failure, including SecurityException or IOException from the resolver, is logged
            // and turned into a null result for the caller.
            Log.e(TAG, "从剪贴板加载图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The work runs on a new thread so that file creation and compression stay off the UI thread;
     * only the final send returns to the UI thread.
     */
    private static void sendPastedImage(final Activity activity, final Bitmap bitmap, final String chatId, final int chatType) {
        new Thread(() -> {
            try {
                final String saveFolder = FileDownloader.getImageDir();
                // Without an image directory nothing is written and nothing is sent, and the user
                // gets no feedback beyond the log.
                if (saveFolder == null) {
                    Log.e(TAG, "【粘贴图片】发送图片目录获取失败");
                    return;
                }

                File dir = new File(saveFolder);
                if (!dir.exists()) dir.mkdirs();

                // The millisecond timestamp keeps successive pastes from overwriting each other's
                // temporary file.
                final File outFile = new File(dir, "paste_tmp_" + System.currentTimeMillis() + ".jpg");
                // A one-element array lets the observer lambda hand back the file name, since a
                // lambda may only capture effectively final locals.
                final String[] fileNameHolder = {null};

                Observer observer = (o, arg) -> fileNameHolder[0] = (String) arg;

                boolean ok = PreviewAndSendActivity.compressAndSave(activity, 0, outFile.getAbsolutePath(), bitmap, 75, observer);

                // The image is sent only when the save reports success and the observer has also
                // delivered a file name; either condition alone is treated as failure.
                if (ok && fileNameHolder[0] != null) {
                    Log.d(TAG, "【粘贴图片】处理完成，文件名=" + fileNameHolder[0]);

                    // 在UI线程执行发送动作
                    activity.runOnUiThread(() ->
                            PreviewAndSendActivity.sendImage(activity, chatId, chatType, fileNameHolder[0])
                    );
                } else {
                    Log.e(TAG, "【粘贴图片】处理失败，ok=" + ok + "，fileName=" + fileNameHolder[0]);
                }

            } catch (Exception e) {
                Log.e(TAG, "【粘贴图片】发送时异常", e);
            }
        }).start();
    }

    /**
     * Does nothing when the bitmap or activity is null or the activity is finishing, so no dialog
     * is shown for a screen that is going away.
     */
    public static void showPastePreview(final Activity activity,
                                        final Bitmap bitmap,
                                        final String chatId,
                                        final int chatType) {
        if (bitmap == null || activity == null || activity.isFinishing()) return;

        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        // ImageView applies setMaxHeight only when adjustViewBounds is on, so this line must come
        // before the height cap takes effect.
        imageView.setAdjustViewBounds(true);

        // Caps the preview at half the screen height; for example, 2400 px tall gives 1200.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        imageView.setMaxHeight(maxHeight);

        // Converts 16 dp to pixels; at a density of 2.75 this gives 44 px on each side.
        int padding = (int)(16 * activity.getResources().getDisplayMetrics().density);
        imageView.setPadding(padding, padding, padding, padding);

        // Send hands the same bitmap to sendPastedImage, while cancel just dismisses the dialog
        // without any callback.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_paste_image_preview_title)
                .setView(imageView)
                .setPositiveButton(R.string.chat_paste_image_send_btn,
                        (dialog, which) -> sendPastedImage(activity, bitmap, chatId, chatType))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
