/*
 * Encodes text into a square black-and-white QR bitmap with ZXing and can draw a logo in the
 * middle. The encoder returns a size×size module matrix, which is copied row by row into an ARGB
 * pixel array and then into a new bitmap. A non-null logo is scaled into a centred square one
 * fifth of the side.
 */
package qrencode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 2维码图片生成。
 */
public class QrCodeEncoder {

    /**
     * 把文本生成 size x size 的黑白2维码图片；logo 不为 null 时画在中央（占边长的1/5）。
     */
    public static Bitmap createQRCode(String content, int size, Bitmap logo) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text, such as Chinese, be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // 用高容错级别：logo（画入图中，或如名片页那样盖在图上）遮挡中央后仍可识别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // The quiet zone around the code is one module wide.
        hints.put(EncodeHintType.MARGIN, 1);
        // ZXing scales the modules to the requested size and throws WriterException when the
        // content cannot be encoded.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);

        // The array is row-major at index y*size+x. For example, size 300 needs 90000 ints.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

        if (logo != null) {
            // Worked example: size 300 gives logoSize 60 and left 120, so the rect is 120..180 on
            // both axes. Integer division can shift an odd remainder by one pixel.
            int logoSize = size / 5;
            int left = (size - logoSize) / 2;
            // A null source rect draws the whole logo, scaled into the target square.
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
        }
        return bitmap;
    }
}
