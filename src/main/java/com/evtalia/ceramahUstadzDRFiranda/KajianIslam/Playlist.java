/*
 * Holds an ordered list of AudioItem tracks and a cursor, currentIndex, that previous and advance
 * move through either index order or a shuffled order, wrapping only under ALL_TRACKS.
 * PlaylistExpander copies its fields and gathered tracks into a fresh Playlist on build.
 * PlaylistLoader writes the same fields to JSON and rebuilds them, so a field added to one of the
 * three must be added to all. The shuffle order is rebuilt lazily whenever the track count
 * changes, and the static Random is created on first use by checkState.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.content.res.Resources;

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
import java.util.Random;

/**
 * The tracks of one screen, with the cursor of the track in play and the shuffle and repeat modes.
 * A screen builds it with PlaylistExpander; its manager writes it to and reads it from a JSON file
 * in the app's private files with PlaylistLoader.
 */
public class Playlist {

    /** Names are stored in preferences (PLAYLIST_MODE) and read back with valueOf. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Names are stored in preferences (REPEAT_MODE) and read back with valueOf. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Shared by every playlist's shuffle. */
    private static Random random;

    /**
     * Compared by isSameAs, so an expanded list must keep its seed's id to count as the same list.
     */
    public String id;
    public String title;
    /** Asset folder of the tracks, e.g. "Audio628914/playlist_4". */
    public String folder;
    /**
     * Decides whether step walks shuffleOrder or plain index order; PlaylistLoader saves it by
     * name.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistLoader does not write this, so a list read from file starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata the managers carry from one version of the list to the next.
    public String description, author, category, language, link, artwork, source, iconUri;
    /**
     * These fields are copied one by one by PlaylistExpander.build and by PlaylistLoader's save
     * and read. Null ones are left out of the file, since JSONObject.put with null removes the
     * key, and come back null through optString's fallback.
     */
    public String baseDir, imageDir, iconDir, thumbDir, subfolder, baseUrl;
    public String audioFilePrefix, audioFileExtension, imageFilePrefix, imageFileExtension;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.read; no public method of Playlist
     * adds or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid index, and step only
     * assigns entries of the play order.
     */
    private int currentIndex = -1;
    /** Play order while shuffleMode is SHUFFLE, made by shuffle(). */
    private int[] shuffleOrder;

    /**
     * Package-private, so outside this package a list comes from PlaylistExpander.build or
     * PlaylistLoader.read.
     */
    Playlist() {
    }

