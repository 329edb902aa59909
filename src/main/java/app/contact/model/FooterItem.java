package app.contact.model;

/**
 * 联系人列表尾部的一行（如“共N位好友”），本身不带数据。
 */
public class FooterItem {
}
