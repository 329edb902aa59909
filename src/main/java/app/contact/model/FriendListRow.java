package app.contact.model;

/**
 * 联系人列表头部的一行（如“新朋友”“群组”“添加好友”“发起群聊”），本身不带数据。
 */
public class FriendListRow {
}
