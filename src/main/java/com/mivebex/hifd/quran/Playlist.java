/*
 * Keeps an audio screen's tracks, the current index, the repeat and shuffle settings and a
 * shuffled play order. It moves through them with next and previous. PlaylistExpander gathers
 * tracks from the four resource arrays, downloading M3U files for PLAYLIST entries, and build
 * turns the result into a Playlist, shuffling it when asked. PlaylistStore writes a Playlist to a
 * private JSON file, and after a successful load getPlaylist rebuilds one from that JSON. The
 * order array is followed only while its length equals the number of items; otherwise play is
 * sequential.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, the current track and the play order. The list keeps the order
 * of the resource arrays; shuffle changes only the play order that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: PLAYLIST entries are replaced by the tracks of the playlist file they name. */
    public enum ExpansionMode { AUTOMATIC }

    /**
     * Only TRACK_ENDED lets ONE_TRACK replay the current track. MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The asset folder of the screen; it tells the screens' playlists apart. */
    public String id;
    /** The class name of the screen that owns the playlist. */
    public String name;
    /** The folder that asset tracks are relative to. */
    public String folder;
    /**
     * Null when built by an expander made with the Context constructor, or when loaded from JSON
     * without an expansionMode key.
     */
    public ExpansionMode expansionMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore neither saves nor loads this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex and getPlaylist may set any value, so readers
     * check it with isValidIndex.
     */
    public int currentIndex = -1;
    /** playback position in the current track, in milliseconds */
    public int position;
    /** header data of a playlist, carried through expansion and storage */
    public String title, author, version, info, description, creator, location, publicationDate, language;
    public int headerEntryCount;
    /** the resource arrays the playlist was expanded from */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Package-private so that the expander and the store can fill it directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** play order while shuffled: order[k] is the list index played k-th */
    int[] order = new int[0];

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index outside 0..size-1, including -1, gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index is not checked here.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The same screen's playlist, perhaps in another version. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without an id count as
        // the same.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** Playlists are shared with the service and the managers hand them over on the main thread. */
    public static void verifyState() {
        // Throws when called from any thread other than the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("playlists are compared on the main thread");
        }
    }

    private boolean isShuffled() {
        // The length check keeps order from being read with indexes that no longer match the
        // items, for example after a load whose saved order has another length.
        return (shuffleMode == ShuffleMode.SHUFFLE) && (order.length == items.size());
    }

    private int trackAt(int step) {
        // Maps a position in the play order to a list index. Without a usable order, the position
        // is the index itself.
        return isShuffled() ? order[step] : step;
    }

    /** The place of the current track in the play order; a shuffled list gets an order first. */
    private int currentStep() {
        // A playlist set to SHUFFLE without a matching order gets one now, with the current track
        // first.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && !isShuffled()) {
            shuffle();
        }
        if (isShuffled()) {
            // Linear search for the current track. With order {2,0,1} and currentIndex 0 the step
            // is 1.
            for (int step = 0; step < order.length; step++) {
                if (order[step] == currentIndex) {
                    return step;
                }
            }
            // The current track is not in the order, so next starts from step 0.
            return -1;
        }
        // With no current track, -1 makes next begin at step 0, the first track.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Moves to the next track of the play order. A track that ended is played again when one
     * track repeats. Returns the new index, or -1 past the last track unless all tracks repeat.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeats the ended track only when one is current. With no current track it advances like
        // any other call.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: 3 tracks played in sequence with currentIndex 2 give step 3. With OFF or
        // ONE_TRACK, next returns -1 and leaves currentIndex at 2. With ALL_TRACKS it wraps to
        // step 0.
        int step = currentStep() + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = 0;
        }
        // currentIndex is only changed on a successful move, so a -1 return leaves the last track
        // current.
        currentIndex = trackAt(step);
        return currentIndex;
    }

    /** Moves to the previous track of the play order; from the first, to the last when all repeat. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, step becomes -2 and is treated like stepping back from the first
        // track.
        int step = currentStep() - 1;
        if (step < 0) {
            // Without ALL_TRACKS, going back from the first track stays on it instead of failing.
            step = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(step);
        return currentIndex;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Starts from every index 0..size-1, so each track appears in the order exactly once.
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            steps.add(i);
        }
        Collections.shuffle(steps);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value currentIndex. remove(int) would drop
            // whatever sits at that position. Example: with 4 tracks and currentIndex 2, a shuffle
            // [3,2,0,1] becomes [2,3,0,1].
            steps.remove(Integer.valueOf(currentIndex));
            steps.add(0, currentIndex);
        }
        // With no valid current track the order stays fully random. An empty list gives an empty
        // order.
        order = new int[steps.size()];
        for (int step = 0; step < order.length; step++) {
            order[step] = steps.get(step);
        }
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** True when both play the same tracks in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // A shuffled and a sequential playlist never share an order, even if their tracks happen
        // to line up.
        if ((other == null) || (other.size() != size()) || (other.isShuffled() != isShuffled())) {
            return false;
        }
        for (int step = 0; step < size(); step++) {
            // Compares the tracks position by position in each list's own play order, using
            // AudioItem.isSameAs.
            if (!getItem(trackAt(step)).isSameAs(other.getItem(other.trackAt(step)))) {
                return false;
            }
        }
        return true;
    }

    public String getUri(int index) {
        // An invalid index makes getItem return null, so this throws NullPointerException.
        return getItem(index).uri;
    }

    public int indexOfUri(String uri) {
        // Returns the first match in list order. A null uri matches a track whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when an entry of the arrays is a playlist file to expand. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArr);
        String[] files = resources.getStringArray(filesArr);
        // Only pairs present in both arrays are checked, so extra entries in the longer array are
        // ignored.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            // A PLAYLIST entry with an empty file path does not count as expandable.
            if ((AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
                    && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays. The screens fill it from their resources;
     * the playlist managers expand PLAYLIST entries on their worker thread.
     */
    public static class PlaylistExpander {
        /**
         * The state moves from PENDING to RUNNING to DONE. cancel can set CANCELLED at any point,
         * and DONE is not set after a cancel.
         */
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public String ownerClassName;
        public ExpansionMode expansionMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentIndex = -1;
        public int position;
        public String title, author, version, info, description, creator, location, publicationDate, language;
        public int headerEntryCount;
        public String[] files, titles, descriptions, trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel is called from another thread while expand polls isCancelled in
         * its loops.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set by any failed playlist file. Later entries are still added, but build then returns
         * null.
         */
        private boolean failed;

        /**
         * Leaves path, the owner and expansionMode null. With no AUTOMATIC mode, PLAYLIST entries
         * are added as plain tracks.
         */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist's id and name, expanding automatically. */
        public PlaylistExpander(String id, String name) {
            // The id also becomes the playlist's folder in build.
            this.path = id;
            this.ownerClassName = name;
            this.expansionMode = ExpansionMode.AUTOMATIC;
        }

        public PlaylistExpander fromResources(Context context, int filesArr, int titlesArr,
                int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            // The four arrays must be in step. Each is indexed by the position in the files array,
            // so a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException.
            return expand(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /**
         * Adds a track for each entry. With AUTOMATIC expansion a PLAYLIST entry is fetched and
         * replaced by its tracks; a failed fetch makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = ExpanderState.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // The cancel check runs before each entry, so a cancel stops adding tracks at the next
            // entry.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                if ((type == AudioItem.TrackType.PLAYLIST) && (expansionMode == ExpansionMode.AUTOMATIC)) {
                    try {
                        // The tracks of the file take the place of the single PLAYLIST entry, in
                        // file order, all sharing the entry's description.
                        addPlaylistFile(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // A cancel during expansion leaves the state CANCELLED, so build returns null.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** Reads an M3U file: "#EXTINF:seconds,title" lines name the address on the next line. */
        private void addPlaylistFile(String address, String description) throws IOException {
            URL base = new URL(address);
            // No response code is checked here. For an error status, HttpURLConnection's
            // getInputStream throws IOException, which counts as a failed file.
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                int duration = 0;
                // Lines such as "#EXTM3U" or other "#" comments are skipped, as are blank lines.
                for (String line; ((line = reader.readLine()) != null) && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For "#EXTINF:123,Sura" the text before the comma, "123", gives 123000 ms
                        // and the title "Sura". A length of -1 becomes 0. A line without a comma
                        // or without a number throws, and the catch below turns that into
                        // IOException.
                        duration = Math.max(0, Integer.parseInt(line.substring(8, comma).trim())) * 1000;
                        title = line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        // An address without a preceding #EXTINF line is titled by its own URI and
                        // gets duration 0.
                        AudioItem item = new AudioItem((title != null) ? title : uri, description, uri,
                                AudioItem.TrackType.REMOTE);
                        item.duration = duration;
                        items.add(item);
                        // Clearing title and duration keeps one #EXTINF line from applying to the
                        // address after the one it describes.
                        title = null;
                        duration = 0;
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException("bad playlist file " + address, e);
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        /** The playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            // A cancelled or failed expansion yields no playlist, even if some tracks were
            // collected.
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = ownerClassName;
            playlist.folder = path;
            playlist.expansionMode = expansionMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            // A saved index outside the collected tracks becomes -1, so a playlist file that now
            // has fewer tracks starts with none current.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.position = position;
            playlist.title = title;
            playlist.author = author;
            playlist.version = version;
            playlist.info = info;
            playlist.description = description;
            playlist.creator = creator;
            playlist.location = location;
            playlist.publicationDate = publicationDate;
            playlist.language = language;
            playlist.headerEntryCount = headerEntryCount;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The shuffle runs after items and currentIndex are set, so the current track is first
            // in the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or loads one. A missing file gives
     * FileNotFoundException.
     */
    public static class PlaylistStore {
        /**
         * The state moves from PENDING to RUNNING to DONE or FAILED. A CANCELLED state is never
         * overwritten by finish.
         */
        public enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can read or set it while load or save runs.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** when the loaded playlist was saved, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        private void finish(PlaylistStoreState end) {
            // Keeps a cancel made during load or save from being replaced by the outcome.
            if (state != PlaylistStoreState.CANCELLED) {
                state = end;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            // openFileInput throws FileNotFoundException, an IOException, when the file is
            // missing, which marks the store FAILED.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is collected before decoding, so a UTF-8 character split across
                // two 4096-byte reads still decodes correctly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key fails as a JSONException and is rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
                finish(PlaylistStoreState.DONE);
            } catch (JSONException e) {
                finish(PlaylistStoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Needs a successful load first, because json is set only there.
            try {
                Playlist p = new Playlist();
                // optString with a null fallback turns a missing key, written by save for a null
                // value, back into null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                // save leaves the key out when the mode is null, so it is read only when present.
                if (json.has("expansionMode")) {
                    p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                }
                // An unknown enum name throws IllegalArgumentException, which is rethrown below as
                // IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.position = json.getInt("position");
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.version = json.optString("version", null);
                p.info = json.optString("info", null);
                p.description = json.optString("description", null);
                p.creator = json.optString("creator", null);
                p.location = json.optString("location", null);
                p.publicationDate = json.optString("publicationDate", null);
                p.language = json.optString("language", null);
                p.headerEntryCount = json.getInt("headerEntryCount");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("title"), t.getString("description"),
                            t.getString("uri"), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    item.duration = t.getInt("duration");
                    p.items.add(item);
                }
                // The order is restored as saved. If its length does not match the items, the
                // playlist plays in sequence.
                JSONArray steps = json.getJSONArray("order");
                p.order = new int[steps.length()];
                for (int step = 0; step < p.order.length; step++) {
                    p.order[step] = steps.getInt(step);
                }
                // The index is not checked against the items here.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            // MODE_PRIVATE replaces any earlier file with the same name.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject j = new JSONObject();
                // The save time is read back by load into timestamp.
                j.put("timestamp", System.currentTimeMillis());
                // org.json's put removes the key for a null value, so null fields are absent from
                // the file. getPlaylist reads them with optString or has for that reason.
                j.put("id", playlist.id);
                j.put("name", playlist.name);
                j.put("folder", playlist.folder);
                // The enum is stored through its string form, which for a plain enum is its name,
                // and read back with valueOf.
                j.put("expansionMode", playlist.expansionMode);
                j.put("repeatMode", playlist.repeatMode.name());
                j.put("shuffleMode", playlist.shuffleMode.name());
                j.put("currentIndex", playlist.currentIndex);
                j.put("position", playlist.position);
                j.put("title", playlist.title);
                j.put("author", playlist.author);
                j.put("version", playlist.version);
                j.put("info", playlist.info);
                j.put("description", playlist.description);
                j.put("creator", playlist.creator);
                j.put("location", playlist.location);
                j.put("publicationDate", playlist.publicationDate);
                j.put("language", playlist.language);
                j.put("headerEntryCount", playlist.headerEntryCount);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("duration", item.duration));
                }
                j.put("items", tracks);
                JSONArray steps = new JSONArray();
                // Saved even when empty or stale. getPlaylist restores it as it is.
                for (int step : playlist.order) {
                    steps.put(step);
                }
                j.put("order", steps);
                // The whole document is built before writing, so only complete JSON is written to
                // the stream.
                out.write(j.toString().getBytes("UTF-8"));
                finish(PlaylistStoreState.DONE);
            } catch (JSONException e) {
                finish(PlaylistStoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistStoreState.FAILED);
                throw e;
            }
        }
    }
}
