/*
 * Carries one gift record as plain strings, filled field by field through setters. Only four
 * values can be read back: the second time field, the friend's nickname, the price and the
 * drawable name. The record and user identifiers are stored but not exposed by this class.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * 一条礼物记录（收礼或送礼）.
 */
public class GiftHistory {
    private String my_gift_rec_id;
    private String user_uid;
    private String from_user_uid;
    private String get_time;
    private String get_time2;
    private String src_consume_id;
    private String gift_ident;
    private String friendNickName;
    /**
     * Price is text here, unlike the int price in Gift, so callers must parse it before doing
     * arithmetic.
     */
    private String price;
    /**
     * A drawable resource name of the kind GiftsMeta.showGiftDrawable resolves.
     */
    private String res_drawable_id;

    public void setMy_gift_rec_id(String my_gift_rec_id) { this.my_gift_rec_id = my_gift_rec_id; }
    public void setUser_uid(String user_uid) { this.user_uid = user_uid; }
    public void setFrom_user_uid(String from_user_uid) { this.from_user_uid = from_user_uid; }
    public void setGet_time(String get_time) { this.get_time = get_time; }
    public void setGet_time2(String get_time2) { this.get_time2 = get_time2; }
    public void setSrc_consume_id(String src_consume_id) { this.src_consume_id = src_consume_id; }
    public void setGift_ident(String gift_ident) { this.gift_ident = gift_ident; }
    public void setFriendNickName(String friendNickName) { this.friendNickName = friendNickName; }
    public void setPrice(String price) { this.price = price; }
    public void setRes_drawable_id(String res_drawable_id) { this.res_drawable_id = res_drawable_id; }

    public String getGet_time2() { return get_time2; }
    public String getFriendNickName() { return friendNickName; }
    public String getPrice() { return price; }
    public String getRes_drawable_id() { return res_drawable_id; }
}
