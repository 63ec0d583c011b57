/*
 * Robolectric tests of the audio cache as the screen and the other services drive it. setUp
 * registers both cache keys with null, takes the service from TestHost, and listens on the local
 * broadcast manager for five result broadcasts. It also starts a StubServer that serves one sound
 * file and one HTML page. Tests send intents through host.deliver or call the service directly,
 * then pump the host; downloads finish on another thread, so they wait for a broadcast with await.
 * The helpers write cache files with AudioCacheSaver or build a cached entry by hand.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * The audio cache as the app runs it: the screen binds AudioCacheService; downloads come from a
 * StubServer on 127.0.0.1; TestHost runs the loader, saver and downloader services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the service's intent actions, broadcast actions and extras; each full name in
     * these tests is this prefix plus a suffix.
     */
    private static final String PKG = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * The two cache file names in the app's files directory. The tests expect the screen to make
     * KEY the current cache, merge the entries of OLD once and then delete OLD.
     */
    private static final String KEY = "audio_cache.dat";
    private static final String OLD = "Audio531045_cache.dat";

    private TestHost host;
    private AudioCacheService service;
    private StubServer server;
    /**
     * The last part of each received broadcast action, in order of arrival, such as "DOWNLOADED"
     * or "SAVED".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The registry is static, so it outlives a test in the same sandbox.
        AudioCacheService.registerCache(KEY, null);
        // Both keys are registered with null, since tests below load OLD as well as KEY.
        AudioCacheService.registerCache(OLD, null);
        host = new TestHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five result actions.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so a full action name ending in ".SAVED" is
                // stored as "SAVED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The server's folder holds a small file that starts with RIFF and an HTML sign-in page,
        // used for the success case and the error case.
        File served = new File(host.app.getCacheDir(), "served");
        served.mkdirs();
        write(new File(served, "shot.wav"), "RIFF-shot");
        write(new File(served, "page.html"), "<html>Sign in</html>");
        // Tests get each file's address from server.url rather than a fixed port.
        server = StubServer.start(0, null, served);
        host.pump();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openingTheScreenSwitchesToTheCacheFileMergesTheOldOneOnceAndSyncs() throws Exception {
        // Both files hold one downloaded entry whose recorded file does not exist; see save.
        save(KEY, "tone_a.wav");
        save(OLD, "http://127.0.0.1/old.mp3");
        // Opening the screen is expected to switch the service to KEY, load tone_a.wav as
        // downloaded, take in OLD's entry and delete OLD.
        ActivityController<Audio531045> first = Robolectric.buildActivity(Audio531045.class).setup();
        host.pump();
        assertEquals(KEY, service.currentKey);
        assertTrue(service.getItem("tone_a.wav").downloaded);
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        first.pause().stop();

        // OLD is written again after the merge; the next opening is expected to ignore it, because
        // the merge happens once.
        save(OLD, "http://127.0.0.1/later.mp3");
        Robolectric.buildActivity(Audio531045.class).setup();
        host.pump();
        assertFalse(service.isCached("http://127.0.0.1/later.mp3"));
        // The sync task of this opening found the recorded file of tone_a.wav missing.
        assertFalse(service.getItem("tone_a.wav").downloaded);
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderMarksAndSavesThenAnswersAlreadyInCache() throws Exception {
        // Makes KEY the current cache, so that the saved result can be read back from KEY's file
        // below.
        service.setCurrentCache(KEY, false);
        host.pump();
        String uri = server.url("/shot.wav");
        host.deliver(cacheIntent("DOWNLOAD", uri));
        // The test waits for SAVED and then also expects DOWNLOADED among the events.
        await("SAVED");
        assertTrue(events.contains("DOWNLOADED"));
        File file = new File(service.getCachedPath(uri));
        // The file must sit directly in the service's cache directory and hold exactly the served
        // bytes.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals("RIFF-shot", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // Reads KEY's file back from disk, which shows the save reached it.
        assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath(KEY)).getItem(uri).downloaded);
        // The download notification is gone once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        // A second request for the same URI is expected to answer with ALREADY_IN_CACHE alone,
        // start no further service and show no foreground notification.
        host.deliver(cacheIntent("DOWNLOAD", uri));
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        // The server answers this path with an HTML page. The download is expected to end in
        // ERROR, leave the entry not downloaded and leave no file at the path that buildPath
        // gives.
        String uri = server.url("/page.html");
        host.deliver(cacheIntent("DOWNLOAD", uri));
        await("ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.cache.buildPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineADownloadIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false at once: no service starts, nothing
        // enters the cache and no foreground notification is ever shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = server.url("/shot.wav");
        assertFalse(service.download(uri));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(service.isCached(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = server.url("/shot.wav");
        // cached writes the file and records it as downloaded without a real download.
        File file = cached(service, uri);
        host.deliver(cacheIntent("DELETE", uri));
        // No wait comes before this check, so DELETED must already have been broadcast when
        // deliver returns.
        assertEquals(Arrays.asList("DELETED"), events);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        // After the deletion the entry stays in the map, with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheEntriesBack() throws Exception {
        // A second service instance, made apart from the host, stands for the earlier process; its
        // current cache is KEY.
        ServiceController<AudioCacheService> before = Robolectric.buildService(AudioCacheService.class).create();
        before.get().setCurrentCache(KEY, false);
        host.pump();
        String uri = server.url("/shot.wav");
        File file = cached(before.get(), uri);
        // The saved position of 1500 ms is expected to survive the save and the load.
        before.get().setSavedPosition(uri, 1500);
        // SAVE_CACHE goes straight to this instance, which writes its map; the test then expects
        // SAVED.
        before.get().onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 1);
        host.pump();
        assertTrue(events.contains("SAVED"));
        // The process ends: the service and the static registry are gone.
        before.destroy();
        host.pump();
        // As in setUp, KEY is registered with null again before the host's service loads it.
        AudioCacheService.registerCache(KEY, null);

        // The LOAD_CACHE below carries no file name, so the test sets currentKey to KEY first.
        service.currentKey = KEY;
        host.deliver(cacheIntent("LOAD_CACHE", null));
        host.pump();
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1500, item.position);
        // The loaded entry keeps the same file path it had before the save.
        assertEquals(file.getPath(), service.getCachedPath(uri));

        // A load of another file makes its entries current, and that file can be loaded again.
        for (String other : new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}) {
            // Each pass rewrites OLD with a different URI; in the second pass OLD is already
            // current, and the test expects it to be read again.
            save(OLD, other);
            host.deliver(cacheIntent("LOAD_CACHE", null).putExtra(PKG + "extra.FILENAME", OLD));
            host.pump();
            assertEquals(OLD, service.currentKey);
            assertTrue(service.isCached(other));
        }
    }

    @Test
    public void theScreensMenuDownloadsRewindsAndDeletesATrack() throws Exception {
        String uri = server.url("/shot.wav");
        // A one-track playlist of the served file, given to AudioService before the screen opens.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistId = "Audio531045/playlist_0";
        expander.setTracks(new String[] {uri}, new String[] {"Shot"}, new String[] {""}, new String[] {"remote"});
        host.service(AudioService.class).setPlaylist(expander.build());
        Audio531045 activity = Robolectric.buildActivity(Audio531045.class).setup().get();
        host.pump();

        // The menu items differ only by group id. The test expects 12 to lead to DOWNLOADED, 18 to
        // set the saved position to 0 and 19 to delete the file.
        activity.onContextItemSelected(menuItem(12));
        await("DOWNLOADED");
        File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());

        service.setSavedPosition(uri, 1500);
        activity.onContextItemSelected(menuItem(18));
        assertEquals(0, service.getItem(uri).position);

        activity.onContextItemSelected(menuItem(19));
        host.pump();
        assertTrue(events.contains("DELETED"));
        assertFalse(file.exists());
    }

    /** Pumps until the service has broadcast the event; the downloader runs on its own thread. */
    private void await(String event) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; if the event has not come by then, the
        // assertion fails and shows the events seen so far.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            host.pump();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains(event));
    }

    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // The FROM_URI extra is added only when a URI is given; LOAD_CACHE and SAVE_CACHE pass
        // none.
        return uri == null ? intent : intent.putExtra(PKG + "extra.FROM_URI", uri);
    }

    private static RoboMenuItem menuItem(int group) {
        // Only the group id matters to the screen's menu handling in these tests; the item id
        // stays 0.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        return item;
    }

    /** A downloaded file of uri in the cache folder, recorded in the service's current map. */
    private static File cached(AudioCacheService cacheService, String uri) throws IOException {
        File file = new File(cacheService.cache.buildPath(uri));
        file.getParentFile().mkdirs();
        write(file, "RIFF-shot");
        // The path is set on the map itself, before the mark and the status go through the
        // service.
        cacheService.cache.setItemPath(uri, file.getPath());
        cacheService.setItemMarked(uri, true);
        cacheService.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    /** A cache file with one downloaded entry whose recorded file does not exist. */
    private void save(String name, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // "gone.wav" is never written, so the entry's recorded file is missing, and a sync is
        // expected to clear the downloaded flag.
        map.setItemPath(uri, "gone.wav");
        map.setItemMarked(uri, true);
        map.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(host.app.getFileStreamPath(name), map, null);
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
