/*
 * Drives Audio531045's track list the way a user would, with a fresh TestHost for each test.
 * launch builds the activity and pumps the host, so the service starts it makes are delivered.
 * load stands in for the playlist manager: it sets the last playlist and broadcasts
 * PLAYLIST_LOADED. choose long-presses a row and clicks a menu entry. awaitTrackInfo then idles
 * the main looper until the info dialog appears. Stream lookups go to a StubServer on a real
 * loopback socket. The last test binds TrackListAdapter on its own, with no activity.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * The track list of Audio531045 as a user meets it: the titles, a tap that plays, and the long
 * press menu's track info (bundled sound, live stream, dead stream server) and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    private TestHost host;
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        host = new TestHost();
        app = host.app;
    }

    @After
    public void tearDown() {
        // The last playlist is set through a static call, so it is cleared to keep one test's
        // playlist from reaching the next.
        Audio531045_PlaylistManager.setLastPlaylist(null);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfABundledSoundShowsItsTagsAndHidesTheMissingOnes() throws Exception {
        // The tags of the asset's data source, as the retriever will see it.
        AssetFileDescriptor afd = app.getAssets().openFd("tone_a.wav");
        // The descriptor, start offset and length together make the key, so they must match what
        // the retriever is given for the asset.
        DataSource toneA = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Range Crew");
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR,
                "2019");
        Audio531045 activity = launch();

        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();

        assertEquals("Single Shot", text(dialog, R.id.title_text));
        assertEquals("Range Crew", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // No album tag was registered, so the album row and its heading are hidden. The stream
        // status text is hidden too, since this is not a stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(app.getResources().getStringArray(R.array.Audio531045_track_descriptions)[0],
                text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamIsReadFromItsServer() throws Exception {
        // The title holds a comma, to check that everything after the sixth number is kept.
        server = StubServer.start(0, "12,1,30,100,9,128,Artist - Song, Live", null);
        Audio531045 activity = launch();
        load(stream(server.url("/live"), "Radio"));

        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();

        String nl = System.getProperty("line.separator");
        // The dialog's text is joined with the platform line separator, so the expected text is
        // too. Here that is the playlist title, a blank line, then the now-playing title.
        assertEquals("Radio" + nl + nl + "Artist - Song, Live", text(dialog, R.id.title_text));
        // From 12,1,30,100,9,128: status 1 shows as Online, 12 current with 9 unique, 30 peak, 100
        // maximum and a bitrate of 128.
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                        + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamServerThatDoesNotAnswerGivesThePlainDialogAndIsNotAskedAgain()
            throws Exception {
        // Starting and then stopping the stub gives a URL whose port no longer accepts
        // connections.
        server = StubServer.start(0, null, null);
        String deadUri = server.url("/live");
        server.stop();
        Audio531045 activity = launch();
        // The empty title makes the dialog fall back to track_has_no_title.
        load(stream(deadUri, ""));

        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();

        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live radio.", text(dialog, R.id.description_text));

        // The bad server is not asked again: the plain dialog comes without a lookup.
        dialog.dismiss();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        // No task field after the second choice shows that no lookup was started for the server
        // that failed.
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void shareSendsListeningToWithTitleAndTags() {
        Audio531045 activity = launch();
        Playlist tagged = new Playlist.PlaylistExpander("test/tagged", null).withTracks(
                new String[] { "tone_b.wav" }, new String[] { "Rapid Fire" },
                new String[] { "Bursts." }, new String[] { "asset" }).build();
        // The artist and year are set on the built item, since the expander gets no tags.
        tagged.items.get(0).artist = "Range Crew";
        tagged.items.get(0).year = "2019";
        load(tagged);

        choose(activity, 0, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is "Listening to <title> (<artist>, <year>)".
        assertEquals("Listening to Rapid Fire (Range Crew, 2019)",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCurrentTrackShowsPausedAndAStoppedPlayerMarksNoRow() {
        Playlist playlist = stream("http://127.0.0.1:1/live", "Radio");
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Paused;
        // A themed context is needed to inflate the row. The adapter gets null for its two middle
        // arguments.
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        TrackListAdapter adapter = new TrackListAdapter(context, null, null, playlist);
        TrackListAdapter.TrackViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals(app.getString(R.string.track_list_paused), row.stateView.getContentDescription());
        assertEquals(View.VISIBLE, row.stateView.getVisibility());

        playlist.playerState = AudioService.PlaybackState.Stopped;
        adapter.onBindViewHolder(row, 0);
        // INVISIBLE rather than GONE, so the row keeps the indicator's space.
        assertEquals(View.INVISIBLE, row.stateView.getVisibility());
    }

    private Audio531045 launch() {
        // setup runs the activity through create, start and resume. The pump then delivers the
        // service starts this caused and lets the loopers go quiet.
        Audio531045 activity = Robolectric.buildActivity(Audio531045.class).setup().get();
        host.pump();
        return activity;
    }

    private static Playlist stream(String uri, String title) {
        return new Playlist.PlaylistExpander("test/radio", null).withTracks(
                new String[] { uri }, new String[] { title }, new String[] { "A live radio." },
                new String[] { "stream" }).build();
    }

    /** The playlist manager has loaded a saved playlist and tells the activity. */
    private void load(Playlist playlist) {
        Audio531045_PlaylistManager.setLastPlaylist(playlist);
        Intent loaded = new Intent(Audio531045_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing arrives
        // until the pump below runs it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        host.pump();
    }

    /** Long-presses the row and picks the menu entry with that title (the main loop not run). */
    private static void choose(Audio531045 activity, int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long press that nobody handles returns false, which fails here before a menu dialog is
        // looked up.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // getTitle returns a CharSequence, so the match uses contentEquals rather than equals.
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                // The clicked view comes from the menu's own adapter, and the position doubles as
                // the id.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Runs the main loop until the track info dialog shows, and returns it. */
    private static Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The context menu is also the latest dialog until it is replaced, so the title view
            // is what marks the track info dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            // Between passes it sleeps 10 ms, up to 500 times, so a lookup on the real socket has
            // time to finish.
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails with a clear assertion, not a NullPointerException, when the dialog lacks the
        // view.
        assertNotNull(view);
        return view.getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
