/*
 * Keeps a persistent diagnostic record of one playback attempt in private SharedPreferences,
 * driven by Flutter method-channel calls. onMethodCall filters method names and hands each known
 * call to one shared single-thread executor. There processCall reads or rewrites the JSON report
 * and posts the reply back to the main thread. A "begin" call stores the process id, the start
 * time and a fresh report marked incomplete; "stage" calls append bounded snapshots, and "end"
 * clears the flag. A later process asking for status can match a still-incomplete attempt against
 * Android's historical exit reasons, and an uncaught-exception hook tags Java failures in the
 * current attempt.
 */
package app.adhan

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class PlaybackTrace(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("lite_playback_trace", Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // The worker executor doubles as the lock, so the exception wrapper is installed at most
        // once across all instances, and it captures whichever instance gets here first.
        synchronized(worker) {
            if (!handlerInstalled) {
                handlerInstalled = true
                // When no default handler exists, nothing is installed and the flag still stays
                // true, so later instances never retry.
                val previous = Thread.getDefaultUncaughtExceptionHandler()
                if (previous != null) {
                    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                        onUncaughtException(this, previous, thread, error)
                    }
                }
            }
        }
    }

    /**
     * Tracing stays off until an "enable" call has committed true.
     */
    fun isEnabled(): Boolean = prefs.getBoolean("enabled", false)

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown methods are answered at once on the calling thread; known ones are answered
        // later from processCall.
        if (call.method !in setOf("status", "enable", "begin", "stage", "failure", "end")) {
            result.notImplemented()
            return
        }
        // One worker thread serializes every read-modify-write of the report, so calls apply in
        // the order they arrive.
        worker.execute { processCall(call, this, result) }
    }

    fun recordStage(stage: String) {
        val report = readReport()
        // An empty report means no "begin" since the last clear, so the stage is dropped.
        if (report.length() == 0) return
        val previousEvents = report.optJSONArray("events") ?: JSONArray()
        // With 30 stored events, indices 7 to 29 are copied, so the saved array holds 24 entries.
        val events = JSONArray()
        // Keep only the most recent 23 events before appending the new one.
        for (index in maxOf(0, previousEvents.length() - 23) until previousEvents.length()) {
            events.put(previousEvents[index])
        }
        events.put(
            JSONObject()
                .put("stage", stage)
                .put("uptimeMs", SystemClock.elapsedRealtime())
                .put(
                    "javaHeapKiB",
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L,
                )
                .put("nativeHeapKiB", Debug.getNativeHeapAllocatedSize() / 1024L),
        )
        saveReport(report.put("events", events))
    }

    /**
     * A missing key yields "{}", and corrupt JSON yields an empty object, which callers treat as
     * no report.
     */
    fun readReport(): JSONObject =
        try { JSONObject(prefs.getString("report", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    fun saveReport(report: JSONObject) {
        // commit is synchronous; a false result becomes an exception that processCall turns into a
        // TRACE_UNAVAILABLE reply.
        if (!prefs.edit().putString("report", report.toString()).commit()) throw IllegalStateException()
    }

    fun readProcessExit(): JSONObject {
        val unavailable = JSONObject()
        // Historical exit reasons need API level 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return unavailable.put("status", "unsupported_android")
        val attemptPid = prefs.getInt("pid", -1)
        val attemptStartedAt = prefs.getLong("attemptStartedAt", 0L)
        // "begin" writes the pid and the start time together, so either one missing means no
        // attempt was recorded.
        if (attemptPid <= 0 || attemptStartedAt <= 0L) return unavailable.put("status", "no_attempt_time")
        return try {
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return unavailable.put("status", "unavailable")
            // Up to 8 records for that pid are fetched. Only exits at or after the attempt start
            // are kept, so a reused pid cannot match, and the newest survivor wins.
            val exit = activityManager.getHistoricalProcessExitReasons(appContext.packageName, attemptPid, 8)
                .filter { ExitReasons.isSameAttempt(attemptPid, attemptStartedAt, it.pid, it.timestamp) }
                .maxByOrNull { it.timestamp }
                ?: return unavailable.put("status", "not_found")
            unavailable.put("status", "available").put("category", ExitReasons.categoryForReason(exit.reason))
        } catch (_: Exception) {
            unavailable.put("status", "unavailable")
        }
    }

    object ExitReasons {
        /**
         * Only six reasons get their own label. For example, REASON_LOW_MEMORY gives "low_memory",
         * and anything unlisted gives "other".
         */
        fun categoryForReason(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_SIGNALED -> "system_signal"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_CRASH -> "java_crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            else -> "other"
        }

        fun categoryForError(error: Throwable): String = when (error) {
            is OutOfMemoryError -> "out_of_memory"
            is UnsatisfiedLinkError -> "native_library"
            is IllegalStateException -> "illegal_state"
            is IllegalArgumentException -> "invalid_argument"
            else -> "other_java"
        }

        /**
         * Example: pid 1234 started at 1000 and an exit of pid 1234 at 999 gives false, because
         * that exit predates the attempt.
         */
        fun isSameAttempt(pid: Int, startedAt: Long, exitPid: Int, exitTimestamp: Long): Boolean =
            pid > 0 && startedAt > 0L && pid == exitPid && exitTimestamp >= startedAt
    }

    private companion object {
        /**
         * Shared by all instances, both as the call queue and as the lock used in init.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * Dart may record only these stages; any other name is ignored. "attempt_started" and
         * "returned" are recorded only by this class.
         */
        private val stageNames = setOf(
            "series_selected",
            "details_ready",
            "episode_selected",
            "fullscreen_open",
            "decoder_release",
            "vlc_create",
            "exo_create",
            "exo_ready",
            "vlc_ready",
            "play_requested",
            "live_load",
            "video_load",
            "preview_closed",
            "fullscreen_closed",
        )
        private val failureKeys = setOf("format", "timeout", "platform", "state", "unknown")
        private var handlerInstalled = false

        fun processCall(call: MethodCall, trace: PlaybackTrace, result: MethodChannel.Result) {
            try {
                val response = when (call.method) {
                    "status" -> {
                        val report = trace.readReport()
                        if (report.length() > 0) {
                            // True when the stored pid differs from the current one, meaning an
                            // earlier process wrote the report; this flag goes only into the reply
                            // and is never saved.
                            report.put("previousProcess", trace.prefs.getInt("pid", -1) != Process.myPid())
                            // The exit lookup runs only for an attempt that an earlier process
                            // left incomplete.
                            if (trace.isEnabled() && report.optBoolean("previousProcess") && report.optBoolean("incomplete")) {
                                report.put("processExit", trace.readProcessExit())
                            }
                        }
                        mapOf("enabled" to trace.isEnabled(), "report" to report.toString())
                    }
                    "enable" -> {
                        // A non-Boolean argument throws and so produces the error reply.
                        val enabled = call.arguments as? Boolean ?: throw IllegalArgumentException()
                        val editor = trace.prefs.edit()
                        // Disabling wipes the report, pid and start time in the same commit that
                        // writes enabled=false.
                        if (!enabled) editor.clear()
                        if (!editor.putBoolean("enabled", enabled).commit()) throw IllegalStateException()
                        null
                    }
                    "begin" -> {
                        if (trace.isEnabled()) {
                            val version = trace.appContext.packageManager
                                .getPackageInfo(trace.appContext.packageName, 0).versionName
                            // Each "begin" replaces any earlier report outright.
                            val report = JSONObject()
                                .put("schema", 2)
                                .put("sdk", Build.VERSION.SDK_INT)
                                .put("version", version)
                                .put("incomplete", true)
                                .put("events", JSONArray())
                            if (!trace.prefs.edit()
                                    .putInt("pid", Process.myPid())
                                    .putLong("attemptStartedAt", System.currentTimeMillis())
                                    .putString("report", report.toString())
                                    .commit()
                            ) throw IllegalStateException()
                            trace.recordStage("attempt_started")
                        }
                        null
                    }
                    "stage" -> {
                        if (trace.isEnabled()) {
                            val stage = call.arguments as? String
                            // A null argument is never in the set, so the !! is reached only for a
                            // listed name.
                            if (stage in stageNames) trace.recordStage(stage!!)
                        }
                        null
                    }
                    "failure" -> {
                        if (trace.isEnabled()) {
                            val category = call.arguments as? String
                            if (category in failureKeys) {
                                val report = trace.readReport()
                                // A later failure overwrites the earlier one; without a prior
                                // "begin", this saves a report holding only this key.
                                trace.saveReport(report.put("dartFailure", category))
                            }
                        }
                        null
                    }
                    "end" -> {
                        if (trace.isEnabled()) {
                            // The stage is recorded first and the report re-read, so the cleared
                            // flag is saved on top of the new event.
                            trace.recordStage("returned")
                            trace.saveReport(trace.readReport().put("incomplete", false))
                        }
                        null
                    }
                    else -> null
                }
                // MethodChannel.Result must be answered on the platform main thread.
                trace.mainHandler.post { replySuccess(result, response) }
            } catch (_: Exception) {
                // Bad arguments, failed commits and a failed package lookup all end here.
                trace.mainHandler.post { replyUnavailable(result) }
            }
        }

        fun replySuccess(result: MethodChannel.Result, response: Any?) {
            result.success(response)
        }

        fun replyUnavailable(result: MethodChannel.Result) {
            result.error("TRACE_UNAVAILABLE", "Local report unavailable", null)
        }

        fun onUncaughtException(
            trace: PlaybackTrace,
            previous: Thread.UncaughtExceptionHandler,
            thread: Thread,
            error: Throwable,
        ) {
            try {
                // The pid check limits tagging to an attempt begun in this same process.
                if (trace.isEnabled() && trace.prefs.getInt("pid", -1) == Process.myPid()) {
                    val report = trace.readReport()
                    if (report.optBoolean("incomplete", false)) {
                        report.put("javaFailure", ExitReasons.categoryForError(error))
                        // A synchronous commit lets the write land before the previous handler
                        // runs, whose result is ignored.
                        trace.prefs.edit().putString("report", report.toString()).commit()
                    }
                }
            } catch (_: Throwable) {
            }
            // The previous handler always runs, even if recording failed.
            previous.uncaughtException(thread, error)
        }

    }
}
