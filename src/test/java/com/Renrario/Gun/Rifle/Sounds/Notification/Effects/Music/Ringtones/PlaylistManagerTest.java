/*
 * Tests the playlist manager service in Robolectric by sending it action intents and reading back
 * what it reports, both through local broadcasts and through the status it persists. Each test
 * starts with a fresh TestHost and a cleared last playlist. A receiver registered before each test
 * records every matching broadcast in arrival order, so the helpers can check the latest one or
 * the first one. Some tests drive the launcher screen and use started() to pull the intents it
 * started from the shadow application's queue before handing them to the host. Others build the
 * intents directly with intent(), load() and expand(). Playlist files go into app-private storage
 * under one fixed name, with a timestamp pushed back by a chosen age.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every intent built here names this file, and writeFile writes to it, so each load reads
     * exactly what the test wrote.
     */
    private static final String FILE = "Audio531045_playlist.json";
    /**
     * Actions are this prefix plus "action." or "broadcast." plus a name. The status preferences
     * file is named by this prefix minus its last character, so the prefix must end in a
     * one-character separator.
     */
    private static final String PREFIX = Audio531045_PlaylistManager.getPrefix();
    /**
     * Extra keys are spelled out in full here rather than taken from the manager, so a renamed key
     * in the manager makes these tests fail.
     */
    private static final String EXTRA = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. The first test checks that the
     * launcher asks for exactly this maximum age.
     */
    private static final long DAY = 86400000L;

    /**
     * Filled by the receiver registered in listen(), in the order the broadcasts arrive; it is
     * never cleared within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestHost host;
    private Application app;

    @Before
    public void listen() {
        host = new TestHost();
        app = host.app;
        // The last playlist is static, so it is reset here; otherwise one test's list would leak
        // into the next, and the null checks in assertNotLoaded and the cancel test would fail.
        Audio531045_PlaylistManager.setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter matches only when it lists every category the intent carries, so the
        // default category must be added for the manager's broadcasts to be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent aimed at the manager class, so it never depends on intent
     * resolution, and always carries the FILENAME extra.
     */
    private Intent intent(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio531045_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Passes all four track resource arrays plus SAVE_AFTER_EXPANDING, which is why an expand in
     * these tests is followed by a PLAYLIST_SAVED broadcast.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio531045_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio531045_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio531045_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio531045_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Drains the shadow's started-service queue until the first intent with this action. Intents
     * ahead of it are used up and lost, so tests must ask for actions in the order the app started
     * them. If none matches, it throws an AssertionError.
     */
    private Intent started(String action) {
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if ((PREFIX + "action." + action).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been received yet, which fails the calling
     * test.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Checks two things: the action of the newest broadcast, and the status the manager persisted,
     * which readStatus reads back from storage.
     */
    private void assertBroadcast(String name, PlaylistStatus persisted) {
        assertEquals(PREFIX + "broadcast." + name, last().getAction());
        assertEquals(persisted, Audio531045_PlaylistManager.readStatus(app));
    }

    private void writeFile(String json) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /**
     * The timestamp is the current time minus the given age. With a one-day maximum age, an age of
     * 0 loads as fresh, while 2 * DAY or DAY + 60000 is stale.
     */
    private void writeList(long age) throws Exception {
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"id\":\"Audio531045/playlist_0\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"items\":[{\"uri\":\"tone_b.wav\",\"title\":\"Saved Track\",\"source\":\"ASSET\"}]}");
    }

    @Test
    public void launchLoadsTheSavedListRefreshExpandsItAndLeavingSavesIt() throws Exception {
        writeList(0);
        ActivityController<Audio531045> controller = PlaylistTest.launch(host);
        Audio531045 activity = controller.get();
        Intent load = started("LOAD");
        // The launcher must ask for exactly one day as the maximum age of a saved list.
        assertEquals(DAY, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        host.deliver(load);
        assertEquals(Arrays.asList("Saved Track"), PlaylistTest.shownTitles(activity));

        // Choosing refresh starts an EXPAND, and once it is delivered the three titles from the
        // track arrays replace the saved one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.deliver(started("EXPAND"));
        assertEquals(Arrays.asList("Single Shot", "Rapid Fire", "Reload"), PlaylistTest.shownTitles(activity));

        // Pausing and then stopping the screen is what starts the SAVE intent.
        controller.pause().stop();
        host.deliver(started("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
    }

    @Test
    public void theScreenTurnedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        writeList(0);
        ActivityController<Audio531045> controller = PlaylistTest.launch(host);
        host.deliver(started("LOAD"));
        // The manager's worker has begun another load when the screen turns.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The screen is rebuilt while the stored status says LOADING and no further broadcast is
        // delivered, so the new screen must show the list the manager already holds.
        controller.recreate();
        assertEquals(Arrays.asList("Saved Track"), PlaylistTest.shownTitles(controller.get()));
    }

    @Test
    public void launchWithAStaleFileExpandsTheListFromTheArrays() throws Exception {
        // Two days old against a one-day maximum age, so the load fails as stale and the screen
        // falls back to starting an EXPAND.
        writeList(2 * DAY);
        Audio531045 activity = PlaylistTest.launch(host).get();
        host.deliver(started("LOAD"));
        host.deliver(started("EXPAND"));
        assertEquals(Arrays.asList("Single Shot", "Rapid Fire", "Reload"), PlaylistTest.shownTitles(activity));
    }

    @Test
    public void saveWritesTheLastListAndAFreshLoadReadsItBack() {
        // One array serves as files, titles and descriptions; the type words make the first track
        // an asset and the second remote.
        String[] tracks = {"tone_a.wav", "http://127.0.0.1/b.mp3"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", null)
                .withTracks(tracks, tracks, tracks, new String[] {"asset", "remote"});
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.create();
        // The current index and ALL_TRACKS are set away from their defaults so the checks after
        // reloading prove that both survived the save.
        playlist.setCurrentIndex(1);
        Audio531045_PlaylistManager.setLastPlaylist(playlist);
        host.deliver(intent("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(Playlist.hasSavedPlaylist(app));

        // Loading right after a save finds a file written just now, so the status is FRESH and the
        // broadcast carries the playlist id "saved".
        host.deliver(load(DAY));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = Audio531045_PlaylistManager.getLastPlaylist();
        assertEquals("saved", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(playlist.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    /**
     * Each call loads with a one-day maximum age and expects the failure reason in three places:
     * the NOT_LOADED broadcast's STATUS extra, the persisted status, and an empty last playlist.
     */
    private void assertNotLoaded(PlaylistStatus status) {
        host.deliver(load(DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", status);
        assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio531045_PlaylistManager.getLastPlaylist());
    }

    @Test
    public void aLoadWithoutAListSaysWhy() throws Exception {
        // One minute past the maximum age, so the file is read but rejected as STALE.
        writeList(DAY + 60000);
        assertNotLoaded(PlaylistStatus.STALE);
        // A timestamp of 1 is ancient, yet the test expects ERROR_LOADING rather than STALE: an
        // item without a uri is reported as a loading error.
        writeFile("{\"timestamp\":1,\"items\":[{\"title\":\"no uri\"}]}");
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
        // With no file at all the reason is NOT_FOUND.
        app.deleteFile(FILE);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandBuildsTheLastListFromTheArraysSavesItAndPlaysATrackWaitingForIt() {
        // A finished download's PLAY waits for its list, which is expanded as the screen does.
        String pkg = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.extra.";
        AudioService service = host.service(AudioService.class);
        // The PLAY is handed to the audio service before any list exists. Its PendingIntent wraps
        // a one-day load, and it names the track by its title, "Reload".
        service.onStartCommand(new Intent(service.playAction()).putExtra(pkg + "PLAYLIST_ID", "Audio531045/playlist_0")
                .putExtra(pkg + "TITLE", "Reload")
                .putExtra(pkg + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load(DAY), 0)), 0, 1);
        String[] trackIds = {"shot", "rapid", "reload"};
        // The last playlist holds only the track ids; the expansion fills in the items from the
        // arrays.
        Audio531045_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("Audio531045/playlist_0", trackIds).create());
        host.deliver(expand());
        // The expansion's broadcast arrives first, and the save's broadcast arrives last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Audio531045_PlaylistManager.getLastPlaylist();
        assertEquals("Reload", expanded.getItem(2).title);
        assertArrayEquals(trackIds, expanded.trackIds);
        // Playing with the title "Reload" shows that the pending PLAY was carried out once the
        // list it waited for had been expanded.
        assertTrue(service.isPlaying());
        assertEquals("Reload", service.getTitle());
    }

    @Test
    public void cancelStopsTheLoadQueuedBehindIt() throws Exception {
        writeList(0);
        Audio531045_PlaylistManager manager = host.service(Audio531045_PlaylistManager.class);
        // The CANCEL goes through onStartCommand, and the LOAD is then run with a direct
        // onHandleIntent call, so the cancel is already recorded when the load starts.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(load(DAY));
        // Runs the tasks queued on the main looper so the local broadcast is delivered before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        // The single broadcast carries the CANCELLED_LOADING reason in its STATUS extra, and no
        // playlist is left behind.
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio531045_PlaylistManager.getLastPlaylist());
    }
}
