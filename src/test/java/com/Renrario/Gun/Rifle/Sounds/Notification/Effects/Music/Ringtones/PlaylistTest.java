/*
 * Tests the Playlist cursor rules (advance, skipBack, repeat and shuffle), the parsing of track
 * type words, and the parcelling of AudioItem. It also provides static helpers that the other test
 * classes use to open the launcher screen and read it. Screen tests open Audio531045 through
 * launch(), then read its private playlist field by reflection and its rows from the RecyclerView.
 * Model tests build three-track playlists with the expander and call the cursor methods directly.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Opens the launcher screen as a user does, with the audio services left unbound. */
    static ActivityController<Audio531045> launch(TestHost host) {
        host.unbound();
        // setup() takes the activity through creation, start and resume, so its views are laid out
        // before the caller reads them.
        return Robolectric.buildActivity(Audio531045.class).setup();
    }

    /**
     * Only attached child views are read, so rows scrolled out of view are not returned. Each row
     * must contain a TextView with the id track_row_title.
     */
    static List<String> shownTitles(Audio531045 activity) {
        RecyclerView list = activity.recyclerView;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads the private "playlist" field by name, so renaming that field breaks these tests at run
     * time with NoSuchFieldException.
     */
    static Playlist playlistOf(Audio531045 activity) throws Exception {
        Field field = Audio531045.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /**
     * The same three names serve as files, titles and descriptions, and all three tracks are
     * assets.
     */
    private static Playlist threeTracks(RepeatMode repeat, ShuffleMode shuffle) {
        String[] tracks = {"a.wav", "b.wav", "c.wav"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", null)
                .withTracks(tracks, tracks, tracks, new String[] {"asset", "asset", "asset"});
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.create();
    }

    @Test
    public void nextAndPreviousWithoutPlaybackMoveTheCursorAsRepeatAndShuffleSay() throws Exception {
        Audio531045 activity = launch(new TestHost()).get();
        Playlist playlist = playlistOf(activity);
        int[] expected = {0, 1, 2, 2};   // repeat is OFF: the last track has no next
        // The first next lands on 0, so the screen's list opens with no current track; the fourth
        // next stays at 2.
        for (int index : expected) {
            activity.findViewById(R.id.next).performClick();
            assertEquals(index, playlist.getCurrentIndex());
        }
        // From 2, previous moves back to 1.
        activity.findViewById(R.id.prev).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        activity.findViewById(R.id.indicator_repeat).performClick();   // ONE_TRACK
        activity.findViewById(R.id.indicator_repeat).performClick();   // ALL_TRACKS
        // From 1 the first next reaches 2, and the second wraps to 0 because of ALL_TRACKS.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(0, playlist.getCurrentIndex());

        // Turning shuffle on puts the current track first in the shuffled order, and next then
        // follows that order.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(playlist.getCurrentItem(), playlist.shuffledItems.get(0));
        activity.findViewById(R.id.next).performClick();
        assertEquals(playlist.shuffledItems.get(1), playlist.getCurrentItem());
    }

    @Test
    public void oneTrackRepeatsACompletedTrackButAManualNextMovesOnAndWraps() {
        Playlist playlist = threeTracks(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(2);
        // With ONE_TRACK, a completed track stays at 2, but a manual advance moves on and wraps
        // from 2 to 0.
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void skipBackStopsAtTheFirstTrackUnlessRepeatWraps() {
        Playlist playlist = threeTracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // With no current track, nothing comes before it, so skipBack returns false.
        assertFalse(playlist.skipBack());   // no current track: nothing before it
        playlist.setCurrentIndex(0);
        assertFalse(playlist.skipBack());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, skipping back from the first track wraps to the last one, index 2.
        assertTrue(playlist.skipBack());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffledOrderBothWaysAndStopsAtItsEnd() {
        Playlist playlist = threeTracks(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        List<AudioItem> items = playlist.items;
        // The shuffled order is set by hand to items 1, 2, 0, so the expected indexes are known.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(items.get(1), items.get(2), items.get(0)));
        // Tracing the calls: from no track the cursor goes to index 1, then 2, then 0. A fourth
        // call returns false because repeat is OFF. skipBack then steps back through the order
        // from 0 to 2.
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));   // none yet: the first of the order
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.advance(AdvanceReason.COMPLETED));
        assertTrue(playlist.skipBack());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void trackTypeWordsGiveTheItemsTheirSource() {
        String[] types = {"asset", "local", "remote", "stream"};
        // One array of the four type words serves for every column, so item i gets source word i.
        Playlist playlist = new Playlist.PlaylistExpander("types", null).withTracks(types, types, types, types).create();
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isLocal());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).source.isLiveStream());
    }

    @Test
    public void anItemSurvivesTheParcel() {
        AudioItem item = new AudioItem("tone_a.wav", "Single Shot", "One tone.", AudioItem.Source.ASSET);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must return to 0 after writing, or createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.sameItem(item, copy));
        // The artist is set after construction and checked on its own, apart from the sameItem
        // comparison.
        assertEquals("Artist", copy.artist);
    }
}
