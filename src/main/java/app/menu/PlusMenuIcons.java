package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * 聊天界面“+”功能面板中各功能项的图标。
 */
public class PlusMenuIcons {
    /** 功能项图标的统一显示尺寸（dp） */
    private static final float ICON_SIZE_DP = 28f;

    /**
     * @param iconId 图标的drawable资源id
     * @return 图标，iconId为0时返回null
     */
    public static Drawable getIcon(Context context, int iconId) {
        return iconId == 0 ? null : ContextCompat.getDrawable(context, iconId).mutate();
    }

    /** @return 图标的显示尺寸（dp） */
    public static float getIconSizeDp(int iconId) {
        return ICON_SIZE_DP;
    }
}
