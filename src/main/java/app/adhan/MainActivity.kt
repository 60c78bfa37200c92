/*
 * Binds two method channels, the updater and the playback trace, to method references on objects
 * made with this activity, and leaves the player channel to PlayerChannel, which sets its handler
 * on the same messenger.
 */
package app.adhan

import app.player.PlayerChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The start: registers each channel's handler on the engine's messenger.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "app.adhan/updater").setMethodCallHandler(ApkUpdater(this)::handleCall)
        MethodChannel(messenger, "app.adhan/playback_trace")
            .setMethodCallHandler(PlaybackTrace(this)::onMethodCall)
        PlayerChannel(this, messenger, flutterEngine.renderer)
    }
}
