/*
 * Copies a player's position, repeat mode, volume and playback parameters into an immutable value,
 * so that restore can reapply them later to the same or another ExoPlayer.
 */
package app.player;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerSnapshot {
    public final long position;
    /**
     * Holds the repeat mode, not a media item index; capture and restore both treat it that way.
     */
    public final int index;
    public final float volume;
    public final PlaybackParameters params;

    public PlayerSnapshot(long position, int index, float volume, PlaybackParameters params) {
        this.position = position;
        this.index = index;
        this.volume = volume;
        this.params = params;
    }

    public static PlayerSnapshot capture(ExoPlayer player) {
        return new PlayerSnapshot(
                player.getCurrentPosition(),
                player.getRepeatMode(),
                player.getVolume(),
                player.getPlaybackParameters());
    }

    public void restore(ExoPlayer player) {
        // Seeks within whatever media item is current when restore runs.
        player.seekTo(position);
        player.setRepeatMode(index);
        player.setVolume(volume);
        player.setPlaybackParameters(params);
    }
}
