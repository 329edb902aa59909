/*
 * Immutable row of the friend request list, holding the request note, its time, the unread flag
 * and the requesting user.
 */
package model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * 好友请求列表中的一项：请求附言、请求时间、是否未读和请求者。
 */
public class FriendRequestItem {
    private final String content;
    private final long time;
    private final boolean unread;
    private final UserEntity user;

    public FriendRequestItem(String content, long time, boolean unread, UserEntity user) {
        this.content = content;
        this.time = time;
        this.unread = unread;
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    /**
     * 请求时间的显示文本；没有时间时为空串。
     */
    public String getDate() {
        // Formats like RecentChatItem.getDate but passes true as the second TimeToolKit flag
        // instead of false.
        return time <= 0 ? "" : TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(time), true, false);
    }

    public boolean isUnread() {
        return unread;
    }

    public UserEntity getUser() {
        return user;
    }
}
