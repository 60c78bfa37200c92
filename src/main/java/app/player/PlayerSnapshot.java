package app.player;

/**
 * Fixed copy of position, index, volume and parameters, taken from one player and written back by
 * restore.
 */
public final class PlayerSnapshot {
    public final long position;
    public final int index;
    public final float volume;
    public final h0.b0_2 params;

    public PlayerSnapshot(long position, int index, float volume, h0.b0_2 params) {
        this.position = position;
        this.index = index;
        this.volume = volume;
        this.params = params;
    }

    public static PlayerSnapshot capture(o0.v_2 player) {
        return new PlayerSnapshot(
                player.getCurrentPosition(),
                player.L(),
                player.A(),
                player.e());
    }

    /**
     * Writes back the same four values capture read, in the same order.
     */
    public void restore(o0.v_2 player) {
        player.Q(position);
        player.F(index);
        player.i(volume);
        player.f(params);
    }
}
