/*
 * A plain mutable holder: three public fields set by the constructor, writable afterwards and
 * never checked.
 */
package app.contact.model;

import android.net.Uri;

/**
 * 手机通讯录中的一个联系人：名字、号码（path）和头像地址。
 */
public class MediaItem {
    public String name;
    public String path;
    public Uri uri;

    public MediaItem(String name, String path, Uri uri) {
        this.name = name;
        this.path = path;
        this.uri = uri;
    }
}
