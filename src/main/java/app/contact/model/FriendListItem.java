/*
 * Wraps a user for the friend list and works out the index letter from the trimmed
 * remark-or-nickname: an ASCII A to Z after upper-casing, otherwise #. fromUserEntities builds the
 * items and sorts them so letters come in alphabetical order with # last, and names are ordered
 * ignoring case within each group. It then marks the first item of each group to show a section
 * header, so the header flags are valid only for the order produced there.
 */
package app.contact.model;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 好友列表中的一个好友，带字母索引分组信息。
 * <p>
 * 分组字母取显示名（备注优先）的首字母（A-Z），其它字符开头的归入“#”组，“#”组排在最后。
 */
public class FriendListItem {
    private final UserEntity user;
    private final String sectionLetter;
    private boolean showSectionHeader = false;

    public FriendListItem(UserEntity user) {
        this.user = user;
        this.sectionLetter = letterOf(displayName(user));
    }

    private static String displayName(UserEntity user) {
        String name = user.getNickNameWithRemark();
        return name == null ? "" : name.trim();
    }

    private static String letterOf(String name) {
        if (name.length() > 0) {
            // Upper-casing can map a letter outside A to Z, such as ä to Ä. Names starting with
            // such letters, digits or CJK characters therefore all fall into #.
            char c = Character.toUpperCase(name.charAt(0));
            if (c >= 'A' && c <= 'Z')
                return String.valueOf(c);
        }
        return "#";
    }

    /**
     * 按分组字母排序（“#”在最后，组内按显示名），并标出每组的第一项。
     */
    public static List<FriendListItem> fromUserEntities(ArrayList<UserEntity> users) {
        List<FriendListItem> items = new ArrayList<>();
        // A null list gives an empty list, and null entries are skipped.
        if (users == null)
            return items;
        for (UserEntity u : users) {
            if (u != null)
                items.add(new FriendListItem(u));
        }
        Collections.sort(items, (a, b) -> {
            boolean aOther = "#".equals(a.sectionLetter), bOther = "#".equals(b.sectionLetter);
            if (aOther != bOther)
                return aOther ? 1 : -1;
            int c = a.sectionLetter.compareTo(b.sectionLetter);
            if (c != 0)
                return c;
            return displayName(a.user).toLowerCase(Locale.ROOT).compareTo(displayName(b.user).toLowerCase(Locale.ROOT));
        });
        String last = null;
        for (FriendListItem item : items) {
            // Each item is compared with the previous item's letter: letters A, A, B, # give
            // headers on items 1, 3 and 4.
            item.showSectionHeader = !item.sectionLetter.equals(last);
            last = item.sectionLetter;
        }
        return items;
    }

    public static List<FriendListItem> fromUsers(ArrayList<UserEntity> users) {
        return fromUserEntities(users);
    }

    public UserEntity getUserEntity() {
        return user;
    }

    public UserEntity getUser() {
        return user;
    }

    public String getSectionLetter() {
        return sectionLetter;
    }

    public String getFirstLetter() {
        return sectionLetter;
    }

    public boolean isShowSectionHeader() {
        return showSectionHeader;
    }
}
