/*
 * Mutable holder for one public playback on/off flag, which defaults to false.
 */
package app.player;

public class PlaybackOptions {
    public boolean enabled;
}
