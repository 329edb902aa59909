/*
 * Holds direct references to the child views and click handlers of one chat list row, so a row's
 * widgets can be reached without looking them up again on each bind.
 */
package app.chatlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 会话列表项的ViewHolder类。
 */
public class ChatListViewHolder {
    /** 聊天列表item子项的类型 */
    public int viewType = 0;

    /**
     * Fields set to null here stay null until assigned, and so do the view fields with no
     * initializer, so code that reads an optional view or listener must check it first.
     */
    public ImageView leftIcon = null;
    public View rootView;
    public ViewGroup contentContainer;
    public TextView titleView;
    public TextView subtitleView;
    public TextView dateView;
    public TextView countView;
    public TextView badgeView;

    public ImageView avatarView;
    public TextView unreadView;
    public View.OnClickListener onItemClickListener = null;

    public View.OnClickListener onAvatarClickListener = null;

    public View.OnClickListener onMoreClickListener = null;

    public View.OnLongClickListener onItemLongClickListener = null;

    public View.OnClickListener onDeleteClickListener = null;


    public ImageView rightIcon = null;

    public TextView hintView = null;

    public View divider = null;

    public ImageView muteIcon = null;

    public View menuView = null;

    public View bottomView = null;

    public TextView extraText = null;
    public TextView extraText2 = null;

    public ProgressBar progressBar = null;

    public TextView nameView;
    public ImageView statusIcon;

    public TextView timeView;
    public ImageView quotePlayIconView;
    public TextView picFailedView;
}
