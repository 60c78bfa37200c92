// Stands in for the Flutter engine, which no registry serves: routes method calls by channel name
// between the screens' side and the handlers that Java sets, without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The screens' side: hears each method that Java invokes on a channel. */
    public interface Listener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private Listener listener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invoke(String channel, String method, Object arguments) {
        if (listener != null) {
            listener.onInvoke(channel, method, arguments);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A call from the screens' side: its reply goes back to {@code result}. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