    /**
     * True when any track comes from outside the app: such a list goes through its manager (loaded
     * from its saved file, expanded again on refresh). A list of bundled assets only cannot change
     * and is built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The two arrays are parallel: types needs at least as many entries as files, because
        // types[i] is read for every file.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // Stops at the first non-ASSET track. An empty files array gives false, so such a list
            // is built at once.
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the generator behind shuffle() exists before a list is handed on. */
    public static synchronized void checkState() {
        // Synchronized so the generator is created only once even when first shuffles race.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an index out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing. With 3 tracks,
        // setCurrentIndex(5) leaves -1, and the next step then goes to the head of the play order.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True for the current track, the one pause, stop and rewind act on. */
    public boolean isItemActionable(int index) {
        // With no current track this is false for every index, since -1 is never valid.
        return isValidIndex(index) && index == currentIndex;
    }

    /** This very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        // List.indexOf matches with AudioItem.equals, so this returns the first item equal to the
        // one given.
        return items.indexOf(item);
    }

    /** The first item with this uri, -1 when absent. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list, e.g. an expanded version of it. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two lists that both have a null id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isEqualTo(Object other) {
        // Identity only: a copy with the same tracks and fields is not equal, while
        // containsSameTracks compares content.
        return other == this;
    }

    /** The same tracks in the same places. */
    public boolean containsSameTracks(Playlist other) {
        // Different lengths fail at once. Otherwise tracks are compared pairwise by position, so
        // the same tracks in another order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order. The current track leads it, so what plays keeps playing. */
    public void shuffle() {
        checkState();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Every index appears once; for example, 4 tracks might shuffle to [3, 0, 2, 1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position. With current 2, [3, 0, 2, 1] becomes [3, 0, 1] and then [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // Its length equals the track count at this moment; step compares the two to know when to
        // reshuffle.
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    public void previous() {
        step(-1);
    }

    /** A manual advance moves on even while one track repeats. */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /**
     * Moves the cursor along the play order. With no current track it goes to the first; past
     * either end it wraps round only when all tracks repeat, otherwise it stays.
     */
    private void step(int direction) {
        // The order is made here on first use in SHUFFLE mode, and again whenever the track count
        // changed since, so orderAt never indexes past its end. Reshuffling keeps the current
        // track first.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size())) {
            shuffle();
        }
        int count = items.size();
        // An empty list leaves currentIndex untouched.
        if (count == 0) {
            return;
        }
        // Finds where the current track sits in the play order; in SEQUENTIAL mode that is
        // currentIndex itself.
        int position = -1;
        for (int i = 0; i < count; i++) {
            if (orderAt(i) == currentIndex) {
                position = i;
            }
        }
        // With no current track, or one not found in the order, the cursor starts at the head of
        // the play order whichever direction was asked.
        if (position == -1) {
            currentIndex = orderAt(0);
            return;
        }
        position += direction;
        // With 3 tracks at position 2, advance gives 3. Under OFF or ONE_TRACK the cursor stays on
        // the last track; under ALL_TRACKS, (3 + 3) % 3 = 0 wraps it to the first. previous from
        // position 0 gives -1, which wraps to (-1 + 3) % 3 = 2.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = (position + count) % count;
        }
        currentIndex = orderAt(position);
    }

    private int orderAt(int position) {
        // Maps a play-order position to a track index; in SHUFFLE mode shuffleOrder must match the
        // track count, which step makes sure of.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's private files. The file
     * records when it was saved (timestamp), which the managers compare with their max age.
     */
    public static class PlaylistLoader {

        /**
         * IDLE until first use. load moves from LOADING to LOADED and save from SAVING to SAVED,
         * while any error sets FAILED. CANCELLED is set only from outside.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while the worker loads. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Null in a loader made for loading; save reads the playlist from here.
         */
        private final Playlist playlist;
        /**
         * Set by a load that completes; read() decodes from it.
         */
        private JSONObject json;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Opens the file and reads when it was saved; read() then decodes the list.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            try {
                // A missing file throws FileNotFoundException, an IOException, which the catch
                // below marks FAILED before rethrowing.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel flag is checked after each 8 KiB chunk, so a cancel stops the
                    // reading within one chunk.
                    for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns quietly: json and timestamp keep what they held and the
                // state stays CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // save writes UTF-8, so the file is decoded the same way.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException here, which is reported as not a
                // playlist file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // The state only moves on when nothing changed it meanwhile; a cancel that arrives
            // after the last chunk leaves CANCELLED.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** Decodes the list that load() opened. */
        public Playlist read(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // optString with a null fallback turns keys that save left out, because the field
                // was null, back into null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                // These keys are required. A missing key throws JSONException and an unknown name
                // throws IllegalArgumentException from valueOf; both are reported as not a
                // playlist file.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.language = json.optString("language", null);
                result.link = json.optString("link", null);
                result.artwork = json.optString("artwork", null);
                result.source = json.optString("source", null);
                result.iconUri = json.optString("iconUri", null);
                result.baseDir = json.optString("baseDir", null);
                result.imageDir = json.optString("imageDir", null);
                result.iconDir = json.optString("iconDir", null);
                result.thumbDir = json.optString("thumbDir", null);
                result.subfolder = json.optString("subfolder", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.audioFilePrefix = json.optString("audioFilePrefix", null);
                result.audioFileExtension = json.optString("audioFileExtension", null);
                result.imageFilePrefix = json.optString("imageFilePrefix", null);
                result.imageFileExtension = json.optString("imageFileExtension", null);
                // playerState, currentIndex and the shuffle order are not in the file, so the
                // result starts Stopped, with no current track and no order.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    // uri and type are required for each entry; type is read back with
                    // TrackType.valueOf, matching the name that save wrote.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Marks FAILED; a successful read leaves the state as load set it.
                state = LoaderState.FAILED;
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            // One clock reading serves both the stamp written into the file and the timestamp
            // field set after the write.
            long now = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", now);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                // Enums are stored by name() so read can restore them with valueOf; renaming a
                // constant makes older files fail to read.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("language", playlist.language);
                out.put("link", playlist.link);
                out.put("artwork", playlist.artwork);
                out.put("source", playlist.source);
                out.put("iconUri", playlist.iconUri);
                out.put("baseDir", playlist.baseDir);
                out.put("imageDir", playlist.imageDir);
                out.put("iconDir", playlist.iconDir);
                out.put("thumbDir", playlist.thumbDir);
                out.put("subfolder", playlist.subfolder);
                out.put("baseUrl", playlist.baseUrl);
                out.put("audioFilePrefix", playlist.audioFilePrefix);
                out.put("audioFileExtension", playlist.audioFileExtension);
                out.put("imageFilePrefix", playlist.imageFilePrefix);
                out.put("imageFileExtension", playlist.imageFileExtension);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // Read back with AudioItem.TrackType.valueOf, so this name must match a
                    // constant of that enum.
                    entry.put("type", item.playbackType.name());
                    items.put(entry);
                }
                out.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name. The whole JSON text is
                // built first, so an encoding error fails before the file is opened.
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot encode playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Reached only after the file was written and closed. On any failure, timestamp keeps
            // its old value and the state is FAILED.
            timestamp = now;
            state = LoaderState.SAVED;
        }
    }

    /**
     * Builds a playlist from the screens' track arrays. A screen sets the folder (name), modes and
     * id and either adds its tracks at once (withResources) or builds the empty seed it hands to
     * its manager; the manager, on its worker thread, adds the tracks to a copy of the seed
     * (expand) while cancel() may come from the main thread.
     */
    public static class PlaylistExpander {

        /** Asset folder of the tracks; becomes Playlist.folder. */
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes Playlist.id. */
        public String playlistId;

        public String description, author, category, language, link, artwork, source, iconUri;
        public String baseDir, imageDir, iconDir, thumbDir, subfolder, baseUrl;
        public String audioFilePrefix, audioFileExtension, imageFilePrefix, imageFileExtension;

        /**
         * Set only by the constructor, so an expander made with the Context constructor always
         * builds a list with a null title.
         */
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because expand runs on a worker thread while the main thread
         * may read them or set cancelled.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Never reset: once cancelled, any later expand adds nothing.
         */
        private volatile boolean cancelled;

        /** Screen side: the screen sets the fields. */
        public PlaylistExpander(Context context) {
            // Leaves id and title null; the screen then sets playlistId and the other public
            // fields directly.
            this(null, null);
        }

        /** Manager side, from the id and title of the list being expanded. */
        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per entry of the parallel arrays; stops early when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true until build, while running is true only during the loop.
            started = true;
            running = true;
            try {
                // titles, descriptions and types need at least as many entries as files. An
                // unknown type name throws IllegalArgumentException from valueOf, which passes
                // through after finally clears running. Tracks added before a cancel are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Never null: with no tracks added it is the empty seed list. */
        public Playlist build() {
            // Tracks are added to a new list, so build may be called again and each result is
            // unaffected by the expander's later additions.
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.link = link;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.iconUri = iconUri;
            playlist.baseDir = baseDir;
            playlist.imageDir = imageDir;
            playlist.iconDir = iconDir;
            playlist.thumbDir = thumbDir;
            playlist.subfolder = subfolder;
            playlist.baseUrl = baseUrl;
            playlist.audioFilePrefix = audioFilePrefix;
            playlist.audioFileExtension = audioFileExtension;
            playlist.imageFilePrefix = imageFilePrefix;
            playlist.imageFileExtension = imageFileExtension;
            playlist.items.addAll(items);
            started = false;
            return playlist;
        }

        /** Between expand() and build(). */
        public boolean isStarted() {
            return started;
        }

        /** Inside expand(). */
        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // Only sets the flag; expand sees it before adding the next track.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
