package app.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.R;

import common.AppInfoUtils;

public class MessageBadgeView {
    protected int messageCount;
    private View badgeView = null;
    private TextView badgeText = null;

    /**
     * Clipping is turned off so the badge can draw past the parent's bounds. The badge is inflated
     * unattached, so the caller must add getBadgeView() itself.
     */
    public MessageBadgeView(Context context, ViewGroup parentView) {
        parentView.setClipChildren(false);
        parentView.setClipToPadding(false);

        badgeView = LayoutInflater.from(context).inflate(R.layout.main_navigation_msg_num, parentView, false);
        badgeText = badgeView.findViewById(R.id.tv_main_navigation_msg_count);
    }

    public View getBadgeView() {
        return badgeView;
    }

    public MessageBadgeView setMessageCount(int count) {
        messageCount = count;

        // A null or empty formatted string hides the badge and clears its text. messageCount still
        // keeps the raw value.
        String countString = AppInfoUtils.formatMsgCount(count);
        if (null == countString || countString.length() <= 0) {
            badgeView.setVisibility(View.GONE);
            badgeText.setText("");
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeText.setText(countString);
        }

        badgeView.invalidate();

        return this;
    }
}
