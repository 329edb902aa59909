/*
 * Relays voice-room events from MeetingController to Flutter. Most callbacks build a map whose
 * type key names the event, replace null strings with empty ones, and hand it to postEvent, which
 * posts an onVoiceRoomEvent call to the main looper. Termination posts the whole step to the main
 * thread instead. There it first calls MyFlutterFragment.handleConferenceTerminated for the owner
 * and then sends conferenceTerminated with the static audioMuted flag. A null channel drops
 * events, and exceptions from the channel are swallowed.
 */
package com.selsatec.chat.logic.more;

import android.os.Handler;
import android.os.Looper;

import com.selsatec.chat.logic.meeting.MeetingController;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

final class VoiceRoomListener implements MeetingController.VoiceRoomListener {
  private final MyFlutterFragment owner;
  private final MethodChannel channel;

  VoiceRoomListener(MyFlutterFragment fragment, MethodChannel channel) {
    this.owner = fragment;
    this.channel = channel;
  }

  /**
   * Already on the main thread, so the channel is invoked directly; audioMuted is read only after
   * the static handler returns.
   */
  private void notifyConferenceTerminated(MethodChannel eventChannel) {
    MyFlutterFragment.handleConferenceTerminated(this.owner);
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "conferenceTerminated");
    event.put("muted", Boolean.valueOf(MyFlutterFragment.audioMuted));
    if (eventChannel != null) {
      try {
        eventChannel.invokeMethod("onVoiceRoomEvent", event);
      } catch (Exception ignored) {
      }

    }

  }

  private void postEvent(Map<String, Object> event) {
    final MethodChannel eventChannel = this.channel;
    // Without a channel the event is dropped.
    if (eventChannel == null) {
      return;
    } else {
      // Flutter channel calls must run on the main thread
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try {
            eventChannel.invokeMethod("onVoiceRoomEvent", event);
          } catch (Exception ignored) {
          }

        }
      });
    }

  }

  @Override
  public void onParticipantJoined(String participantId, String jwtId, String email, String displayName, boolean audioMuted) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "participantJoined");
    // Nulls become empty strings so every key reaches Flutter as a string.
    event.put("participantId", participantId != null ? participantId : "");
    event.put("jwtId", jwtId != null ? jwtId : "");
    event.put("email", email != null ? email : "");
    event.put("displayName", displayName != null ? displayName : "");
    event.put("audioMuted", Boolean.valueOf(audioMuted));
    postEvent(event);
  }

  @Override
  public void onDominantSpeaker(String activeUserId) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "dominantSpeakerChanged");
    event.put("userId", activeUserId != null ? activeUserId : "");
    postEvent(event);
  }

  @Override
  public void onParticipantLeft(String participantId) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "participantLeft");
    event.put("participantId", participantId != null ? participantId : "");
    postEvent(event);
  }

  @Override
  public void onAudioMuted(boolean muted) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "muteChanged");
    event.put("muted", Boolean.valueOf(muted));
    postEvent(event);
  }

  @Override
  public void onError(String levelsJson) {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "audioLevelsChanged");
    // A null levels value is sent as the text [] so Flutter still receives an array string.
    event.put("levels", levelsJson != null ? levelsJson : "[]");
    postEvent(event);
  }

  @Override
  public void onConferenceJoined() {
    Map<String, Object> event = new HashMap<String, Object>();
    event.put("type", "conferenceJoined");
    postEvent(event);
  }

  @Override
  public void onConferenceTerminated() {
    final VoiceRoomListener listener = this;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.notifyConferenceTerminated(listener.channel);
      }
    });
  }
}
