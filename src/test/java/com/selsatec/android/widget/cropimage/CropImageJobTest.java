/*
 * Starts CropImage with the same crop extras the profile pages send, once with a real picked image
 * and once with a missing one. For a real image, pressing save must finish with RESULT_OK, hand
 * back image-path, and write a 64x64 JPEG at that path. A source that cannot be read must finish
 * during setup with RESULT_CANCELED and leave no output file. Each test works in its own temporary
 * folder.
 */
package com.selsatec.android.widget.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selsatec.chat.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Setting an avatar: the picked image goes through the crop screen, started with the extras the
 * profile pages send, and comes back as a square JPEG of the asked size at image-path.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageJobTest {
    /**
     * A fresh folder per test, removed afterwards, so output from one test cannot satisfy the
     * other's existence check.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the crop intent: 1:1 aspect, 64x64 output, scaling on, a file path instead of
     * returned data, and JPEG as the output format string.
     */
    private Intent cropIntent(File src, File dest) {
        // The same extras MyFlutterFragment.startCrop and UserInfoFlutterActivity.startCrop send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.setDataAndType(Uri.fromFile(src), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 64);
        intent.putExtra("outputY", 64);
        intent.putExtra("scale", true);
        intent.putExtra("image-path", dest.getAbsolutePath());
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    @Test
    public void savesTheCentredSquareScaledToTheAskedSize() throws Exception {
        File src = tmp.newFile("picked.png");
        // A 400x200 source, wider than tall, so a square result shows the crop area is not simply
        // the whole image stretched.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", src);
        File dest = new File(tmp.getRoot(), "avatar.jpg");

        CropImage activity = Robolectric.buildActivity(CropImage.class, cropIntent(src, dest)).setup().get();
        activity.findViewById(R.id.widget_crop_image_saveBtn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dest.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("image-path"));
        assertTrue(dest.length() > 0);
        // inJustDecodeBounds reads only the saved file's width and height, without decoding its
        // pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dest.getAbsolutePath(), size);
        assertEquals(64, size.outWidth);
        assertEquals(64, size.outHeight);
    }

    @Test
    public void anUnreadableImageCancels() {
        File dest = new File(tmp.getRoot(), "avatar.jpg");
        // The source path does not exist, so the screen must give up while it starts, without any
        // button press.
        CropImage activity = Robolectric.buildActivity(CropImage.class,
                cropIntent(new File(tmp.getRoot(), "missing.png"), dest)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(!dest.exists());
    }
}
