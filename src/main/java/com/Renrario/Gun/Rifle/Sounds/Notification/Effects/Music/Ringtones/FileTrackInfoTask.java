package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path, a file:// URI, or an http(s) URL.
 */
public class FileTrackInfoTask extends TagReaderTask<String> {
    public FileTrackInfoTask(TrackInfoTaskReceiver receiver) {
        super(receiver);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else if ("file".equalsIgnoreCase(scheme)) {
            retriever.setDataSource(Uri.parse(uri).getPath());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
