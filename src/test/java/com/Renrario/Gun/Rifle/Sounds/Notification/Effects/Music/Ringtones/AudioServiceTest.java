/*
 * Robolectric tests of AudioService and the Audio531045 screen, with playback done by the shadow
 * media player. setUp makes every data source open with a length of 5000 ms, gets the cache and
 * audio services from TestHost and collects the error broadcasts. Some tests launch the screen and
 * click its views and menu; others give the service a playlist from list and send play intents
 * through playTrack. host.advance moves the clock, so tracks end and the next one follows the
 * repeat and shuffle rules. The last tests cover streaming, a downloaded copy in the cache and a
 * playlist that has to be loaded first.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * The length in ms of every opened source; advancing by LENGTH + 10 runs just past the end of
     * a track.
     */
    private static final int LENGTH = 5000;
    /**
     * Three asset file names; list titles them A, B and C by position.
     */
    private static final String[] TONES = {"tone_a.wav", "tone_b.wav", "tone_c.wav"};

    private TestHost host;
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private MediaInfo mediaInfo = new MediaInfo(LENGTH, 0);
    /**
     * The message extra of each ERROR broadcast, in order of arrival.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        host = new TestHost();
        app = host.app;
        // Every source opens with the same length, unless a test makes mediaInfo null.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                return mediaInfo;
            }
        });
        cache = host.service(AudioCacheService.class);
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PKG + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * A null intent builds the screen with no intent at all. setup brings the screen up, and the
     * pump lets the service's reply reach it.
     */
    private Audio531045 launch(Intent intent) {
        Audio531045 activity = (intent == null ? Robolectric.buildActivity(Audio531045.class)
                : Robolectric.buildActivity(Audio531045.class, intent)).setup().get();
        host.pump();
        return activity;
    }

    private static String text(Audio531045 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Playlist list(RepeatMode repeatMode, ShuffleMode shuffleMode, String type, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The title comes from the index, so 0 gives "A", 1 gives "B" and 2 gives "C".
            titles[i] = String.valueOf((char) ('A' + i));
            types[i] = type;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The same id is named by the play intent in the last test.
        expander.playlistId = "test/list";
        expander.setTracks(files, titles, new String[files.length], types);
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.build();
    }

    private Playlist give(RepeatMode repeatMode, ShuffleMode shuffleMode) {
        Playlist playlist = list(repeatMode, shuffleMode, "asset", TONES);
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * The play action and track index go straight to onStartCommand; the pump lets preparation
     * finish, so the track is playing when this returns.
     */
    private void playTrack(int index) {
        service.onStartCommand(new Intent(service.playAction())
                .putExtra(PKG + "extra.TRACK_INDEX", index), 0, 1);
        host.pump();
    }

    @Test
    public void freshLaunchShowsTheThreeTitlesAndAutoPlaysTheFirst() {
        Audio531045 activity = launch(null);
        // With no intent, the screen shows its own three titles and starts the first.
        assertEquals(Arrays.asList("Single Shot", "Rapid Fire", "Reload"), PlaylistTest.shownTitles(activity));
        assertTrue(service.isPlaying());
        assertEquals("Single Shot", text(activity, R.id.track_title));
        // Opened again while a track plays, the screen leaves it playing.
        activity.findViewById(R.id.next).performClick();
        host.pump();
        launch(null);
        assertTrue(service.isPlaying());
        assertEquals("Rapid Fire", service.getTitle());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 2 picks the third title, "Reload".
        launch(new Intent(app, Audio531045.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Reload", service.getTitle());
    }

    @Test
    public void notificationTapOpensTheScreenWithoutAutoPlay() {
        launch(null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After launch the "audio_playback" channel exists, and the foreground notification names
        // the playing title.
        assertNotNull(manager.getNotificationChannel("audio_playback"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Single Shot", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The tap intent is saved first; the stop action then ends playback and the foreground
        // state before the screen is opened from that intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        service.onStartCommand(new Intent(service.stopAction()), 0, 2);
        host.pump();
        assertTrue(shadowOf(service).isForegroundStopped());

        launch(tap);
        assertTrue(service.isIdle());
    }

    @Test
    public void tappingATitlePlaysItAndShowsItsLength() {
        Audio531045 activity = launch(new Intent(app, Audio531045.class).putExtra("fromNotification", true));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tapping row 1 starts its track, so the title, the buttons, the seek bar and the times
        // all follow it.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.pump();
        assertEquals("Rapid Fire", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(LENGTH, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // TimeFormatter turns 5000 ms into 5 s, which is 0 minutes and "05" seconds, so "0:05".
        assertEquals("0:05", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
        // Only the current row shows the state mark, with the playing description;
        // TrackListAdapter hides it on row 0.
        View mark = recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.track_row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(activity.getString(R.string.track_list_playing), mark.getContentDescription());
        assertEquals(View.INVISIBLE, recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopFromTheMenuEnds() {
        Audio531045 activity = launch(null);
        // Plays for 2000 ms before the pause.
        host.advance(2000);
        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getPosition();
        // 500 ms is TitleBlinker's interval, so one blink step has run and the current time is
        // hidden.
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(service.isPlaying());
        // Resumed where it paused, not restarted (the looper's frames may move the clock a little).
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Stop from the menu leaves the service idle, the list's state Stopped and the title
        // empty.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isIdle());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void nextPreviousAndDraggingTheSeekBar() {
        Audio531045 activity = launch(null);
        activity.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals("Rapid Fire", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals("Single Shot", text(activity, R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A change with fromUser true stands for a drag. 3000 ms is 3 s, so the current time reads
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.pump();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));
    }

    @Test
    public void shareNamesThePlayingTitle() {
        Audio531045 activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Single Shot"));
    }

    @Test
    public void aSoundThatCannotBeOpenedShowsTheErrorInTheTitle() {
        // With no media info, no source opens; the service stays idle and the title shows the
        // cannot-open message with "Single Shot".
        mediaInfo = null;
        Audio531045 activity = launch(null);
        assertTrue(service.isIdle());
        assertEquals(app.getString(R.string.audio_service_cannot_open, "Single Shot"),
                text(activity, R.id.track_title));
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWrapsToTheFirst() {
        // ONE_TRACK: once track B ends (LENGTH + 10 ms), B plays again.
        Playlist playlist = give(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        playTrack(1);
        host.advance(LENGTH + 10);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getTitle());

        // ALL_TRACKS: from the last track, index 2, playback wraps to index 0, and the list's
        // state is Playing.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playTrack(2);
        host.advance(LENGTH + 10);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getTitle());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        Playlist playlist = give(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // Track B ends into C; when C ends with repeat off, the service goes idle and the list's
        // state is Stopped.
        playTrack(1);
        host.advance(LENGTH + 10);
        assertEquals("C", service.getTitle());
        host.advance(LENGTH + 10);
        assertTrue(service.isIdle());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void shufflePlaysTheShuffledOrder() {
        Playlist playlist = give(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        // Fixes the shuffled order to C, A, B so that the path is known: from C the next is A,
        // then B, which is index 1 in the list's own order.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(
                playlist.getItem(2), playlist.getItem(0), playlist.getItem(1)));
        playTrack(2);
        host.advance(LENGTH + 10);
        assertEquals("A", service.getTitle());
        host.advance(LENGTH + 10);
        assertEquals("B", service.getTitle());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aRemoteFileStreamsAndAFailingStreamStopsWithAnError() {
        // The scheduled error at 1000 ms falls within the 1500 ms advance below; the service is
        // expected to go idle and send one cannot-open message naming A.
        mediaInfo.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        service.setPlaylist(list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL, "remote", "http://127.0.0.1:1/a.wav"));
        playTrack(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        host.advance(1500);
        assertTrue(service.isIdle());
        assertEquals(Arrays.asList(app.getString(R.string.audio_service_cannot_open, "A")), errors);
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheStream() throws IOException {
        String uri = "http://127.0.0.1:1/b.wav";
        // A file at the path buildPath gives, with an entry marked downloaded under its file name,
        // is expected to make the service play the file and not stream.
        File file = new File(cache.cache.buildPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        CacheItem item = new CacheItem();
        item.downloaded = true;
        item.fileName = file.getName();
        cache.cache.putItem(uri, item);
        service.setPlaylist(list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL, "remote", uri));
        playTrack(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playOfAPlaylistNotHeldSendsTheLoadIntentAndPlaysOnceLoaded() {
        // Wraps the manager's load intent for "list.json", so the service can send it when it
        // lacks the playlist.
        PendingIntent load = PendingIntent.getService(app, 7,
                Audio531045_PlaylistManager.createLoadIntent(app, "list.json"), 0);
        // No playlist was given to the service in this test, so the play intent carries the
        // playlist id, a title and the load intent.
        service.onStartCommand(new Intent(service.playAction())
                .putExtra(PKG + "extra.TRACK_INDEX", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", "test/list")
                .putExtra(PKG + "extra.TITLE", "C")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        boolean loadSent = false;
        // Looks through every started service for one addressed to Audio531045_PlaylistManager.
        for (Intent sent : shadowOf(app).getAllStartedServices()) {
            loadSent |= Audio531045_PlaylistManager.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(loadSent);
        assertTrue(service.isIdle());

        Playlist loaded = list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL, "asset", TONES);
        // onPlaylistLoaded is static. Once it gets the list, the service is expected to hold that
        // same object and play the track titled C, as named in the TITLE extra.
        AudioService.onPlaylistLoaded(loaded);
        host.pump();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("C", service.getTitle());
    }
}
