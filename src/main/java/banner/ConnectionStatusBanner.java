/*
 * Adds a centered warning text to the bottom of the message list root and shows it only while
 * SessionManager reports no server connection. The banner starts hidden and changes only when
 * refresh is called, so callers must call refresh whenever the connection may have changed.
 */
package banner;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import session.SessionManager;

/**
 * 消息列表上的“与聊天服务器的连接已断开”横幅：未连接时显示，连接恢复后隐藏。
 * 横幅加在消息列表界面根布局的底部。
 */
public class ConnectionStatusBanner {
    private final TextView bannerView;

    public ConnectionStatusBanner(Fragment fragment, View rootView) {
        bannerView = new TextView(fragment.getContext());
        bannerView.setText(R.string.widgets_connection_banner_disconnected);
        bannerView.setTextColor(Color.parseColor("#8A6D3B"));
        bannerView.setBackgroundColor(Color.parseColor("#FCF8E3"));
        int padding = WidgetUtils.dip2px(fragment.getContext(), 10);
        bannerView.setPadding(padding, padding, padding, padding);
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setVisibility(View.GONE);
        // If the root is not a ViewGroup, the banner is not attached, and refresh then toggles a
        // view that is not on screen.
        if (rootView instanceof ViewGroup) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            ((ViewGroup) rootView).addView(bannerView, lp);
        }
    }

    /** 按当前与聊天服务器的连接状态显示或隐藏横幅 */
    public void refresh() {
        // Reads the connection state at call time; nothing here listens for changes.
        boolean connected = SessionManager.getInstance().isConnectedToServer();
        bannerView.setVisibility(connected ? View.GONE : View.VISIBLE);
    }
}
