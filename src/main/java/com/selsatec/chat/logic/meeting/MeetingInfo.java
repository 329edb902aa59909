/*
 * Holds one meeting's data and derives its time state from the current clock. The constructor
 * fills in a generated ID, a room ID, the creation time and a 60-minute duration; everything else
 * comes through setters. isOngoing, isUpcoming and isEnded compare System.currentTimeMillis() with
 * startTime and with startTime plus the duration, so their answers change as time passes. The
 * nested Participant describes one attendee.
 */
package com.selsatec.chat.logic.meeting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Meeting information class
 */
public class MeetingInfo implements Serializable {

    private String meetingId;               // Human-readable meeting ID
    private String roomId;                  // Room ID
    private String meetingName;
    private String description;
    private String hostId;
    private String hostName;
    private String hostAvatar;
    private long startTime;                 // Meeting start time (timestamp)
    private int duration;                   // Duration in minutes
    private boolean requirePassword;        // Whether password is required
    private String password;                // Meeting password
    private List<Participant> participants; // List of participants
    private long createTime;
    private int status;

    public MeetingInfo() {
        // Takes the random UUID's first group of eight hex digits, so no hyphen appears in the ID.
        this.meetingId = UUID.randomUUID().toString().substring(0, 8);
        // The room ID is the creation moment in milliseconds as a string. startTime stays 0, so an
        // unmodified instance reads as ended, with its end 60 minutes after the epoch.
        this.roomId = String.valueOf(System.currentTimeMillis()); // 默认roomId
        this.participants = new ArrayList<>();
        this.createTime = System.currentTimeMillis();
        this.status = 0;
        this.duration = 60; // Default 1 hour
    }

    // Getters and Setters
    public String getMeetingId() { return meetingId; }
    public void setMeetingId(String meetingId) { this.meetingId = meetingId; }

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }

    public String getMeetingName() { return meetingName; }
    public void setMeetingName(String meetingName) { this.meetingName = meetingName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getHostId() { return hostId; }
    public void setHostId(String hostId) { this.hostId = hostId; }

    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }

    public String getHostAvatar() { return hostAvatar; }
    public void setHostAvatar(String hostAvatar) { this.hostAvatar = hostAvatar; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public boolean isRequirePassword() { return requirePassword; }
    public void setRequirePassword(boolean requirePassword) { this.requirePassword = requirePassword; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /**
     * Returns the field itself, not a copy. setParticipants can set it to null, which the detail
     * screen counts as zero participants.
     */
    public List<Participant> getParticipants() { return participants; }
    public void setParticipants(List<Participant> participants) { this.participants = participants; }

    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    /**
     * Check if meeting is ongoing
     */
    public boolean isOngoing() {
        // The window is half-open, with the start included and the end excluded. With a 10:00
        // start and 60 minutes, this is true up to 10:59:59.999, and isEnded takes over exactly at
        // 11:00.
        long now = System.currentTimeMillis();
        long endTime = startTime + duration * 60 * 1000L;
        return now >= startTime && now < endTime;
    }

    /**
     * Check if meeting is upcoming (within next hour)
     */
    public boolean isUpcoming() {
        // True only for a start strictly in the future and at most 60 minutes away. A start 30
        // minutes ahead counts; one 61 minutes ahead, or one that has already begun, does not.
        long now = System.currentTimeMillis();
        return startTime > now && (startTime - now) <= 60 * 60 * 1000L;
    }

    /**
     * Check if meeting has ended
     */
    public boolean isEnded() {
        // Uses the same end time as isOngoing, so the two never hold together; before the start,
        // both are false.
        long now = System.currentTimeMillis();
        long endTime = startTime + duration * 60 * 1000L;
        return now >= endTime;
    }

    /**
     * Participant class
     */
    public static class Participant implements Serializable {
        /**
         * odId is read and written through getUserId and setUserId.
         */
        private String odId;
        private String nickname;
        private String avatar;
        private boolean isHost;
        private long joinTime;

        public Participant() {}

        public Participant(String odId, String nickname, String avatar, boolean isHost) {
            this.odId = odId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.isHost = isHost;
            // Only this constructor stamps joinTime with the current time; the no-arg one leaves
            // it 0 until setJoinTime is called.
            this.joinTime = System.currentTimeMillis();
        }

        public String getUserId() { return odId; }
        public void setUserId(String odId) { this.odId = odId; }

        public String getNickname() { return nickname; }
        public void setNickname(String nickname) { this.nickname = nickname; }

        public String getAvatar() { return avatar; }
        public void setAvatar(String avatar) { this.avatar = avatar; }

        public boolean isHost() { return isHost; }
        public void setHost(boolean host) { isHost = host; }

        public long getJoinTime() { return joinTime; }
        public void setJoinTime(long joinTime) { this.joinTime = joinTime; }
    }
}
