package com.torvelio.azc;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the play modes. A screen builds it from its
 * four resource arrays (PlaylistBuilder); its playlist manager expands it on a worker thread and
 * keeps it as a JSON file in the app's files folder (PlaylistStorage).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the manager expands the playlist: from the screen's resource arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL), or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    public String id;
    public String name;
    /** The folder under assets/ that asset tracks are relative to; empty or null for assets/ itself. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** The tracks in the list's own order, which the rows show and a tap picks by position. */
    private final List<AudioItem> items;
    /** -1 when the playlist is empty. */
    private int currentIndex;
    /** With shuffle on, the play order: the tracks' indexes in a random order; made on first need. */
    private List<Integer> shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Sets up what shuffle() needs; any caller may call it first, more than once. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the arrays hold a track from the app's assets, which the manager expands and saves. */
    public static boolean hasLocalFiles(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.ASSET && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (same id), whatever its tracks; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, and the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !Objects.equals(shuffleOrder, other.shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order for shuffle, from the current track on; the tracks keep their
     * own order, and the current track stays current.
     */
    public void shuffle() {
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** Where the current track stands in the play order: the list's own, or with shuffle on a random one. */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder == null) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    /** The index of the track at a position of the play order. */
    private int playedAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Moves to the track before in the play order, from the first to the last; false when there is none. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        currentIndex = playedAt(position > 0 ? position - 1 : items.size() - 1);
        return true;
    }

    /**
     * Moves to the next track in the play order; false when there is none. MANUAL moves on, from
     * the last track to the first. COMPLETED follows repeatMode: ONE_TRACK stays on the track,
     * ALL_TRACKS wraps, OFF stops after the last track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = playPosition() + 1;
        if (next >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playedAt(next);
        return true;
    }

    /**
     * Builds a playlist. The screens fill it from their resource arrays; a manager fills it on its
     * worker thread, where cancel() from the main thread stops it between tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        /** A screen's builder; fromResources takes the context it reads from. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds one track per files entry; a row whose type is not asset, file or stream is left out. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                if (type != null) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            running = false;
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            built = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not built yet and not adding tracks right now. */
        public boolean isPending() {
            return !built && !running && !cancelled;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's files folder: id, name, folder, owner class
     * name, modes, current index and tracks. The manager opens the file on its worker thread,
     * checks timestamp (the file's save time), then reads the playlist; it cancels by setting
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistStorage {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the opened or written file was saved, in ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStorage() {
            this(null);
        }

        /** A storage that writes playlist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.READING);
            try {
                timestamp = context.getFileStreamPath(filename).lastModified();
                json = new JSONObject(readText(context.openFileInput(filename)));
                setState(LoaderState.IDLE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file, or null when cancelled while reading it. */
        public Playlist read(Context context) throws IOException {
            setState(LoaderState.READING);
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.Type.parse(string(track, "type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                p.ownerClassName = string(json, "ownerClassName");
                p.expandMode = mode(ExpandMode.class, string(json, "expandMode"));
                p.shuffleMode = mode(ShuffleMode.class, string(json, "shuffleMode"));
                p.repeatMode = mode(RepeatMode.class, string(json, "repeatMode"));
                p.currentIndex = json.optInt("currentIndex", p.currentIndex);
                setState(LoaderState.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist given to the constructor. A cancel does not stop a write. */
        public void write(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type != null ? item.type.typeName : null));
                }
                JSONObject out = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                        .put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null)
                        .put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null)
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Playlist not written", e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** A cancel from the main thread stays. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String string(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }

        private static <E extends Enum<E>> E mode(Class<E> type, String name) {
            return name != null ? Enum.valueOf(type, name) : null;
        }

        private static String readText(InputStream stream) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                stream.close();
            }
        }
    }
}
