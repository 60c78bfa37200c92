/*
 * Serves the player method channel. "create" builds a texture-backed ManagedPlayer for the given
 * url and replies with the texture id, which then keys the players map; "dispose" removes and
 * releases one player. The same map backs find, through which TrackChannel reaches players, and
 * each player's callbacks send their events back on this channel tagged with its id.
 */
package app.player;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes and releases players on com.playeriptv/player, keeps them by texture id for TrackChannel,
 * and sends each player's events back on the same channel.
 */
public final class PlayerChannel implements TrackChannel.PlayerLookup {
    private final Context context;
    private final TextureRegistry textures;
    private final MethodChannel channel;
    private final TrackChannel tracks;
    /**
     * Entries live from create until dispose; a texture id never created, or already disposed, is
     * simply absent.
     */
    private final Map<Long, ManagedPlayer> players = new HashMap<>();

    public PlayerChannel(Context context, BinaryMessenger messenger, TextureRegistry textures) {
        this.context = context;
        this.textures = textures;
        this.channel = new MethodChannel(messenger, "com.playeriptv/player");
        this.channel.setMethodCallHandler(this::onMethodCall);
        this.tracks = new TrackChannel(messenger, this);
    }

    @Override
    public ManagedPlayer find(long id) {
        return players.get(id);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "create": {
                TextureSurfaceProducer producer =
                        new TextureSurfaceProducer(textures.createSurfaceTexture());
                // The texture id doubles as the player id, so one number names the texture, the
                // map entry and the TrackChannel attachment.
                long id = producer.id();
                ManagedPlayer player = new ManagedPlayer(context,
                        new NetworkStreamSource(call.argument("url")), producer, events(id));
                players.put(id, player);
                tracks.attachPlayer(id, player);
                result.success(id);
                break;
            }
            case "dispose": {
                // Read as Number because the message codec gives small integers as Integer;
                // longValue matches the Long keys. A missing or unknown id still replies success.
                Number id = call.argument("playerId");
                ManagedPlayer player = id == null ? null : players.remove(id.longValue());
                if (player != null) {
                    player.release();
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Each callback is bound to its player's id, e.g. onFrameInfo(1920, 1080, 0, 0) on player 3
     * sends frameInfo with playerId 3, width 1920, height 1080, durationMs 0 and rotationDegrees
     * 0.
     */
    private PlayerCallbacks events(long id) {
        return new PlayerCallbacks() {
            @Override
            public void onReady() {
                send("ready", id);
            }

            @Override
            public void onInitialized() {
                send("initialized", id);
            }

            @Override
            public void onPlayingChanged(boolean playing) {
                send("playingChanged", id, "playing", playing);
            }

            @Override
            public void onBufferedPosition(long position) {
                send("bufferedPosition", id, "position", position);
            }

            @Override
            public void onCompleted() {
                send("completed", id);
            }

            @Override
            public void onError(String errorCode, String errorDescription, Object errorDetails) {
                send("error", id, "errorCode", errorCode, "errorDescription", errorDescription,
                        "errorDetails", errorDetails);
            }

            @Override
            public void onFrameInfo(int width, int height, long durationMs, int rotationDegrees) {
                send("frameInfo", id, "width", width, "height", height, "durationMs", durationMs,
                        "rotationDegrees", rotationDegrees);
            }
        };
    }

    /** Sends the event with playerId and the given name and value pairs. */
    private void send(String method, long id, Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        data.put("playerId", id);
        // Pairs come as name then value; an odd count throws ArrayIndexOutOfBoundsException at
        // pairs[i + 1], and a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        // Sent with no result callback, so nothing waits for the Dart side's answer.
        channel.invokeMethod(method, data);
    }
}
