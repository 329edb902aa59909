/*
 * Plain mutable holder for one home-list conversation row; all fields are set from outside and
 * only getDate computes anything.
 */
package model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;

/**
 * 首页“消息”列表（最近聊天会话）中的一项，对应本地表 alarms_history 中的一行。
 * <p>
 * chatType（即表中的 alarmType）：1 好友请求、2 好友请求被拒、4 好友聊天、8 临时聊天、9 群聊，其它为系统通知。
 */
public class RecentChatItem {
    private int chatType;
    /** 会话对象id：好友/陌生人的uid或群id */
    private String dataId;
    private String title;
    /** 最近一条消息的预览文本 */
    private String text;
    /** 最近一条消息的时间（毫秒） */
    private long time;
    /** 未读条数（文本形式，与表中 flag_num 列一致） */
    private String flagNum;
    /** 头像文件名（表中 extra_string1 列） */
    private String avatarFileName;
    private boolean alwaysTop;
    private boolean atMe;
    /** 置顶/更新的时间，置顶项之间按它排序 */
    private long updateTime;

    /**
     * Leaves every field at its default, including a null dataId that nothing in this class can
     * set later.
     */
    public RecentChatItem() {
    }

    /**
     * Leaves avatarFileName, alwaysTop, atMe and updateTime at null, false, false and 0; dataId
     * has no setter, so it is fixed here.
     */
    public RecentChatItem(int chatType, String dataId, String title, String text, long time, String flagNum) {
        this.chatType = chatType;
        this.dataId = dataId;
        this.title = title;
        this.text = text;
        this.time = time;
        this.flagNum = flagNum;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getDataId() {
        return dataId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFlagNum() {
        return flagNum;
    }

    public void setFlagNum(String flagNum) {
        this.flagNum = flagNum;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }

    public boolean isAlwaysTop() {
        return alwaysTop;
    }

    public void setAlwaysTop(boolean alwaysTop) {
        this.alwaysTop = alwaysTop;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public void setAtMe(boolean atMe) {
        this.atMe = atMe;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 列表上显示的时间（今天只显示时分，今年显示月日，更早显示年月日）；没有时间时为空串。
     */
    public String getDate() {
        // Passes false as the second TimeToolKit flag where FriendRequestItem passes true.
        return time <= 0 ? "" : TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(time), false, false);
    }

    // 以下为其它界面（转发、搜索、选择目标）使用的同义读取方法

    public String getContent() {
        // Each of these forwards to a primary getter: getName and getDisplayName both return
        // title, getId returns dataId and getType returns chatType.
        return getText();
    }

    public String getUserAvatarFileName() {
        return getAvatarFileName();
    }

    public String getDisplayName() {
        return getTitle();
    }

    public String getId() {
        return getDataId();
    }

    public String getName() {
        return getTitle();
    }

    public int getType() {
        return getChatType();
    }
}
