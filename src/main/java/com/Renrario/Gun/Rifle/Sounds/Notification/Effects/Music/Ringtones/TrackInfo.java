package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track; each is "" when the track has no such tag.
 */
public class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags from a retriever that has its data source.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
