/*
 * Turns text and single emoji into displayable objects. Text with emoji is only wrapped in a
 * SpannableString, because the system font draws the Unicode emoji itself. createEmojiDrawable is
 * for places that need a standalone image, such as an ImageSpan in an input box; it paints one
 * emoji onto an ARGB bitmap of the requested size.
 */
package emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextPaint;

/**
 * 表情的显示。表情即Unicode表情字符（见 {@link FaceProvider}），文本中的表情由系统字体直接绘出；
 * 需要单独的表情图片时（如插入输入框的ImageSpan）把表情字符画到位图上。
 */
public class EmojiRenderer
{
	/**
	 * @return 可直接显示的带表情文本（text为null时为空串）
	 */
	public static SpannableString render(Context context, String text, int emojiWidth, int emojiHeight, int flags)
	{
		// Adds no spans, so every emoji is left for the font to render; null becomes an empty
		// string rather than failing.
		return new SpannableString(text == null ? "" : text);
	}

	public static SpannableString renderEmoji(Context context, String text, int emojiWidth, int emojiHeight, int flags)
	{
		return render(context, text, emojiWidth, emojiHeight, flags);
	}

	public static SpannableString toEmojiSpannable(Context context, String text, int emojiWidth, int emojiHeight, int flags)
	{
		return render(context, text, emojiWidth, emojiHeight, flags);
	}

	/** @return 把表情字符画在 width x height 位图上的Drawable */
	public static Drawable createEmojiDrawable(Context context, String emoji, int width, int height)
	{
		// Bitmap.createBitmap rejects zero or negative sizes, so each side is clamped to at least
		// 1 pixel.
		int w = Math.max(1, width), h = Math.max(1, height);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(h * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so (h - ascent - descent) / 2 puts the glyph's vertical middle at
		// h/2; with h = 40, the text size is 32 and the emoji is centred both ways.
		new Canvas(bitmap).drawText(emoji == null ? "" : emoji, w / 2f, (h - fm.ascent - fm.descent) / 2f, paint);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, w, h);
		return drawable;
	}
}
