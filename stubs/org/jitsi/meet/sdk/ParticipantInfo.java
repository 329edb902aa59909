// Stand-in for the Jitsi Meet SDK's ParticipantInfo (the SDK is not served; audioMuted and jwtId
// are fields of this app's own SDK build).
package org.jitsi.meet.sdk;

public class ParticipantInfo {
    public String id;
    public String displayName;
    public String avatarUrl;
    public String email;
    public String name;
    public String role;
    public String jwtId;
    public boolean isLocal;
    public boolean audioMuted;
}
