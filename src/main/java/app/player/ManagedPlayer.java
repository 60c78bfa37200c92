/*
 * Wraps one ExoPlayer that draws onto a texture's surface and starts playing its source once
 * built. A single listener turns player events into PlayerCallbacks calls and hands subtitle cues
 * to cueListener. A Runnable reposts itself every 500 ms on the player's looper to report
 * buffered-position changes. The constructor and switchStream share load, so a switch keeps the
 * same player, listener and poll.
 */
package app.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.Consumer;

/**
 * One ExoPlayer drawing on a texture, reporting its events to PlayerCallbacks.
 */
public final class ManagedPlayer {
    /** How often the buffered position is checked while the player exists. */
    private static final long BUFFER_POLL_MS = 500;

    /**
     * Read once from BufferSettings at construction, so a later setProfile call changes only
     * players made afterwards.
     */
    public final int bufferProfile;
    public Consumer<CueGroup> cueListener;

    private final Context context;
    private final ExoPlayer player;
    private final TextureSurfaceProducer producer;
    private final PlayerCallbacks callbacks;
    private final Handler handler;
    /**
     * Set on the first STATE_READY and never cleared, so a stream switched in by switchStream gets
     * onReady but no second onInitialized or onFrameInfo.
     */
    private boolean initialized;
    /**
     * Starts at -1 so the first poll sends its reading of 0 or more; after that only changes go
     * out, e.g. readings 0, 0, 4000 send 0 and then 4000.
     */
    private long bufferedPosition = -1;

    private final Runnable bufferPoll = new Runnable() {
        @Override
        public void run() {
            long position = player.getBufferedPosition();
            if (position != bufferedPosition) {
                bufferedPosition = position;
                callbacks.onBufferedPosition(position);
            }
            handler.postDelayed(this, BUFFER_POLL_MS);
        }
    };

    public ManagedPlayer(Context context, BaseStreamSource source, TextureSurfaceProducer producer,
            PlayerCallbacks callbacks) {
        this.context = context;
        this.producer = producer;
        this.callbacks = callbacks;
        bufferProfile = BufferSettings.profile();
        player = new ExoPlayer.Builder(context)
                .setLoadControl(BufferSettings.createLoadControl(bufferProfile))
                .build();
        // Bound to the player's application looper, so the poll reads the player on the thread
        // ExoPlayer expects.
        handler = new Handler(player.getApplicationLooper());
        player.setVideoSurface(producer.getSurface());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    if (!initialized) {
                        initialized = true;
                        callbacks.onInitialized();
                        // With no video format, as for an audio-only stream, width, height and
                        // rotation go out as 0.
                        Format video = player.getVideoFormat();
                        // A live stream's unknown duration is sent as 0.
                        long duration = player.getDuration();
                        callbacks.onFrameInfo(
                                video == null ? 0 : video.width,
                                video == null ? 0 : video.height,
                                duration == C.TIME_UNSET ? 0 : duration,
                                video == null ? 0 : video.rotationDegrees);
                    }
                    // Sent on every STATE_READY, the first one included, so also after each
                    // rebuffering ends.
                    callbacks.onReady();
                } else if (state == Player.STATE_ENDED) {
                    callbacks.onCompleted();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                callbacks.onPlayingChanged(playing);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                producer.setSize(size.width, size.height);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                callbacks.onError(error.getErrorCodeName(), error.getMessage(), null);
            }

            @Override
            public void onCues(CueGroup cues) {
                if (cueListener != null) {
                    cueListener.accept(cues);
                }
            }
        });
        // Set before load, so playback begins once prepared without a separate play call.
        player.setPlayWhenReady(true);
        load(source);
        handler.post(bufferPoll);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /** Plays that URL instead of the current stream. */
    public void switchStream(String url) {
        // Always a NetworkStreamSource, whatever kind of source the constructor got.
        load(new NetworkStreamSource(url));
    }

    public void enableSubtitles(String language) {
        // Keeps the other track selection settings and turns text tracks back on with the
        // preferred language.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredTextLanguage(language)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build());
    }

    /** Clears the cues shown before a new subtitle choice applies. */
    public void onSubtitleSelection() {
        if (cueListener != null) {
            cueListener.accept(CueGroup.EMPTY_TIME_ZERO);
        }
    }

    public void release() {
        // The poll goes first so no tick reads a released player; the producer goes last, after
        // the player drawing on its surface.
        handler.removeCallbacks(bufferPoll);
        player.release();
        producer.release();
    }

    private void load(BaseStreamSource source) {
        player.setMediaSource(source.createMediaSourceFactory(context)
                .createMediaSource(source.createMediaItem()));
        player.prepare();
    }
}
