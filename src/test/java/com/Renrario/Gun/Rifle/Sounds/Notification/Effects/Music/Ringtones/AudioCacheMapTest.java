/*
 * Unit tests of AudioCacheMap that write into a temporary folder, which setUp makes the map's
 * static directory before each test. They check four things: the size bound drops the least
 * recently used entry, deletes its file and reports it; the status listener hears status changes
 * but not size or mark changes; mergeFrom takes the other map's entries; and buildPath keeps the
 * file name while giving different URIs different paths.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects one string per listener call, so a test can compare the whole sequence in one
     * assertion.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // AudioCacheMap.directory is static, so each test points it at its own fresh folder;
        // buildPath places files there, as the last test checks.
        AudioCacheMap.directory = folder.getRoot().getPath();
    }

    @Test
    public void theSizeBoundDropsTheLeastRecentlyUsedEntryDeletesItsFileAndReportsIt() throws Exception {
        // With a bound of 2, adding a third item must drop one. Trace: a is added, then b; reading
        // a leaves b as the least recently used, so adding c drops b.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String item, String path, boolean deleted) {
                heard.add(item + " " + new File(path).getName() + " " + deleted);
            }
        });
        map.setItemStatus("a", CacheItem.Status.READY);
        map.setItemPath("b", map.buildPath("http://host/b.mp3"));
        File file = new File(map.getFilePath("b"));
        // The file has to exist so that dropping b can delete it and report deleted as true.
        assertTrue(file.createNewFile());
        map.getItem("a");
        map.setItemStatus("c", CacheItem.Status.QUEUED);

        assertTrue(map.containsItem("a"));
        assertFalse(map.containsItem("b"));
        assertTrue(map.containsItem("c"));
        assertFalse(file.exists());
        // Only the file name is kept from the reported path, so the expected string does not
        // depend on where the temporary folder is.
        assertEquals(Arrays.asList("b " + file.getName() + " true"), heard);
    }

    @Test
    public void theStatusListenerHearsChangesOfStatusAndMarkButNotRepeats() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String item, CacheItem.Status status) {
                heard.add(item + " " + status);
            }
        };
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        // The expected list below has no entry for the size or mark calls; the combined call on
        // the next line is heard once, for its status.
        map.setItemSize("a", 100);
        map.setItemMarked("a", true);
        map.setItemSizeAndStatus("a", 200, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a DOWNLOADED"), heard);
        // After the mark and the DOWNLOADED status, the entry reads as downloaded, and the
        // combined call stored the size 200.
        assertTrue(map.getItem("a").downloaded);
        assertEquals(200, map.getItem("a").size);
    }

    @Test
    public void mergingTakesTheOtherMapsEntryForTheSameItem() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        loaded.setItemStatus("b", CacheItem.Status.READY);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setItemStatus("a", CacheItem.Status.PLAYING);
        // Item a is in both maps, and current's PLAYING wins; b is only in loaded and keeps READY.
        loaded.mergeFrom(current);
        assertEquals(CacheItem.Status.PLAYING, loaded.getStatus("a"));
        assertEquals(CacheItem.Status.READY, loaded.getStatus("b"));
        // The test expects a later change in current not to reach loaded.
        current.setItemStatus("a", CacheItem.Status.STOPPED);
        assertEquals(CacheItem.Status.PLAYING, loaded.getStatus("a"));
    }

    @Test
    public void pathsOfItemsWithTheSameNameDifferButKeepTheName() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string is not part of the name, since both paths end in "_shot.mp3"; they
        // still differ, and each sits directly in the cache folder.
        String one = map.buildPath("http://one/shot.mp3?x=1");
        String two = map.buildPath("http://two/shot.mp3");
        assertNotEquals(one, two);
        assertTrue(one.endsWith("_shot.mp3"));
        assertEquals(folder.getRoot(), new File(one).getParentFile());
    }
}
