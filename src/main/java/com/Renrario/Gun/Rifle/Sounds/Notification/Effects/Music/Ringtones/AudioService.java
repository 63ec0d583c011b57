package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with one MediaPlayer: bundled assets, local files, remote
 * files (from the audio cache when a downloaded copy exists, else streamed) and live streams.
 * It is started with the PLAY, PAUSE, STOP, PREV and NEXT actions and bound by Audio531045,
 * and it reports every change through local broadcasts with CATEGORY_DEFAULT.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PKG + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + "audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + "audio.action.STOP";
    private static final String ACTION_PREV = PKG + "audio.action.PREV";
    private static final String ACTION_NEXT = PKG + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PKG + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PKG + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PKG + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + "extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = PKG + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PKG + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PKG + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist manager's static calls. Set in onCreate, cleared
     * in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Index that a PLAY without a track index plays when the playlist has no current track.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * When set, the next track that finishes preparing stays paused instead of starting.
     */
    private boolean startPaused;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item in the player and its index in the playlist; null and -1 when stopped.
     */
    private AudioItem currentItem;
    private int trackIndex = -1;
    private boolean streaming;
    private boolean prepared;
    /**
     * A PLAY for a playlist that this service doesn't hold waits here until the playlist
     * manager hands that playlist over.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                Object reference = ((ServiceBinder) service).reference.get();
                if (reference instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) reference;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (startPaused) {
                startPaused = false;
                setState(PlaybackState.Paused);
            } else {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                openTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail(currentItem);
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        bindService(new Intent("com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.skipBack()) {
                openTrack(playlist.getCurrentIndex());
            } else {
                seekTo(0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                openTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY with PLAYLIST_ID of a list this service doesn't hold sends PLAYLIST_LOAD_INTENT and
     * waits for onPlaylistLoaded. Otherwise it plays TRACK_INDEX (found by TITLE when the
     * index holds another title), or without one resumes.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist != null) {
            play(findTrack(playlist, index, title));
        }
    }

    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0, size = list.size(); i < size; i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * A negative index, or the track already in the player, resumes it when paused and leaves
     * it alone otherwise. A negative index with nothing in the player plays the playlist's
     * current track, or startIndex.
     */
    private void play(int index) {
        if (player != null && (index < 0
                || index == trackIndex && AudioItem.sameItem(currentItem, playlist.getItem(index)))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
        }
        openTrack(index);
    }

    private void openTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        streaming = false;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PKG + "extra.NOW_PLAYING_TEXT", getTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        setState(PlaybackState.Preparing);
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (item.isLocal()) {
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            String cachedPath = getCachedCopy(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        }
    }

    /**
     * The path of the downloaded copy of a downloadable item, or null when there is none.
     */
    private String getCachedCopy(AudioItem item) {
        AudioCacheService cache = cacheService;
        if (cache != null && item.isDownloadable() && cache.isCached(item.uri)
                && cache.getItem(item.uri).downloaded) {
            String path = cache.getCachedPath(item.uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startPaused = true;
        }
    }

    /**
     * Releases the player and stays stopped; the service ends once nothing is bound.
     */
    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        trackIndex = -1;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops on a source that can't be opened or played and reports it in an ERROR broadcast,
     * sent after the Stopped state so that the error text stays in the activity's title.
     */
    private void fail(AudioItem item) {
        String title = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(PKG + "extra.ERROR_MESSAGE", getString(R.string.audio_service_cannot_open, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PKG + "extra.STATE", newState.name()));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the now-playing notification in the foreground while preparing or playing, leaves
     * it in the background while paused, and removes it when stopped. A tap opens Audio531045
     * with fromNotification, so the screen doesn't auto-play again.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent activityIntent = new Intent(this, Audio531045.class);
        activityIntent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        boolean paused = state == PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(getString(paused ? R.string.audio_service_paused : R.string.audio_service_playing))
                .setContentIntent(contentIntent)
                .setOngoing(!paused)
                .build();
        if (paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes the player's state. The track in the player keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The position in milliseconds, or -1 before the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, or -1 before the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current item's title (its URI when untitled), or the no-track text.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PKG + "extra.SEEK_POSITION", position));
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager on its worker thread. A PLAY waiting for this playlist
     * plays it on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playPending(loaded);
            }
        });
    }

    /**
     * A list without the wanted track (a list not yet expanded) leaves the request waiting.
     */
    private void playPending(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = findTrack(loaded, pendingIndex, pendingTitle);
        if (!loaded.isValidIndex(index)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        openTrack(index);
    }
}
