/*
 * Tests the player and track channels end to end through Screens, against media files served by a
 * local HTTP server. setUp starts the server on a free port before the activity exists, so every
 * test can build URLs from base. Each test drives the channels with Screens.call. It then polls
 * with Screens.until, because the player reports back asynchronously as events recorded in
 * screens.received. Some tests reach the ExoPlayer directly, through a second PlayerChannel or a
 * bare ExoPlayer.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import app.adhan.Screens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerChannelTest {
    private static final String PLAYER = "com.playeriptv/player";
    private static final String TRACKS = "com.playeriptv/player/exo_tracks";

    /**
     * Serves sample.mkv and other.mkv from the test resources; any other path gets the server's
     * 404.
     */
    private HttpServer server;
    private String base;
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : new String[] {"sample.mkv", "other.mkv"}) {
            byte[] body = read(name);
            // Each file's bytes are read once and captured by its handler, so repeated range
            // requests reuse the same array.
            server.createContext("/" + name, exchange -> serve(exchange, body));
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        screens = new Screens();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = PlayerChannelTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Answers a Range request with 206 and that part. */
    private static void serve(HttpExchange exchange, byte[] body) throws IOException {
        // The player requests byte ranges over HTTP, and a 206 with Content-Range lets it read the
        // file in parts. For example, a 1000-byte body with "bytes=100-" gives start 100 and end
        // 999, "bytes 100-999/1000" and 900 bytes. With "bytes=0-4999", end is capped at 999.
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = body.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + start + "-" + end + "/" + body.length);
            exchange.sendResponseHeaders(206, end - start + 1);
        } else {
            // With no Range header, the whole body is sent with 200, and start and end keep their
            // defaults of 0 and length - 1.
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, end - start + 1);
        }
    }

    /**
     * Picks out the arguments of every recorded call from Java with this method name, in the order
     * they arrived, whatever the channel. Each argument is cast to a Map.
     */
    private List<Map<?, ?>> events(String method) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object[] call : screens.received) {
            if (call[1].equals(method)) {
                found.add((Map<?, ?>) call[2]);
            }
        }
        return found;
    }

    private long start(String name) {
        // Returns the id as soon as create replies, without waiting for the player to load. This
        // lets a test catch an error event, or reach the player before it is ready.
        return (Long) screens.call(PLAYER, "create", Map.of("url", base + name)).value;
    }

    private long create(String name) {
        long id = start(name);
        // Waits for a ready event carrying this id. The event's playerId must be a Long to equal
        // the boxed id.
        Screens.until(() -> events("ready").stream().anyMatch(e -> e.get("playerId").equals(id)), 20_000);
        return id;
    }

    private Screens.Reply tracks(long id, String type) {
        return screens.call(TRACKS, "tracks", Map.of("playerId", id, "type", type));
    }

    private Screens.Reply select(long id, String type, int trackId) {
        return screens.call(TRACKS, "selectTrack", Map.of("playerId", id, "type", type, "trackId", trackId));
    }

    @SafeVarargs
    private void awaitTracks(long id, String type, Map<String, Object>... expected) {
        // Keeps calling tracks until its list equals the expected one, because a selection takes
        // effect asynchronously. Screens.until steps the looper between polls.
        Screens.until(() -> List.of(expected).equals(tracks(id, type).value), 20_000);
    }

    private static Map<String, Object> track(int id, String label, boolean selected) {
        return Map.of("id", id, "label", label, "selected", selected);
    }

    /** A second PlayerChannel on the engine, for tests that reach into the player it makes. */
    private PlayerChannel players() {
        FlutterEngine engine = screens.activity.getFlutterEngine();
        // The tests that use this create it before start, then look up that start's id with find.
        return new PlayerChannel(screens.activity, engine.getDartExecutor(), engine.getRenderer());
    }

    @Test
    public void createReportsThePlayerAndDisposeReleasesIt() {
        long id = create("sample.mkv");
        // Exactly one initialized event is expected, while a single player has been created.
        assertEquals(List.of(Map.of("playerId", id)), events("initialized"));
        // The size is 0 by 0, matching the empty video track list in
        // tracksListsSupportedTracksOfAType. durationMs must be a Long for the maps to be equal.
        assertEquals(List.of(Map.of("playerId", id, "width", 0, "height", 0, "durationMs", 2000L,
                "rotationDegrees", 0)), events("frameInfo"));
        assertEquals(Map.of("playerId", id, "playing", true), events("playingChanged").get(0));
        assertEquals("success", screens.call(PLAYER, "dispose", Map.of("playerId", id)).kind);
        // After dispose, the id no longer names a player, so a track query fails.
        assertEquals("TRACK_ERROR", tracks(id, "audio").code);
    }

    @Test
    public void createReportsPlaybackErrors() {
        // This uses start, not create, because missing.mkv has no context on the server: the 404
        // means ready never comes.
        long id = start("missing.mkv");
        Screens.until(() -> !events("error").isEmpty(), 20_000);
        assertEquals(id, events("error").get(0).get("playerId"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", events("error").get(0).get("errorCode"));
    }

    @Test
    public void configurePlaybackSetsTheNextPlayersProfile() {
        // Without a bufferProfile, configurePlayback is refused.
        assertEquals("TRACK_ERROR", screens.call(TRACKS, "configurePlayback", Map.of()).code);
        Screens.Reply reply = screens.call(TRACKS, "configurePlayback", Map.of("bufferProfile", 2));
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        PlayerChannel players = players();
        long id = start("sample.mkv");
        assertEquals(2, players.find(id).bufferProfile);
        // The profile is set through a static method, so it is put back to 0 here and later tests
        // don't create players with profile 2.
        BufferSettings.setProfile(0);
    }

    @Test
    public void tracksListsSupportedTracksOfAType() {
        long id = create("sample.mkv");
        // Tracks keep their order, each with its id, label and whether it is selected. The
        // expected ids are 0, 1 << 16 (65536) and 2 << 16 (131072).
        assertEquals(List.of(track(0, "Piste principale", true), track(1 << 16, "en", false)),
                tracks(id, "audio").value);
        assertEquals(List.of(track(2 << 16, "fr", false)), tracks(id, "text").value);
        assertEquals(List.of(), tracks(id, "video").value);
    }

    @Test
    public void selectTrackPlaysThatTrackOrRefuses() {
        long id = create("sample.mkv");
        // The reply comes before the player applies the selection, hence the wait that follows.
        assertEquals("success", select(id, "audio", 1 << 16).kind);
        awaitTracks(id, "audio", track(0, "Piste principale", false), track(1 << 16, "en", true));
        select(id, "text", 2 << 16);
        awaitTracks(id, "text", track(2 << 16, "fr", true));
        // -1 turns text off and succeeds, leaving the French track listed but unselected.
        assertEquals("success", select(id, "text", -1).kind);
        awaitTracks(id, "text", track(2 << 16, "fr", false));

        // For audio, the test expects -1 to be refused rather than turning audio off.
        assertEquals("TRACK_ERROR", select(id, "audio", -1).code);
        // 5 << 16 matches no track; 2 << 16 is the text track's id, so it is refused for audio.
        assertEquals("TRACK_ERROR", select(id, "audio", 5 << 16).code);
        assertEquals("TRACK_ERROR", select(id, "audio", 2 << 16).code);
        // id + 1 names no player.
        assertEquals("TRACK_ERROR", select(id + 1, "audio", 0).code);
    }

    @Test
    public void switchLiveStreamPlaysTheNewUrl() {
        long id = create("sample.mkv");
        // An ftp URL is refused. The http URL of other.mkv replaces the stream, whose only audio
        // track is labelled Zweite.
        assertEquals("TRACK_ERROR",
                screens.call(TRACKS, "switchLiveStream", Map.of("playerId", id, "url", "ftp://x/a.mkv")).code);
        assertEquals("success",
                screens.call(TRACKS, "switchLiveStream", Map.of("playerId", id, "url", base + "other.mkv")).kind);
        awaitTracks(id, "audio", track(0, "Zweite", true));
    }

    @Test
    public void enableSubtitlesTurnsTextOnInFrenchByDefault() {
        long id = create("sample.mkv");
        // Asking for English finds no matching text track, so after 100 ms of looper time the
        // French track is still off.
        screens.call(TRACKS, "enableSubtitles", Map.of("playerId", id, "language", "en"));
        Screens.step(100);
        assertEquals(List.of(track(2 << 16, "fr", false)), tracks(id, "text").value);
        // With no language given, French is chosen; the reply's value is a List.
        Screens.Reply reply = screens.call(TRACKS, "enableSubtitles", Map.of("playerId", id));
        assertTrue(reply.value instanceof List);
        awaitTracks(id, "text", track(2 << 16, "fr", true));
    }

    @Test
    public void cuesReachTheScreensAtTheirTimes() {
        PlayerChannel players = players();
        long id = start("sample.mkv");
        // Robolectric plays audio as fast as it is written: without it the clock keeps time.
        ExoPlayer player = players.find(id).getPlayer();
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        screens.call(TRACKS, "enableSubtitles", Map.of("playerId", id));
        // The event at index 1 is the one expected to carry "Bonjour". Its position is read at
        // once, so the cue must have been sent between 500 and 1000 ms of playback.
        Screens.until(() -> events("cues").size() >= 2, 20_000);
        assertEquals(Map.of("playerId", id, "cues", List.of(Map.of("text", "Bonjour"))), events("cues").get(1));
        long shownAt = player.getCurrentPosition();
        assertTrue(shownAt >= 500 && shownAt < 1000);
        Screens.until(() -> events("cues").size() >= 4, 20_000);
        assertEquals(List.of(Map.of("text", "Au revoir")), events("cues").get(3).get("cues"));
        // Playback must reach the end and report completed exactly once.
        Screens.until(() -> events("completed").equals(List.of(Map.of("playerId", id))), 20_000);
    }

    @Test
    public void toCueMapsSendsTextWidthsInRangeAndBitmapsAsPng() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // The expectations below show widths kept only within the range: 0.5 is sent as the double
        // 0.5, while 1.5 and 0 send no width. A bitmap cue of size 1 keeps width 1.0 and carries
        // PNG bytes.
        List<Map<String, Object>> maps = TrackChannel.toCueMaps(new CueGroup(List.of(
                new Cue.Builder().setText("a").setSize(0.5f).build(),
                new Cue.Builder().setText("b").setSize(1.5f).build(),
                new Cue.Builder().setText("c").setSize(0f).build(),
                new Cue.Builder().setBitmap(bitmap).setSize(1f).build()), 0));
        assertEquals(Map.of("text", "a", "width", 0.5), maps.get(0));
        assertEquals(Map.of("text", "b"), maps.get(1));
        assertEquals(Map.of("text", "c"), maps.get(2));
        assertEquals(1.0, maps.get(3).get("width"));
        byte[] png = (byte[]) maps.get(3).get("bitmap");
        // Decoding the PNG back gives the 3-pixel width of the source bitmap.
        assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void snapshotRestoresOntoAnotherPlayer() {
        // Two bare ExoPlayers, not made through the channel, so the snapshot is tested on its own.
        // Both must be ready before seeking.
        ExoPlayer first = new ExoPlayer.Builder(screens.activity).build();
        ExoPlayer second = new ExoPlayer.Builder(screens.activity).build();
        for (ExoPlayer player : List.of(first, second)) {
            player.setMediaItem(MediaItem.fromUri(base + "sample.mkv"));
            player.prepare();
        }
        Screens.until(() -> second.getPlaybackState() == Player.STATE_READY
                && first.getPlaybackState() == Player.STATE_READY, 20_000);
        first.seekTo(1500);
        first.setRepeatMode(Player.REPEAT_MODE_ONE);
        first.setVolume(0.25f);
        first.setPlaybackParameters(new PlaybackParameters(1.5f));
        // State is captured from first and restored onto second. Capturing second again gives the
        // values to check.
        PlayerSnapshot.capture(first).restore(second);
        PlayerSnapshot copy = PlayerSnapshot.capture(second);
        assertEquals(1500, copy.position);
        // The snapshot's field named index is compared with the repeat mode that was set.
        assertEquals(Player.REPEAT_MODE_ONE, copy.index);
        assertEquals(0.25f, copy.volume, 0f);
        assertEquals(new PlaybackParameters(1.5f), copy.params);
        // These players belong to no channel, so the test releases them itself.
        first.release();
        second.release();
    }
}
