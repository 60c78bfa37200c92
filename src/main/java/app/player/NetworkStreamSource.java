/*
 * Plays a plain network URL: the media item carries the url held by the base class, and media3's
 * default factory builds a matching source for it.
 */
package app.player;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public final class NetworkStreamSource extends BaseStreamSource {
    public NetworkStreamSource(String url) {
        super(url);
    }

    @Override
    public MediaSource.Factory createMediaSourceFactory(Context context) {
        return new DefaultMediaSourceFactory(context);
    }

    @Override
    public MediaItem createMediaItem() {
        return new MediaItem.Builder().setUri(url).build();
    }
}
