/*
 * Adds to the data-less header row one int that is fixed in the constructor.
 */
package app.contact.model;

/**
 * 带一个数字的头部行：“新朋友”行用它携带未读好友请求数。
 */
public class FriendSectionRow extends FriendListRow {
    private final int sectionIndex;

    public FriendSectionRow(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }
}
