package app.adhan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The screens' side, for the tests and the start example: starts MainActivity, sends calls through
 * its engine's messenger and keeps every call that Java sends back.
 */
public final class Screens {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /** Each call from Java: channel, method and arguments. */
    public final List<Object[]> received = new ArrayList<>();

    public Screens() {
        activity.getFlutterEngine().getDartExecutor().setListener(
                (channel, method, arguments) -> received.add(new Object[] {channel, method, arguments}));
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor()
                .send(channel, new MethodCall(method, arguments), reply);
        until(() -> reply.kind != null, 20_000);
        return reply;
    }

    /**
     * Steps the main looper by the given milliseconds of its clock, giving other threads, such as
     * a player's, a moment of real time each step.
     */
    public static void step(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Steps the main looper until the condition holds; fails after that many real milliseconds. */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step(10);
        }
    }

    /** A reply: kind is success, error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind.equals("success") ? "success: " + value
                    : kind.equals("error") ? "error: " + code + " " + message : kind;
        }
    }
}
