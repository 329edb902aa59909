// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions (the SDK is not served): the
// server, room, subject, token, user, initial mute states, config overrides and feature flags of
// one conference. Parcelable, as the app passes it in an Intent.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The Builder fills one shared instance, and the Parcelable methods carry every field through a
 * single Bundle, writing the two mute flags only when set so that unset stays null, not false,
 * after a trip through an Intent.
 */
public class JitsiMeetConferenceOptions implements Parcelable {

    private URL serverURL;
    private String room;
    private String subject;
    private String token;
    private Boolean audioMuted;
    private Boolean videoMuted;
    private JitsiMeetUserInfo userInfo;
    private Bundle config = new Bundle();
    private Bundle featureFlags = new Bundle();

    private JitsiMeetConferenceOptions() {
    }

    public URL getServerURL() {
        return serverURL;
    }

    public String getRoom() {
        return room;
    }

    public String getSubject() {
        return subject;
    }

    public String getToken() {
        return token;
    }

    public Boolean getAudioMuted() {
        return audioMuted;
    }

    public Boolean getVideoMuted() {
        return videoMuted;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public Bundle getFeatureFlags() {
        return featureFlags;
    }

    /** The config overrides (keys as given, e.g. "p2p.enabled"). */
    public Bundle getConfigOverrides() {
        return config;
    }

    public static class Builder {
        private final JitsiMeetConferenceOptions o = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            o.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            o.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            o.subject = subject;
            return this;
        }

        public Builder setToken(String token) {
            o.token = token;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            o.audioMuted = audioMuted;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            o.videoMuted = videoMuted;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            o.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            o.featureFlags.putBoolean(flag, value);
            return this;
        }

        public Builder setFeatureFlag(String flag, String value) {
            o.featureFlags.putString(flag, value);
            return this;
        }

        public Builder setFeatureFlag(String flag, int value) {
            o.featureFlags.putInt(flag, value);
            return this;
        }

        public Builder setConfigOverride(String config, String value) {
            o.config.putString(config, value);
            return this;
        }

        public Builder setConfigOverride(String config, int value) {
            o.config.putInt(config, value);
            return this;
        }

        public Builder setConfigOverride(String config, boolean value) {
            o.config.putBoolean(config, value);
            return this;
        }

        public Builder setConfigOverride(String config, Bundle value) {
            o.config.putBundle(config, value);
            return this;
        }

        public Builder setConfigOverride(String config, String[] value) {
            o.config.putStringArray(config, value);
            return this;
        }

        /**
         * The builder's own object is returned, not a new copy as the SDK builds, so setters
         * called after build still change options already handed out.
         */
        public JitsiMeetConferenceOptions build() {
            return o;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString("serverURL", serverURL != null ? serverURL.toString() : null);
        b.putString("room", room);
        b.putString("subject", subject);
        b.putString("token", token);
        if (audioMuted != null) b.putBoolean("audioMuted", audioMuted);
        if (videoMuted != null) b.putBoolean("videoMuted", videoMuted);
        if (userInfo != null) b.putBundle("userInfo", userInfo.asBundle());
        b.putBundle("config", config);
        b.putBundle("featureFlags", featureFlags);
        dest.writeBundle(b);
    }

    public static final Creator<JitsiMeetConferenceOptions> CREATOR = new Creator<JitsiMeetConferenceOptions>() {
        @Override
        public JitsiMeetConferenceOptions createFromParcel(Parcel in) {
            Bundle b = in.readBundle(JitsiMeetConferenceOptions.class.getClassLoader());
            JitsiMeetConferenceOptions o = new JitsiMeetConferenceOptions();
            String url = b.getString("serverURL");
            if (url != null) {
                try {
                    o.serverURL = new URL(url);
                } catch (MalformedURLException ignored) {
                }
            }
            o.room = b.getString("room");
            o.subject = b.getString("subject");
            o.token = b.getString("token");
            o.audioMuted = b.containsKey("audioMuted") ? b.getBoolean("audioMuted") : null;
            o.videoMuted = b.containsKey("videoMuted") ? b.getBoolean("videoMuted") : null;
            Bundle u = b.getBundle("userInfo");
            o.userInfo = u != null ? new JitsiMeetUserInfo(u) : null;
            o.config = b.getBundle("config");
            o.featureFlags = b.getBundle("featureFlags");
            return o;
        }

        @Override
        public JitsiMeetConferenceOptions[] newArray(int size) {
            return new JitsiMeetConferenceOptions[size];
        }
    };
}
