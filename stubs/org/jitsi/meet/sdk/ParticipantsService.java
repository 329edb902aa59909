// Stand-in for the Jitsi Meet SDK's ParticipantsService (the SDK is not served): answers with the
// participants of the conference the JitsiMeetActivity stand-in runs. With no conference running
// there is no one to answer, so the callback is not called (callers time out).
package org.jitsi.meet.sdk;

import java.util.List;

public class ParticipantsService {

    public interface ParticipantsInfoCallback {
        void onReceived(List<ParticipantInfo> participants);
    }

    private static final ParticipantsService instance = new ParticipantsService();

    public static ParticipantsService getInstance() {
        return instance;
    }

    public void retrieveParticipantsInfo(ParticipantsInfoCallback callback) {
        List<ParticipantInfo> participants = JitsiMeetActivity.currentParticipants();
        if (participants != null) {
            callback.onReceived(participants);
        }
    }
}
