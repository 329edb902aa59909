/*
 * Keeps every sendable gift keyed by gift_ident, with a loaded flag that callers set, and offers a
 * static helper that shows a gift's image by its resource name.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.widget.ImageView;

import com.selsatec.chat.R;

import util.GiftDataMap;

/**
 * 全部可赠送礼物的元数据（从服务端加载一次后缓存）.
 */
public class GiftsMeta {
    private final GiftDataMap giftsData = new GiftDataMap();
    private boolean hasLoaded = false;

    /**
     * 按资源名显示礼物图片，没有对应图片时显示默认礼物图.
     */
    public static void showGiftDrawable(Context context, ImageView view, String resDrawableId) {
        // getIdentifier returns 0 when no drawable has that name, and a null name becomes 0
        // without a lookup; either way the default gift image is shown.
        int resId = resDrawableId == null ? 0
                : context.getResources().getIdentifier(resDrawableId, "drawable", context.getPackageName());
        view.setImageResource(resId != 0 ? resId : R.drawable.chatting_gift_default);
    }

    public Gift getGift(String giftIdent) {
        // Returns null for an unknown ident; stored values must be Gift objects for the cast.
        return (Gift) giftsData.get(giftIdent);
    }

    public GiftDataMap getGiftsData() {
        return giftsData;
    }

    public boolean isHasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }
}
