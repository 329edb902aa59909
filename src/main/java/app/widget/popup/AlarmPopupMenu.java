/*
 * Builds a dark vertical list of text rows inside a focusable PopupWindow. It shows the list
 * either under an anchor view or at a screen point. setItems rebuilds the rows; a click on a row
 * closes the window and reports that row's list index to the listener set at that time. The width
 * is converted to pixels once, at construction, and used for both the window size and the
 * positioning.
 */
package app.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.ArrayList;

/**
 * 浮动菜单（消息列表长按菜单、聊天消息长按菜单、标题栏“+”菜单）：一列带图标的菜单项，
 * 可显示在指定的屏幕坐标处（{@link #showAt(Point)}）或锚点view的下方（{@link #show()}）。
 * 点击某项后菜单关闭，并以该项的位置回调 {@link OnItemClickListener}。
 */
public class AlarmPopupMenu {

    /** 菜单项被点击的回调 */
    public interface OnItemClickListener {
        /**
         * @param view     被点击的菜单项view
         * @param position 菜单项在 {@link #setItems(ArrayList)} 所传列表中的位置
         */
        void onItemClick(View view, int position);
    }

    private final Activity activity;
    /** 菜单宽度（px） */
    private final int widthPx;
    private final PopupWindow popupWindow;
    private final LinearLayout itemsLayout;
    private View anchorView = null;
    private OnItemClickListener onItemClickListener = null;

    /**
     * @param activity 所在的界面
     * @param widthDp  菜单宽度（dp）
     */
    public AlarmPopupMenu(Activity activity, int widthDp) {
        this.activity = activity;
        // Converted once, so the window size, the offset in show and the clamping in showAt all
        // use the same pixel width.
        this.widthPx = WidgetUtils.dip2px(activity, widthDp);

        itemsLayout = new LinearLayout(activity);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setBackgroundColor(Color.parseColor("#4C4C4C"));

        // Focusable true lets the popup take touches and the back key; with outside touch enabled,
        // a tap elsewhere closes it.
        popupWindow = new PopupWindow(itemsLayout, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, even a transparent one, lets outside taps and back close the
        // window on older platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    /** 设置菜单项（按列表顺序自上而下显示） */
    public void setItems(ArrayList<AlarmMenuItem> items) {
        // Old rows are removed first, so repeated calls replace the rows instead of appending to
        // them.
        itemsLayout.removeAllViews();
        int padding = WidgetUtils.dip2px(activity, 12);
        for (int i = 0; i < items.size(); i++) {
            AlarmMenuItem item = items.get(i);
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextColor(Color.WHITE);
            row.setTextSize(15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            if (item.getIconResId() != 0) {
                // Bounds are set by hand because setCompoundDrawables uses the drawable's own
                // bounds; here they make a 20 dp square.
                Drawable icon = activity.getResources().getDrawable(item.getIconResId());
                int size = WidgetUtils.dip2px(activity, 20);
                icon.setBounds(0, 0, size, size);
                row.setCompoundDrawables(icon, null, null, null);
                row.setCompoundDrawablePadding(padding);
            }
            // Copied to a final local, so each click lambda keeps its own index.
            final int position = i;
            row.setOnClickListener(v -> {
                // The listener is read at click time, so one set after setItems still applies.
                popupWindow.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            });
            itemsLayout.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    /** 设置 {@link #show()} 时菜单所依附的view */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /** 在锚点view的下方、右边缘对齐处显示菜单 */
    public void show() {
        if (anchorView == null) {
            return;
        }
        // The x offset of anchor width minus menu width lines up the right edges; an anchor of 300
        // px and a menu of 200 px shift the menu 100 px right.
        popupWindow.showAsDropDown(anchorView, anchorView.getWidth() - widthPx, 0);
    }

    /**
     * 在屏幕坐标point处显示菜单（菜单左上角对准该点，靠近屏幕右边或底部时向内收，保证整个菜单可见）。
     */
    public void showAt(Point point) {
        // Measuring at the fixed width with no height limit gives the full menu height before it
        // is shown, which the y clamp needs.
        itemsLayout.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // Clamps the menu onto the screen: with a 1080 px screen and a 600 px menu, a tap at x 900
        // opens it at 480.
        int x = Math.max(0, Math.min(point.x, screenW - widthPx));
        // Clamps the same way vertically with the measured height; the max with 0 keeps a menu
        // taller than the screen pinned to the top.
        int y = Math.max(0, Math.min(point.y, screenH - itemsLayout.getMeasuredHeight()));
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
    }
}
