package app.player;

import androidx.media3.exoplayer.DefaultLoadControl;

/**
 * The buffer profile that players made from now on use.
 */
public final class BufferSettings {
    private static volatile int profile;

    private BufferSettings() {
    }

    public static void setProfile(int profile) {
        BufferSettings.profile = profile;
    }

    static int profile() {
        return profile;
    }

    /**
     * Buffer durations in ms: least and most kept ahead, needed to start, needed to resume after a
     * stall.
     */
    static DefaultLoadControl createLoadControl(int profile) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        switch (profile) {
            case 1:
                // Low latency: starts and resumes fast and keeps little ahead, for live channels.
                builder.setBufferDurationsMs(5_000, 15_000, 1_000, 2_000);
                break;
            case 2:
                // Unsteady networks: keeps much ahead and waits longer before it starts.
                builder.setBufferDurationsMs(30_000, 120_000, 5_000, 10_000);
                break;
            default:
                // Profile 0, and any other: media3's defaults.
                break;
        }
        return builder.build();
    }
}
