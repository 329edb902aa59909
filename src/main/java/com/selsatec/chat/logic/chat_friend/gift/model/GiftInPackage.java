/*
 * Pairs one gift's data with the count the user holds.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * “礼物包裹”中的一种礼物及其拥有数量.
 */
public class GiftInPackage extends Gift {
    private int quantity;

    public GiftInPackage(Gift gift, int quantity) {
        // Copies each field out of the given gift, so it must be non-null and the entry keeps no
        // reference to it.
        super(gift.getGift_ident(), gift.getGift_name(), gift.getPrice(), gift.getRes_drawable_id(), gift.getRes_dialogue());
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * receivedNewGift raises this by one for each further gift of the same kind.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
