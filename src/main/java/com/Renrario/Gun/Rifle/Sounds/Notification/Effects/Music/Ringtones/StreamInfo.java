package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a SHOUTcast-style server's status page (7.html) tells of a live stream: listeners now,
 * whether the source is on the air (status 1) or not (0), the peak and the maximum of listeners,
 * the unique listeners, the bitrate in kbit/s, and the title playing now. empty() stands for
 * "unknown" and is one shared instance, so callers may compare against it with ==.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String nowPlaying;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The title playing now; "" when the server names none.
     */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
