/*
 * Contract for reporting player lifecycle, play state, buffering, completion, error and video
 * frame events to a listener.
 */
package app.player;

public interface PlayerCallbacks {
    void onReady();

    void onInitialized();

    void onPlayingChanged(boolean playing);

    void onBufferedPosition(long position);

    void onCompleted();

    void onError(String errorCode, String errorDescription, Object errorDetails);

    void onFrameInfo(int width, int height, long durationMs, int rotationDegrees);
}
