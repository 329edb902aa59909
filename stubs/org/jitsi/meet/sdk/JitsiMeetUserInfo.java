// Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo (the SDK is React Native + WebRTC and is
// not served): the local user's name, e-mail and avatar.
package org.jitsi.meet.sdk;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Values travel with the options as a Bundle, where an avatar string that is not a valid URL
 * becomes null.
 */
public class JitsiMeetUserInfo {

    private String displayName;
    private String email;
    private URL avatar;

    public JitsiMeetUserInfo() {
    }

    JitsiMeetUserInfo(Bundle b) {
        displayName = b.getString("displayName");
        email = b.getString("email");
        String a = b.getString("avatarURL");
        if (a != null) {
            try {
                avatar = new URL(a);
            } catch (MalformedURLException ignored) {
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public URL getAvatar() {
        return avatar;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }

    Bundle asBundle() {
        Bundle b = new Bundle();
        b.putString("displayName", displayName);
        b.putString("email", email);
        if (avatar != null) {
            b.putString("avatarURL", avatar.toString());
        }
        return b;
    }
}
