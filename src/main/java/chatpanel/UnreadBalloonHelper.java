/*
 * Keeps a running count of new messages and shows it on a balloon view. Tapping the balloon resets
 * the count, hides it and calls the subclass's onBalloonClick.
 */
package chatpanel;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * 聊天列表未停在底部时新消息数的提示气泡：点击气泡回到底部。
 */
public abstract class UnreadBalloonHelper
{
	private final View balloon;
	private int unread = 0;

	public UnreadBalloonHelper(Activity activity, int balloonViewId)
	{
		this.balloon = activity.findViewById(balloonViewId);
		// A missing view id leaves balloon null; the count is still kept but nothing is shown.
		if (balloon != null)
		{
			balloon.setVisibility(View.GONE);
			balloon.setOnClickListener(v -> {
				reset();
				onBalloonClick();
			});
		}
	}

	/** 气泡被点击。 */
	protected abstract void onBalloonClick();

	/** 新到count条未读消息。 */
	public void addUnread(int count)
	{
		unread += count;
		if (balloon != null)
		{
			// Only a TextView balloon displays the number; any other view is just made visible.
			if (balloon instanceof TextView)
				((TextView) balloon).setText(String.valueOf(unread));
			balloon.setVisibility(View.VISIBLE);
		}
	}

	public void addUnreadCount(int count)
	{
		addUnread(count);
	}

	/** 未读清零并隐藏气泡（如列表已到底部）。 */
	public void reset()
	{
		unread = 0;
		if (balloon != null)
			balloon.setVisibility(View.GONE);
	}

	public void refresh()
	{
		reset();
	}
}
