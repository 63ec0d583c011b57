package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound from its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTaskReceiver receiver;

    public AssetTrackInfoTask(TrackInfoTaskReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException exception) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException exception) {
                // Nothing is left to free.
            }
            try {
                file.close();
            } catch (IOException exception) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        receiver.onTrackInfoReady(trackInfo);
    }
}
