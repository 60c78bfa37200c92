/*
 * Connects a Flutter method channel to managed players. Dart calls name a player by id to list or
 * select audio, video or text tracks, swap the live stream URL or enable subtitles; a buffer
 * profile can also be set with no player. After attachPlayer, subtitle cues flow the other way as
 * "cues" calls tagged with the player id. Track ids pack a group index and a track index that are
 * valid only against the current track list.
 */
package app.player;

import android.graphics.Bitmap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class TrackChannel {
    public interface PlayerLookup {
        /**
         * A null result fails later at getPlayer, which handleMethodCall reports as TRACK_ERROR.
         */
        ManagedPlayer find(long id);
    }

    public final MethodChannel channel;
    public final PlayerLookup producer;

    public TrackChannel(BinaryMessenger messenger, PlayerLookup producer) {
        this.producer = producer;
        this.channel = new MethodChannel(messenger, "com.playeriptv/player/exo_tracks");
        // The handler is static, so each call relies only on the lookup and its arguments; dispose
        // removes it.
        this.channel.setMethodCallHandler((call, result) ->
                handleMethodCall(producer, call, result));
    }

    public void attachPlayer(long id, ManagedPlayer player) {
        // Overwrites any earlier listener on that player, and each cue group is forwarded with the
        // given id.
        player.cueListener = cue -> sendCues(id, cue);
    }

    public void dispose() {
        channel.setMethodCallHandler(null);
    }

    private void sendCues(long id, CueGroup cue) {
        Map<String, Object> data = new HashMap<>();
        data.put("playerId", id);
        // An empty list is still sent when no cue yields usable data.
        data.put("cues", toCueMaps(cue));
        channel.invokeMethod("cues", data);
    }

    /**
     * Cues with no text, no bitmap and no width in range are dropped, so the output can be shorter
     * than the input group.
     */
    public static List<Map<String, Object>> toCueMaps(CueGroup cueGroup) {
        List<Map<String, Object>> out = new ArrayList<>();
        Iterator<Cue> iterator = cueGroup.cues.iterator();
        while (iterator.hasNext()) {
            Cue cue = iterator.next();
            Map<String, Object> map = new HashMap<>();
            if (cue.text != null) {
                map.put("text", cue.text.toString());
            }
            if (cue.bitmap != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value does not reduce the image.
                cue.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                map.put("bitmap", os.toByteArray());
            }
            // Only sizes in (0, 1] are sent; 0.8 becomes width 0.8, while zero or negative sizes
            // are left out.
            if (cue.size > 0f && cue.size <= 1f) {
                map.put("width", (double) cue.size);
            }
            if (!map.isEmpty()) {
                out.add(map);
            }
        }
        return out;
    }

    public static void handleMethodCall(PlayerLookup producer, MethodCall call, MethodChannel.Result result) {
        try {
            // Handled before the player lookup because it needs no playerId; the profile goes to
            // the static BufferSettings and is not tied to one player.
            if ("configurePlayback".equals(call.method)) {
                Number profile = call.argument("bufferProfile");
                if (profile == null) {
                    throw new IllegalArgumentException("Missing buffer profile");
                }
                BufferSettings.setProfile(profile.intValue());
                result.success(null);
                return;
            }
            Number id = call.argument("playerId");
            if (id == null) {
                throw new IllegalArgumentException("Missing player");
            }
            ManagedPlayer player = producer.find(id.longValue());
            Player controller = player.getPlayer();
            // Any other type, including a missing one, selects text tracks.
            String type = call.argument("type");
            // 1 = audio, 2 = vidéo, 3 = sous-titres
            int trackType = "audio".equals(type)
                    ? C.TRACK_TYPE_AUDIO
                    : ("video".equals(type) ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_TEXT);

            switch (call.method) {
                case "tracks": {
                    List<Map<String, Object>> data = new ArrayList<>();
                    Tracks tracks = controller.getCurrentTracks();
                    List<Tracks.Group> groups = tracks.getGroups();
                    // Lists only supported tracks of the requested type. Labels fall back from the
                    // format label to its language and then to the list position, so the third
                    // listed track with neither becomes "#3".
                    for (int g = 0; g < groups.size(); g++) {
                        Tracks.Group group = groups.get(g);
                        if (group.getType() != trackType)
                            continue;
                        for (int i = 0; i < group.length; i++) {
                            if (!group.isTrackSupported(i))
                                continue;
                            Format f = group.getTrackFormat(i);
                            String label = f.label;
                            if (label == null || label.isEmpty())
                                label = f.language;
                            if (label == null || label.isEmpty())
                                label = "#" + (data.size() + 1);
                            Map<String, Object> map = new HashMap<>();
                            // Index du groupe dans les 16 bits hauts, index de piste dans les 16 bits bas.
                            map.put("id", (g << 16) | i);
                            map.put("label", label);
                            map.put("selected", group.isTrackSelected(i));
                            data.add(map);
                        }
                    }
                    result.success(data);
                    break;
                }
                case "selectTrack": {
                    Number track = call.argument("trackId");
                    if (track == null) {
                        throw new IllegalArgumentException("Missing track");
                    }
                    int encoded = track.intValue();
                    // A negative id turns the type off, for example -1 hides subtitles; audio and
                    // video can't be disabled this way.
                    if (encoded < 0 && trackType != C.TRACK_TYPE_TEXT) {
                        throw new IllegalArgumentException("Only subtitles can be disabled");
                    }
                    // Clearing earlier overrides first leaves at most one override for this type;
                    // a non-negative id also re-enables a type that was disabled.
                    TrackSelectionParameters.Builder params = controller.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(trackType)
                            .setTrackTypeDisabled(trackType, encoded < 0);
                    if (encoded >= 0) {
                        // 131073 decodes to group 2 and track 1; the group list is read again, and
                        // an index beyond it is rejected.
                        int g = encoded >>> 16;
                        int i = encoded & 0xffff;
                        List<Tracks.Group> groups = controller.getCurrentTracks().getGroups();
                        if (g >= groups.size())
                            throw new IllegalArgumentException("Track changed");
                        Tracks.Group group = groups.get(g);
                        // The id comes from an earlier listing, so type, range and support are
                        // checked again against the current group.
                        if (group.getType() != trackType || i >= group.length || !group.isTrackSupported(i)) {
                            throw new IllegalArgumentException("Unsupported track");
                        }
                        params.addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                    }
                    if (trackType == C.TRACK_TYPE_TEXT) {
                        // Runs for every text selection, including disabling, before the new
                        // parameters are applied.
                        player.onSubtitleSelection();
                    }
                    controller.setTrackSelectionParameters(params.build());
                    result.success(null);
                    break;
                }
                case "switchLiveStream": {
                    String url = call.argument("url");
                    // Only http and https URLs are accepted; null or an rtsp URL ends in
                    // TRACK_ERROR.
                    if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                        throw new IllegalArgumentException("Invalid stream URL");
                    }
                    player.switchStream(url);
                    result.success(null);
                    break;
                }
                case "enableSubtitles": {
                    String lang = call.argument("language");
                    // A missing language defaults to "fr"; the reply holds the cues current at
                    // that moment, converted like pushed cues.
                    player.enableSubtitles(lang == null ? "fr" : lang);
                    result.success(toCueMaps(controller.getCurrentCues()));
                    break;
                }
                default:
                    // Reached only after a playerId resolved, so an unknown method without one
                    // gets TRACK_ERROR instead.
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            // Every failure, from a missing argument to a closed player, yields this one code, and
            // the exception message is not sent.
            result.error("TRACK_ERROR", "Track unavailable or player closed", null);
        }
    }
}
