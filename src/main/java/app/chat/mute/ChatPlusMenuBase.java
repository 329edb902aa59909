/*
 * Builds the chat plus-menu item list for the toolbox controller, and leaves it to subclasses
 * whether the mention and red-packet entries appear.
 */
package app.chat.mute;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.chat.toolbox.ToolboxController;
import app.chat.util.Translator;

public abstract class ChatPlusMenuBase extends ToolboxController {

    public ChatPlusMenuBase(Activity home, FrameLayout container) {
        super(home, container);
    }

    @Override
    protected ArrayList createMenuItems() {
        // Items are returned in the order they are added; each createMenuItem call gets an id, a
        // translated label and a third int, and the ids skip 5.
        ArrayList items = new ArrayList();
        items.add(createMenuItem(1, Translator.translate(activity, "chat_plus_photo"), 0)); // 图片
        items.add(createMenuItem(2, Translator.translate(activity, "chat_plus_camera"), 1)); // 照相机
        items.add(createMenuItem(3, Translator.translate(activity, "chat_plus_file"), 2)); // 文件
        items.add(createMenuItem(4, Translator.translate(activity, "chat_plus_short_video"), 3)); // 小视频
        items.add(createMenuItem(6, Translator.translate(activity, "chat_plus_location"), 4)); // 位置
        items.add(createMenuItem(7, Translator.translate(activity, "chat_plus_contact_card"), 5)); // 名片
        items.add(createMenuItem(8, Translator.translate(activity, "chat_plus_group_card"), 6)); // 群名片
        
        // 根据业务规则控制是否显示 @ 和 红包
        if (!shouldHideRedPacket()) {
            items.add(createMenuItem(9, Translator.translate(activity, "chat_plus_mention"), 10)); // @
            items.add(createMenuItem(10, Translator.translate(activity, "chat_plus_red_packet"), 7)); // 红包
        }
        return items;
    }

    /**
     * 判断是否隐藏红包和 @ 功能
     * @return true 表示隐藏，false 表示显示
     */
    protected abstract boolean shouldHideRedPacket();
}
