package app.player;

import android.content.Context;

import e1.d0_2;
import e1.r_2;

/**
 * Media item is built from the URL alone, with a new factory for each context.
 */
public final class NetworkStreamSource extends BaseStreamSource {
    public NetworkStreamSource(String url) {
        super(url);
    }

    @Override
    public d0_2.a_2 createMediaSourceFactory(Context context) {
        return new r_2(context);
    }

    @Override
    public h0.u_2 createMediaItem() {
        return new h0.u_2.c_2().h(url).a();
    }
}
