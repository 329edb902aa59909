/*
 * Carries one public mutable flag, enabled, which defaults to false.
 */
package app.videoplayer;

public class PlaybackFlags {
    public boolean enabled;
}
