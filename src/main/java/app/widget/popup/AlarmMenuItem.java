/*
 * Mutable menu item that holds a title, an icon resource and an id chosen by the caller; its
 * setters can be chained.
 */
package app.widget.popup;

/**
 * {@link AlarmPopupMenu} 中的一个菜单项：标题、图标和由调用方定义的动作id。
 * 各setter返回本对象，便于链式构建。
 */
public class AlarmMenuItem {
    /**
     * Every field starts empty: a null title, no icon and id 0.
     */
    private CharSequence title = null;
    private int iconResId = 0;
    private int id = 0;

    public CharSequence getTitle() {
        return title;
    }

    public AlarmMenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public int getIconResId() {
        return iconResId;
    }

    /** @param iconResId 图标资源id，0表示无图标 */
    public AlarmMenuItem setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public int getId() {
        return id;
    }

    public AlarmMenuItem setId(int id) {
        this.id = id;
        return this;
    }
}
