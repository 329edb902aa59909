/*
 * Serializable record of one favorited chat message: its conversation, sender, text and type,
 * fingerprint, and both message and favorite times.
 */
package com.selsatec.chat.logic.favorite;

import java.io.Serializable;

/** 收藏消息实体类 */
public class ChatFavoriteItem implements Serializable {
    public String id;
    public String conversationId;
    public String conversationName;
    public int chatType;
    public String messageText;
    public int messageType; // 原消息类型
    public String senderId;
    public String senderName;
    public long messageTime;
    public long favoriteTime;
    public String fingerPrint; // 原消息指纹
}
