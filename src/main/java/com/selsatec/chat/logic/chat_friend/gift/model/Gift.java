/*
 * Holds the data for one kind of gift, set only through the constructor and read by getters.
 * gift_ident is the key under which GiftsMeta and GiftInPackageMeta store gifts, and
 * res_drawable_id is resolved to an image by GiftsMeta.showGiftDrawable.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;

/**
 * 一种礼物的元数据：标识、名称、价格（积分）、图片资源名和赠送时的附言.
 */
public class Gift implements Serializable {
    private String gift_ident;
    private String gift_name;
    private int price;
    private String res_drawable_id;
    private String res_dialogue;

    public Gift(String gift_ident, String gift_name, int price, String res_drawable_id, String res_dialogue) {
        this.gift_ident = gift_ident;
        this.gift_name = gift_name;
        this.price = price;
        this.res_drawable_id = res_drawable_id;
        this.res_dialogue = res_dialogue;
    }

    public String getGift_ident() {
        return gift_ident;
    }

    public String getGift_name() {
        return gift_name;
    }

    public int getPrice() {
        return price;
    }

    public String getRes_drawable_id() {
        return res_drawable_id;
    }

    public String getRes_dialogue() {
        return res_dialogue;
    }
}
