/*
 * Robolectric tests of the playback trace channel and of PlaybackTrace.ExitReasons. They cover
 * enable and its stored flag in the lite_playback_trace preferences, begin and the report it
 * starts, and stage and failure accepting only listed names. They also cover end, and how status
 * reads an earlier process's exit from ActivityManager records. Each test reads the report back as
 * the JSON string in status.
 */
package app.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Process;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTraceTest {
    private static final String TRACE = "app.adhan/playback_trace";
    private Screens screens;

    @Before
    public void setUp() {
        screens = new Screens();
    }

    private Screens.Reply call(String method, Object arguments) {
        return screens.call(TRACE, method, arguments);
    }

    private JSONObject report() throws Exception {
        return new JSONObject((String) ((Map<?, ?>) call("status", null).value).get("report"));
    }

    private JSONArray stages() throws Exception {
        return report().getJSONArray("events");
    }

    @Test
    public void enableTurnsTracingOnAndOffErasingTheReport() throws Exception {
        // A non-boolean argument is refused with TRACE_UNAVAILABLE.
        assertEquals("TRACE_UNAVAILABLE", call("enable", "yes").code);
        call("enable", true);
        call("begin", null);
        assertEquals(true, ((Map<?, ?>) call("status", null).value).get("enabled"));
        // Turning tracing off erases the report to "{}" and leaves only enabled = false in the
        // preferences.
        call("enable", false);
        assertEquals(Map.of("enabled", false, "report", "{}"), call("status", null).value);
        assertEquals(Map.of("enabled", false), screens.activity
                .getSharedPreferences("lite_playback_trace", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void beginStartsAFreshReport() throws Exception {
        // While tracing is off, begin leaves the report empty.
        call("begin", null);
        assertEquals("{}", report().toString());
        call("enable", true);
        call("begin", null);
        JSONObject report = report();
        // The report starts incomplete, not from a previous process, and with the single
        // attempt_started event.
        assertEquals(2, report.getInt("schema"));
        assertEquals(35, report.getInt("sdk"));
        assertEquals("1.0", report.getString("version"));
        assertTrue(report.getBoolean("incomplete"));
        assertFalse(report.getBoolean("previousProcess"));
        assertEquals(1, report.getJSONArray("events").length());
        assertEquals("attempt_started", stages().getJSONObject(0).getString("stage"));
    }

    @Test
    public void stageAppendsListedNamesAndKeepsTheLast24() throws Exception {
        call("enable", true);
        call("begin", null);
        // An unlisted name like not_a_stage is dropped, so only exo_create follows
        // attempt_started; each event also carries uptime and heap sizes.
        call("stage", "exo_create");
        call("stage", "not_a_stage");
        JSONObject event = stages().getJSONObject(1);
        assertEquals("exo_create", event.getString("stage"));
        assertTrue(event.has("uptimeMs") && event.has("javaHeapKiB") && event.has("nativeHeapKiB"));
        assertEquals(2, stages().length());
        // 2 events plus 30 more make 32, trimmed to the last 24; i = 29 is odd, so the last one is
        // exo_ready.
        for (int i = 0; i < 30; i++) {
            call("stage", i % 2 == 0 ? "live_load" : "exo_ready");
        }
        assertEquals(24, stages().length());
        assertEquals("exo_ready", stages().getJSONObject(23).getString("stage"));
        // Once disabled, the report is erased and a stage does not bring it back.
        call("enable", false);
        call("stage", "exo_ready");
        assertEquals("{}", report().toString());
    }

    @Test
    public void failureStoresListedCategories() throws Exception {
        call("enable", true);
        call("begin", null);
        call("failure", "timeout");
        // made_up is not listed, so the earlier timeout stays as dartFailure.
        call("failure", "made_up");
        assertEquals("timeout", report().getString("dartFailure"));
    }

    @Test
    public void endMarksTheAttemptComplete() throws Exception {
        call("enable", true);
        call("begin", null);
        // end replies success, clears incomplete and appends a returned event after
        // attempt_started.
        assertEquals("success", call("end", null).kind);
        assertFalse(report().getBoolean("incomplete"));
        assertEquals("returned", stages().getJSONObject(1).getString("stage"));
    }

    @Test
    public void statusReportsHowAnEarlierProcessExited() throws Exception {
        // Preferences are written as if a process with another pid had left an incomplete attempt
        // started at 1,000,000; with no exit records yet, processExit is not_found.
        int pid = Process.myPid() + 1;
        long startedAt = 1_000_000L;
        screens.activity.getSharedPreferences("lite_playback_trace", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).putInt("pid", pid).putLong("attemptStartedAt", startedAt)
                .putString("report", "{\"incomplete\":true}").commit();
        assertEquals("not_found", report().getJSONObject("processExit").getString("status"));

        ActivityManager am = (ActivityManager) screens.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Of these records, the test expects the ANR one at startedAt + 5, not the low-memory one
        // at startedAt; the crash before the attempt and the record for another pid are passed
        // over.
        addExit(am, pid, startedAt - 1, ApplicationExitInfo.REASON_CRASH);
        addExit(am, pid, startedAt, ApplicationExitInfo.REASON_LOW_MEMORY);
        addExit(am, pid, startedAt + 5, ApplicationExitInfo.REASON_ANR);
        addExit(am, pid + 1, startedAt + 9, ApplicationExitInfo.REASON_SIGNALED);
        JSONObject report = report();
        assertTrue(report.getBoolean("previousProcess"));
        assertEquals("available", report.getJSONObject("processExit").getString("status"));
        assertEquals("anr", report.getJSONObject("processExit").getString("category"));
    }

    /**
     * Adds an exit record for app.adhan with the given pid, time and reason to the shadow
     * ActivityManager.
     */
    private static void addExit(ActivityManager am, int pid, long timestamp, int reason) {
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("app.adhan").setPid(pid).setTimestamp(timestamp).setReason(reason).build());
    }

    @Test
    public void exitRulesAndCategories() {
        PlaybackTrace.ExitReasons reasons = PlaybackTrace.ExitReasons.INSTANCE;
        // Only identical pairs give true here: (7, 100) against (7, 99), against (8, 200), or (0,
        // 100) against (0, 200) all give false.
        assertTrue(reasons.isSameAttempt(7, 100, 7, 100));
        assertFalse(reasons.isSameAttempt(7, 100, 7, 99));
        assertFalse(reasons.isSameAttempt(7, 100, 8, 200));
        assertFalse(reasons.isSameAttempt(0, 100, 0, 200));
        assertEquals("system_signal", reasons.categoryForReason(ApplicationExitInfo.REASON_SIGNALED));
        assertEquals("low_memory", reasons.categoryForReason(ApplicationExitInfo.REASON_LOW_MEMORY));
        assertEquals("java_crash", reasons.categoryForReason(ApplicationExitInfo.REASON_CRASH));
        assertEquals("native_crash", reasons.categoryForReason(ApplicationExitInfo.REASON_CRASH_NATIVE));
        assertEquals("anr", reasons.categoryForReason(ApplicationExitInfo.REASON_ANR));
        assertEquals("user_requested", reasons.categoryForReason(ApplicationExitInfo.REASON_USER_REQUESTED));
        // A reason without its own category, like REASON_EXIT_SELF, maps to other.
        assertEquals("other", reasons.categoryForReason(ApplicationExitInfo.REASON_EXIT_SELF));
        assertEquals("out_of_memory", reasons.categoryForError(new OutOfMemoryError()));
        assertEquals("native_library", reasons.categoryForError(new UnsatisfiedLinkError()));
        assertEquals("illegal_state", reasons.categoryForError(new IllegalStateException()));
        assertEquals("invalid_argument", reasons.categoryForError(new IllegalArgumentException()));
        // An error type without its own category, like a plain RuntimeException, maps to
        // other_java.
        assertEquals("other_java", reasons.categoryForError(new RuntimeException()));
    }
}
