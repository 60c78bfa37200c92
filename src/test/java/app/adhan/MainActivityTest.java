/*
 * Starting the activity must leave four channels answering: the updater idle, tracing off with an
 * empty report, dispose of unknown player 9 succeeding, and a track query for it failing with
 * TRACK_ERROR.
 */
package app.adhan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersEveryChannel() {
        Screens screens = new Screens();
        assertEquals("idle", ((Map<?, ?>) screens.call("app.adhan/updater", "status", null).value).get("status"));
        assertEquals(Map.of("enabled", false, "report", "{}"),
                screens.call("app.adhan/playback_trace", "status", null).value);
        // No player 9 exists, so dispose releases nothing yet replies success.
        assertEquals("success", screens.call("com.playeriptv/player", "dispose", Map.of("playerId", 9)).kind);
        assertEquals("TRACK_ERROR",
                screens.call("com.playeriptv/player/exo_tracks", "tracks", Map.of("playerId", 9)).code);
    }
}
