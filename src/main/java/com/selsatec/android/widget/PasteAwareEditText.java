/*
 * Text field that intercepts the paste menu actions. When a listener is set and the clipboard's
 * first item is an image Uri, the item goes to the listener instead of being inserted as text.
 * Every other case falls through to the normal paste.
 */
package com.selsatec.android.widget;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 能识别“粘贴图片”的输入框：粘贴时若剪贴板第一项是图片（带uri且类型为image/*），
 * 不把它当文本粘贴，而是交给 {@link OnPasteImageListener} 处理；其它内容照常粘贴。
 */
public class PasteAwareEditText extends EditText
{
	/** 粘贴图片的回调 */
	public interface OnPasteImageListener
	{
		/** @param item 剪贴板中的图片项（通过 item.getUri() 读取图片） */
		void onPasteImage(ClipData.Item item);
	}

	private OnPasteImageListener onPasteImageListener = null;

	public PasteAwareEditText(Context context)
	{
		super(context);
	}

	public PasteAwareEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PasteAwareEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setOnPasteImageListener(OnPasteImageListener l)
	{
		this.onPasteImageListener = l;
	}

	@Override
	public boolean onTextContextMenuItem(int id)
	{
		// Both normal paste and paste-as-plain-text are intercepted. Without a listener, pasting
		// is unchanged.
		if((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && onPasteImageListener != null)
		{
			ClipData.Item imageItem = getClipboardImage();
			if(imageItem != null)
			{
				onPasteImageListener.onPasteImage(imageItem);
				// Returning true marks the action as handled, so the superclass does not also
				// paste the item as text.
				return true;
			}
		}
		return super.onTextContextMenuItem(id);
	}

	/** @return 剪贴板中的图片项，剪贴板第一项不是图片时返回null */
	private ClipData.Item getClipboardImage()
	{
		ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm == null || !cm.hasPrimaryClip())
			return null;
		ClipData clip = cm.getPrimaryClip();
		if(clip == null || clip.getItemCount() == 0)
			return null;
		ClipData.Item item = clip.getItemAt(0);
		ClipDescription desc = clip.getDescription();
		if(item.getUri() != null && desc != null && desc.hasMimeType("image/*"))
			return item;
		return null;
	}
}
