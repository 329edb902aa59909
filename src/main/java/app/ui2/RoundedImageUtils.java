/*
 * Turns a bitmap into a RoundedBitmapDrawable with corner radius r, optionally with a rounded
 * border drawn into its pixels, and shows it in an ImageView. setRoundedImageResource loads a
 * resource and hands it to setRoundedImageBitmap. That method makes a mutable ARGB_8888 copy when
 * needed and calls createRoundedBitmap. If that fails, the view gets the plain bitmap instead.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import media.BitmapSaver;

public abstract class RoundedImageUtils {
    private static String TAG = "RoundedImageUtils";

    /**
     * Draws on the passed bitmap itself, so it must be mutable or Canvas throws. The border is
     * drawn only when both sw and sc differ from -1. Its rectangle is inset by sw / 3: for
     * example, sw 9 on a 100x100 bitmap gives a rectangle from 3 to 97 on each axis.
     */
    public static RoundedBitmapDrawable createRoundedBitmap(Context context, Bitmap bitmap, int r, int sw, int sc) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (sw != -1 && sc != -1) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth((float)sw);
            p.setAntiAlias(true);
            p.setColor(sc);
            int sh = sw / 3;
            RectF rf = new RectF((float)sh, (float)sh, (float)(width - sh), (float)(height - sh));
            canvas.drawRoundRect(rf, (float)r, (float)r, p);
        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius((float)r);
        drawable.setAntiAlias(true);
        return drawable;
    }

    public static void setRoundedImageResource(Context context, int id, ImageView imageView, int r, int sw, int sc) {
        Bitmap bitmap = BitmapSaver.loadBitmapResource(context, id);
        // A failed load leaves whatever the ImageView already shows unchanged.
        if (bitmap != null) {
            setRoundedImageBitmap(context, bitmap, imageView, r, sw, sc);
        }

    }

    public static void setRoundedImageBitmap(Context context, Bitmap bitmap, ImageView imageView, int r, int sw, int sc) {
        RoundedBitmapDrawable roundedDrawable = null;
        if (bitmap != null) {
            try {
                // The stroke is drawn onto the bitmap, so it has to be mutable
                Bitmap source = bitmap;
                if (!source.isMutable()) {
                    source = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                roundedDrawable = createRoundedBitmap(context, source, r, sw, sc);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, e);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        if (roundedDrawable != null) {
            imageView.setImageDrawable(roundedDrawable);
        } else if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

    }
}
