package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track info lookup that reads the tags of one source with a MediaMetadataRetriever and hands
 * them to its receiver on the main thread; null when they can't be read.
 */
abstract class TagReaderTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoTaskReceiver receiver;

    TagReaderTask(TrackInfoTaskReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Points the retriever at the source.
     */
    abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    @SafeVarargs
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return TrackInfo.from(retriever);
        } catch (IOException | RuntimeException exception) {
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
