/*
 * Maps the icon numbers of the chat plus panel to drawables, and gives every icon one shared
 * display size.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.selsatec.chat.R;

/**
 * 聊天界面“+”功能面板中各功能项的图标。
 */
public class PlusMenuIcons {
    /** 功能项图标的统一显示尺寸（dp） */
    private static final float ICON_SIZE_DP = 28f;

    /** 按图标编号排列：0 图片，1 照相机，2 文件，3 小视频，4 位置，5 名片，6 群名片，7 红包，8 转账，9 礼物，10 @ */
    private static final int[] ICONS = {
            R.drawable.chatting_plus_photo, R.drawable.chatting_plus_camera, R.drawable.chatting_plus_file,
            R.drawable.chatting_plus_short_video, R.drawable.chatting_plus_location, R.drawable.chatting_plus_contact_card,
            R.drawable.chatting_plus_group_card, R.drawable.chatting_plus_red_packet, R.drawable.chatting_plus_transfer, R.drawable.chatting_gift_default, R.drawable.chatting_plus_mention};

    /**
     * @param iconId 图标编号
     * @return 图标，没有该编号的图标时返回null
     */
    public static Drawable getIcon(Context context, int iconId) {
        // Numbers outside the table become 0, so getIcon(context, 11) or getIcon(context, -1)
        // returns null instead of throwing.
        int resId = iconId >= 0 && iconId < ICONS.length ? ICONS[iconId] : 0;
        // mutate gives this drawable its own state, so tinting or changing it does not affect
        // other drawables loaded from the same resource.
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId).mutate();
    }

    /** @return 图标的显示尺寸（dp） */
    public static float getIconSizeDp(int iconId) {
        // Every icon number, valid or not, gets the same 28 dp size, because iconId is not read.
        return ICON_SIZE_DP;
    }
}
