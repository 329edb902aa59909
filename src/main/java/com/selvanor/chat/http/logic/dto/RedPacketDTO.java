/*
 * Mutable bean describing one red packet: its group, sender, receiver, type, status, count,
 * amount, currency, message, payment details and two timestamps. Type and status are plain ints
 * meant to hold the constants declared here, but the setters store any value unchecked.
 */
package com.selvanor.chat.http.logic.dto;

import java.math.BigDecimal;

public class RedPacketDTO {
    /**
     * Codes for the type field. A new instance holds 0, which matches none of them until setType
     * is called.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_LUCKY = 2;
    public static final int TYPE_EXCLUSIVE = 3;

    /**
     * Codes for the status field. An int field starts at 0, so a new instance already reads as
     * STATUS_PENDING_PAY.
     */
    public static final int STATUS_PENDING_PAY = 0;
    public static final int STATUS_PAID = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_EXPIRED = 3;

    private String packetId;
    private String groupId;
    private String senderUid;
    private String receiverUid;
    private String exclusiveUid;
    private int type;
    private int status;
    private int count;
    /**
     * BigDecimal keeps the exact decimal amount without double rounding. It is null until set.
     */
    private BigDecimal amount;
    private String currency;
    private String message;
    private String paymentMethod;
    private String paymentOrderId;
    /**
     * Both times start at 0 until set.
     */
    private long createTime;
    private long expireTime;

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(String senderUid) {
        this.senderUid = senderUid;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public void setReceiverUid(String receiverUid) {
        this.receiverUid = receiverUid;
    }

    public String getExclusiveUid() {
        return exclusiveUid;
    }

    public void setExclusiveUid(String exclusiveUid) {
        this.exclusiveUid = exclusiveUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentOrderId() {
        return paymentOrderId;
    }

    public void setPaymentOrderId(String paymentOrderId) {
        this.paymentOrderId = paymentOrderId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
