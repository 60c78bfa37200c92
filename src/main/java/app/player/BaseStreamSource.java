package app.player;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * A stream to play: its URL, and the media3 factory and item that load it.
 */
public abstract class BaseStreamSource {
    public final String url;

    protected BaseStreamSource(String url) {
        this.url = url;
    }

    public abstract MediaSource.Factory createMediaSourceFactory(Context context);

    public abstract MediaItem createMediaItem();
}
