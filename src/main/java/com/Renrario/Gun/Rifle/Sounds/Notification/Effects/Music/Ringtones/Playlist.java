package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list and the cursor on the track that plays (or played) last. The rules of
 * what comes next live here: see {@link #advance(AdvanceReason)} and {@link #skipBack()}.
 */
public class Playlist {

    private static final String FILENAME = "Audio531045_playlist.json";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the track ended by itself.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String type;
    /**
     * The assets sub-folder of the asset tracks, or null or "" for the assets folder itself.
     */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode: the items in another order.
     */
    public List<AudioItem> shuffledItems;
    /**
     * The ids of the tracks: the file entries they were built from, unless the expander was
     * given others. fileIds are the file entries themselves.
     */
    public String[] trackIds;
    public String[] fileIds;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the list that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        description = read.description;
        type = read.type;
        folder = read.folder;
        items = read.items;
        trackIds = read.trackIds;
        fileIds = read.fileIds;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        currentIndex = read.currentIndex;
    }

    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(FILENAME).exists();
    }

    /**
     * A list that the audio service holds is changed on the main thread only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index in items of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two copies of one list match: the same id.
     */
    public boolean matches(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * Pause, stop and rewind act on the current track only.
     */
    public boolean canControl(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves the cursor to the track before the current one in the play order. At the first track
     * it wraps to the last one unless repeat is OFF. Without a current track there is nothing
     * before it.
     *
     * @return false when the cursor did not move
     */
    public boolean skipBack() {
        return step(-1);
    }

    /**
     * Moves the cursor to what plays next. ONE_TRACK replays the track that COMPLETED; a MANUAL
     * advance under ONE_TRACK moves on as under ALL_TRACKS, because the user asked for another
     * track. After the last track ALL_TRACKS (and ONE_TRACK, MANUAL) wrap to the first one and
     * OFF stops. Without a current track, the first track of the play order is next. SHUFFLE
     * follows shuffledItems; the cursor stays an index into items.
     *
     * @return false when nothing is next (playback stops); the cursor then stays
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Makes a new play order for SHUFFLE that starts with the current track, so that every other
     * track follows it once.
     */
    public void shuffle() {
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
        AudioItem current = getCurrentItem();
        if (current != null) {
            shuffledItems.remove(current);
            shuffledItems.add(0, current);
        }
    }

    private boolean step(int delta) {
        List<AudioItem> order = items;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            order = shuffledItems;
        }
        int size = order.size();
        if (!isValidIndex(currentIndex)) {
            if (delta < 0 || size == 0) {
                return false;
            }
            currentIndex = items.indexOf(order.get(0));
            return true;
        }
        int position = order.indexOf(items.get(currentIndex)) + delta;
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + size) % size;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    private void read(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        type = json.optString("type", null);
        folder = json.optString("folder", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                    object.optString("description", null), AudioItem.Source.valueOf(object.getString("source")));
            item.artist = object.optString("artist", null);
            item.album = object.optString("album", null);
            item.year = object.optString("year", null);
            items.add(item);
        }
        trackIds = strings(json.optJSONArray("trackIds"));
        fileIds = strings(json.optJSONArray("fileIds"));
        shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("type", type);
        json.put("folder", folder);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject object = new JSONObject();
            object.put("uri", item.uri);
            object.put("title", item.title);
            object.put("description", item.description);
            object.put("source", item.source.name());
            object.put("artist", item.artist);
            object.put("album", item.album);
            object.put("year", item.year);
            array.put(object);
        }
        json.put("items", array);
        if (trackIds != null) {
            json.put("trackIds", new JSONArray(Arrays.asList(trackIds)));
        }
        if (fileIds != null) {
            json.put("fileIds", new JSONArray(Arrays.asList(fileIds)));
        }
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        return json;
    }

    private static String[] strings(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * Builds a list from the track resource arrays: files, titles, descriptions and track type
     * words ("asset", "local", "remote", "stream").
     */
    public static class PlaylistExpander {

        /**
         * PENDING to RUNNING to FINISHED or CANCELLED is the run of {@link #create()};
         * FROM_RESOURCES, the value of expanderState, says the tracks come from resource arrays.
         */
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED, FROM_RESOURCES }

        public String playlistId;
        public String name;
        public String description;
        public String type;
        public String[] trackIds;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Where the tracks come from and who asked; the resource arrays are the only source.
         */
        public ExpanderState expanderState = ExpanderState.FROM_RESOURCES;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public String sourceActivity;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String playlistId, String[] trackIds) {
            this.playlistId = playlistId;
            this.trackIds = trackIds;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            withTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * The four arrays are parallel: entry i of each describes track i.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            return create();
        }

        /**
         * @return the new list, or null when the expander was cancelled
         */
        public Playlist create() {
            if (isStopped()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.type = type;
            for (int i = 0; i < files.length; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.sourceOf(trackTypes[i])));
            }
            playlist.fileIds = files;
            playlist.trackIds = trackIds != null ? trackIds : files;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (isStopped()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isStopped() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Saves a list to, or loads one from, a JSON file in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the list was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the list; a loader cancelled before the end leaves it unread.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or isn't a saved list
         */
        public void load(Context context, String filename) throws IOException {
            if (isStopped()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                }
                if (isStopped()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.read(json);
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                out.write(playlist.toJson(now).toString().getBytes("UTF-8"));
                timestamp = now;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.FINISHED;
        }

        /**
         * @return true when the loader was cancelled
         */
        public boolean isStopped() {
            return state == LoaderState.CANCELLED;
        }
    }
}
