/*
 * Checks that an uncaught exception during a traced attempt is recorded and still reaches the
 * handler that was the default before Screens started. The recording handler is installed first,
 * then tracing is enabled and an attempt begun. The crash goes to whatever default handler is in
 * place at that point.
 */
package app.adhan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alone in its class, so that its JVM makes no PlaybackTrace before the default handler is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHookTest {
    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        Screens screens = new Screens();
        screens.call("app.adhan/playback_trace", "enable", true);
        screens.call("app.adhan/playback_trace", "begin", null);

        Throwable crash = new IllegalStateException();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        Map<?, ?> status = (Map<?, ?>) screens.call("app.adhan/playback_trace", "status", null).value;
        assertEquals("illegal_state", new JSONObject((String) status.get("report")).getString("javaFailure"));
        // The earlier handler gets the very same Throwable, once.
        assertEquals(List.of(crash), handedOn);
    }
}
