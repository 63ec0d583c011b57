package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is never null; for an asset it is the file name relative to
 * the assets folder (or to the playlist's folder in it).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named by the track type words "asset", "local", "remote" and
     * "stream" of the track types array.
     */
    public enum Source {
        ASSET, LOCAL, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    /**
     * Maps a track type word to its source. A word that names no source counts as "asset", the
     * bundled sounds.
     */
    public static Source sourceOf(String trackType) {
        for (Source source : Source.values()) {
            if (source.name().equalsIgnoreCase(trackType)) {
                return source;
            }
        }
        return Source.ASSET;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * Makes two spellings of one location comparable: trims it, decodes %-escapes and drops a
     * file:// scheme, so "file:///sdcard/a%20b.wav" and "/sdcard/a b.wav" are the same.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = Uri.decode(uri.trim());
        return normalized.toLowerCase(Locale.US).startsWith("file://") ? normalized.substring(7) : normalized;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The asset's path in the assets folder: its uri, under the playlist's folder when it has one.
     */
    public String assetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    public boolean isLocal() {
        return source == Source.LOCAL;
    }

    /**
     * Only a remote file can be copied into the audio cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return uri.equals(item.uri) && source == item.source && same(title, item.title)
                && same(description, item.description);
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + source.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
