/*
 * Counts received gifts per kind in a map keyed by gift_ident, plus a loaded flag that callers
 * set.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import util.GiftDataMap;

/**
 * 当前用户“礼物包裹”（收到的礼物，按礼物种类计数）的元数据.
 */
public class GiftInPackageMeta {
    private final GiftDataMap giftsInPackageData = new GiftDataMap();
    private boolean hasLoaded = false;

    public GiftDataMap getGiftsInPackageData() {
        return giftsInPackageData;
    }

    public boolean isHasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

    /**
     * 新收到一个礼物：已有此种礼物时数量加一，否则以数量1加入包裹.
     */
    public void receivedNewGift(Gift gift) {
        // A null gift leaves the package unchanged.
        if (gift == null) {
            return;
        }
        // Values are cast to GiftInPackage, so only such objects may be put in this map. Example:
        // receiving the same gift twice leaves one entry with quantity 2.
        GiftInPackage gip = (GiftInPackage) giftsInPackageData.get(gift.getGift_ident());
        if (gip != null) {
            gip.setQuantity(gip.getQuantity() + 1);
        } else {
            giftsInPackageData.put(gift.getGift_ident(), new GiftInPackage(gift, 1));
        }
    }
}
