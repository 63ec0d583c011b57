/*
 * Tests the track info lookups by calling them directly, with no activity.
 * RemoteTrackInfoTask.parse turns a status page into a StreamInfo, and StreamInfo.empty() is the
 * one result expected for any page it can't read. RemoteTrackInfoTask.doInBackground is run
 * against a local StubServer, and FileTrackInfoTask.doInBackground reads tags that
 * ShadowMediaMetadataRetriever was given beforehand.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * The rules of the track info lookups: the 7.html status line, the stream server's failures,
 * and the tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StubServer server;

    @After
    public void tearDown() {
        // Only the network tests start a server; stopping it frees its port for the next test.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statusLineGivesSixNumbersAndATitleThatMayHoldCommas() {
        StreamInfo info = RemoteTrackInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><BODY> 3, 0 ,7,50,2,64,Tom, Dick & Harry - Live</BODY></HTML>");

        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Tom, Dick & Harry - Live", info.getNowPlaying());
        // A trailing comma with nothing after it gives an empty title, not a missing one.
        assertEquals("", RemoteTrackInfoTask.parse("<body>3,1,7,50,2,64,</body>").getNowPlaying());
    }

    @Test
    public void aPageThatIsNoStatusLineGivesTheEmptyInfo() {
        // Without a body element, the numbers alone are not enough.
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse("3,1,7,50,2,64,Song"));
        // Five numbers are one short of the six needed before the title.
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse("<body>3,1,7,50,2</body>"));
        // A field that doesn't parse as a number rejects the whole line.
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse("<body>3,1,seven,50,2,64,Song</body>"));
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse(null));
    }

    @Test
    public void statusPageIsAskedOfTheStreamsHostWhateverItsPath() throws Exception {
        // The stub answers the status line only at /7.html, so this passes only if the lookup asks
        // the host's /7.html and ignores the stream's own path and query.
        server = StubServer.start(0, "5,1,6,10,4,96,News", null);

        StreamInfo info = lookUp(server.url("/stream/live.mp3?x=1"));

        assertEquals(5, info.currentListeners);
        assertEquals("News", info.getNowPlaying());
    }

    @Test
    public void aServerWithoutAStatusPageOrAStreamThatIsNotHttpGivesTheEmptyInfo() throws Exception {
        server = StubServer.start(0, null, null);

        // Started without a status line, the stub answers /7.html with 404.
        assertSame(StreamInfo.empty(), lookUp(server.url("/live")));
        assertSame(StreamInfo.empty(), lookUp("ftp://127.0.0.1:" + server.port() + "/live"));
        assertSame(StreamInfo.empty(), lookUp("not a uri"));
    }

    @Test
    public void aFileUriIsReadFromItsPath() {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/shot.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Armory");

        TrackInfo info = new FileTrackInfoTask(null).doInBackground("file:///sdcard/Music/shot.mp3");

        assertEquals("Armory", info.getAlbum());
        assertEquals("", info.getArtist());
        assertEquals("", info.getYear());
    }

    @Test
    public void aFileThatCannotBeReadGivesNoTrackInfo() {
        // The retriever throws for this data source, and the task answers null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not media"));

        assertNull(new FileTrackInfoTask(null).doInBackground("/sdcard/broken.mp3"));
    }

    private static StreamInfo lookUp(String uri) {
        return new RemoteTrackInfoTask(null).doInBackground(uri);
    }
}
