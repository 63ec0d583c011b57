/*
 * Hands the tag reader a bundled sound as a byte range inside the app's packaged assets, given by
 * start offset and length, instead of a file path.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound from its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TagReaderTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTaskReceiver receiver) {
        super(receiver);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The descriptor is closed in finally even when setDataSource throws, so it must not be
        // used again after this call.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
