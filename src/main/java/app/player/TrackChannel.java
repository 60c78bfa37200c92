package app.player;

import android.graphics.Bitmap;

import h0.i0_2;
import h0.j0_2;
import h0.k0_2;
import h0.q_2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import v4.i_2;
import v4.j_2;

/**
 * Method channel for listing and selecting tracks, switching live streams and sending subtitle
 * cues, for players found by id.
 */
public final class TrackChannel {
    public interface PlayerLookup {
        ManagedPlayer find(long id);
    }

    public final j_2 channel;
    public final PlayerLookup producer;

    public TrackChannel(v4.b_2 messenger, PlayerLookup producer) {
        this.producer = producer;
        this.channel = new j_2(messenger, "com.playeriptv/player/exo_tracks");
        this.channel.e((call, result) ->
                handleMethodCall(producer, call, result));
    }

    /**
     * Cues from this player are sent tagged with its id; attaching again overwrites the player's
     * previous cue listener.
     */
    public void attachPlayer(long id, ManagedPlayer player) {
        player.cueListener = cue -> sendCues(id, cue);
    }

    /**
     * Only stops incoming calls; cue listeners set by attachPlayer stay in place.
     */
    public void dispose() {
        channel.e(null);
    }

    private void sendCues(long id, j0.b_2 cue) {
        Map<String, Object> data = new HashMap<>();
        data.put("playerId", id);
        data.put("cues", toCueMaps(cue));
        channel.c("cues", data);
    }

    /**
     * Cues with no text, no bitmap and no usable width are dropped, so the list may be empty.
     * Bitmaps are sent as PNG bytes.
     */
    public static List<Map<String, Object>> toCueMaps(j0.b_2 cue) {
        List<Map<String, Object>> out = new ArrayList<>();
        Iterator<?> iterator = cue.a.n_3();
        while (iterator.hasNext()) {
            j0.a_2 queue = (j0.a_2) iterator.next();
            Map<String, Object> map = new HashMap<>();
            if (queue.a != null) {
                map.put("text", queue.a.toString());
            }
            if (queue.d != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                queue.d.compress(Bitmap.CompressFormat.PNG, 100, os);
                map.put("bitmap", os.toByteArray());
            }
            // Width is sent only as a fraction in (0, 1]; other values are left out.
            if (queue.j > 0f && queue.j <= 1f) {
                map.put("width", (double) queue.j);
            }
            if (!map.isEmpty()) {
                out.add(map);
            }
        }
        return out;
    }

    /**
     * Every failure is answered as TRACK_ERROR without the exception message. This covers missing
     * arguments, a stale track id and a lookup that yields no player.
     */
    public static void handleMethodCall(PlayerLookup producer, i_2 call, j_2.d_2 result) {
        try {
            // configurePlayback is not tied to a player, so it is handled before playerId is
            // required.
            if ("configurePlayback".equals(call.a)) {
                Number profile = call.a("bufferProfile");
                if (profile == null) {
                    throw new IllegalArgumentException("Missing buffer profile");
                }
                BufferSettings.setProfile(profile.intValue());
                result.b(null);
                return;
            }
            Number id = call.a("playerId");
            if (id == null) {
                throw new IllegalArgumentException("Missing player");
            }
            ManagedPlayer player = producer.find(id.longValue());
            h0.c0_2 controller = player.getPlayer();
            // Any other type, including a missing one, means subtitles.
            String type = call.a("type");
            // 1 = audio, 2 = vidéo, 3 = sous-titres
            int trackType = "audio".equals(type)
                    ? 1
                    : ("video".equals(type) ? 2 : 3);

            switch (call.a) {
                case "tracks": {
                    List<Map<String, Object>> data = new ArrayList<>();
                    k0_2 tracks = controller.u();
                    List<k0_2.a_2> groups = tracks.a();
                    for (int g = 0; g < groups.size(); g++) {
                        k0_2.a_2 group = groups.get(g);
                        if (group.c() != trackType)
                            continue;
                        for (int i = 0; i < group.a; i++) {
                            // Tracks failing this check are left out, matching the check
                            // selectTrack applies.
                            if (!group.f(i))
                                continue;
                            q_2 f = group.b(i);
                            String label = f.b;
                            if (label == null || label.isEmpty())
                                label = f.d;
                            if (label == null || label.isEmpty())
                                label = "#" + (data.size() + 1);
                            Map<String, Object> map = new HashMap<>();
                            // Index du groupe dans les 16 bits hauts, index de piste dans les 16 bits bas.
                            map.put("id", (g << 16) | i);
                            map.put("label", label);
                            map.put("selected", group.e(i));
                            data.add(map);
                        }
                    }
                    result.b(data);
                    break;
                }
                case "selectTrack": {
                    Number track = call.a("trackId");
                    if (track == null) {
                        throw new IllegalArgumentException("Missing track");
                    }
                    int encoded = track.intValue();
                    // A negative id turns the type off, which only subtitles allow.
                    if (encoded < 0 && trackType != 3) {
                        throw new IllegalArgumentException("Only subtitles can be disabled");
                    }
                    j0_2.c_2 params = controller.P().a()
                            .F(trackType)
                            .J(trackType, encoded < 0);
                    if (encoded >= 0) {
                        // Reverses the packing used by the tracks call.
                        int g = encoded >>> 16;
                        int i = encoded & 0xffff;
                        List<k0_2.a_2> groups = controller.u().a();
                        // Groups may have changed since the list was fetched, so the decoded
                        // position is checked again.
                        if (g >= groups.size())
                            throw new IllegalArgumentException("Track changed");
                        k0_2.a_2 group = groups.get(g);
                        if (group.c() != trackType || i >= group.a || !group.f(i)) {
                            throw new IllegalArgumentException("Unsupported track");
                        }
                        params.C(new i0_2(group.a(), i));
                    }
                    if (trackType == 3) {
                        player.onSubtitleSelection();
                    }
                    // Reached only after validation passes, so a rejected request leaves the
                    // selection unchanged.
                    controller.O(params.D());
                    result.b(null);
                    break;
                }
                case "switchLiveStream": {
                    String url = call.a("url");
                    // Only http and https URLs are accepted; the scheme match is case-sensitive.
                    if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                        throw new IllegalArgumentException("Invalid stream URL");
                    }
                    player.switchStream(url);
                    result.b(null);
                    break;
                }
                case "enableSubtitles": {
                    String lang = call.a("language");
                    // Language defaults to "fr" when the caller omits it.
                    player.enableSubtitles(lang == null ? "fr" : lang);
                    // Replies with the cues present right after enabling, possibly an empty list.
                    result.b(toCueMaps(controller.y()));
                    break;
                }
                default:
                    result.c();
                    break;
            }
        } catch (Exception e) {
            result.a("TRACK_ERROR", "Track unavailable or player closed", null);
        }
    }
}
