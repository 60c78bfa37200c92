// Stands in for the Flutter engine, which no registry serves: a named channel on a BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * No codec here, unlike Flutter, whose codec encodes arguments and rejects unsupported types.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.invoke(name, method, arguments);
    }
}
