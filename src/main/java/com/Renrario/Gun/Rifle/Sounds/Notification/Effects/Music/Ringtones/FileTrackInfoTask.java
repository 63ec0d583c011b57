package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path, a file:// URI, or an http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTaskReceiver receiver;

    public FileTrackInfoTask(TrackInfoTaskReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException exception) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException exception) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        receiver.onTrackInfoReady(trackInfo);
    }
}
