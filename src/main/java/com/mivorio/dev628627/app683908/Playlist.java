/*
 * Holds a page's tracks and play state, plus the two helpers that create and persist a list.
 * PlaylistExpander reads the page's parallel string arrays, replaces each .m3u or .pls entry with
 * the tracks it lists, and build turns the result into a Playlist whose play order is either the
 * list order or a shuffle of it. PlaylistFile writes a Playlist's fields and tracks as JSON to app
 * storage and reads them back into a new list. Both helpers work on a worker thread and can be
 * stopped from another through volatile flags. A Playlist keeps its items, a play-order map and
 * the current index, which previous and next move through.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A page's track list with its play order, current track and repeat and shuffle modes. It is
 * built by a PlaylistExpander from the page's four track arrays and kept in app storage by a
 * PlaylistFile.
 */
public class Playlist {
    /** The declaration order is stored as ordinals in preferences and must stay. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * repeatMode and shuffleMode are public and are read on every call to previous and next, so a
     * change takes effect at the next move; switching shuffleMode alone does not reshuffle order.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Starts as Stopped on every new list; PlaylistFile neither saves nor restores it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Asset folder of the page; an asset item's path is folder + "/" + uri. */
    public String folder = "";
    /**
     * id is all that isSameAs compares; build sets it to the expander's path.
     */
    public String id, title, creator, image, annotation, info;

    /**
     * Kept in the page's array order; currentIndex, getItem and the adapter's row positions all
     * index into this list, never into play order.
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /** Item indices in play order; used while shuffleMode is SHUFFLE. */
    private final ArrayList<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; every writer keeps it either -1 or a valid item index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Resets play order to the identity, e.g. three tracks give order [0, 1, 2]; build and load
     * call shuffle after this to get a random order.
     */
    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Same list identity, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, even against another list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same identity, the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Playlist other) {
        // Play order is not compared, so two different shuffles of the same list still count as
        // equal; sharesOrderWith checks order separately.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean sharesOrderWith(Playlist other) {
        // In SEQUENTIAL mode both orders are the identity, so this then holds for any two lists of
        // the same size.
        return other != null && order.equals(other.order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index with no item. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track rather than being kept, e.g. 5 on a
        // three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a caller's -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first match by isSameTrack, so among duplicate tracks the earliest index wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An exact, case-sensitive match; items with a null uri are skipped, so a null argument never
     * matches.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps the current item index to its place in play order: the same number when SEQUENTIAL, its
     * position in order when shuffled, e.g. order [2, 0, 1] with currentIndex 0 gives 1.
     */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * The inverse of playPosition: with order [2, 0, 1], position 0 gives item 2.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Moves back one track in play order; false at the start unless repeating all tracks. */
    public boolean previous() {
        // With no current track this is -2, so previous jumps to the last track under ALL_TRACKS
        // and fails otherwise.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            // Wraps to the last play position, which under SHUFFLE is order's last entry rather
            // than the last item.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves on one track in play order. A completed track is played again under ONE_TRACK; at the
     * end the list starts over under ALL_TRACKS, otherwise false is returned.
     */
    public boolean next(AdvanceReason reason) {
        // Checked first because the wrap to position 0 below would otherwise index an empty list.
        if (items.isEmpty()) {
            return false;
        }
        // The track stays current, and true tells the caller to play it again; a MANUAL advance
        // skips this and moves on even under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track playPosition is -1, so playback starts at the first track in play
        // order. Example: order [2, 0, 1], currentIndex 0, gives position 1, then 2, then item 1.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public void shuffle() {
        // Permutes only the play order; items and currentIndex stay the same, so the current track
        // keeps playing but its play position changes.
        Collections.shuffle(order);
    }

    /**
     * A memory barrier: lists are handed between a manager's worker thread and the main thread
     * through static fields, and are read in full after this.
     */
    static synchronized void syncState() {
    }

    /** True when the page's arrays hold an expandable entry, so the list needs its manager. */
    static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only indices present in both arrays are checked, and an entry with an empty file name
        // never counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a page's four track arrays. expand fetches each expandable entry (an
     * http(s) .m3u or .pls address) and puts its entries in its place; fromResources copies all
     * entries as they are. expand runs on a worker thread and cancel may come from another one.
     */
    public static class PlaylistExpander {
        /** The playlist id, e.g. "Audio207659/playlist_683908_628627_207659"; the folder is the part before '/'. */
        public String path;
        public String title, creator, image, annotation, info, ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Results are gathered in order; expand and fromResources both append, so calling both, or
         * one of them twice, adds the tracks again.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile because expand writes them on its worker thread, while cancel and the
         * state getters run on other threads.
         */
        private volatile boolean started, running, cancelled, failed;
        /**
         * The connection being read at the moment, kept so cancel can disconnect it and free a
         * worker blocked on the network; it is null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves path and title null; build then gives a list with a null id, which isSameAs never
         * matches.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: entry i takes its file, title, description and type from
         * index i of each, so the other arrays must be at least as long as files. Nothing is
         * fetched here, so an expandable entry stays a single track.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes),
                    descriptions = res.getStringArray(descriptionsRes), trackTypes = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(entry(files, titles, descriptions, trackTypes, i));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the loop so that isPending turns false at once, even for empty arrays.
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry; a cancelled run keeps the tracks
                // gathered so far, but build discards them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = entry(files, titles, descriptions, trackTypes, i);
                    if (entry.trackType.isExpandable()) {
                        addEntries(entry);
                    } else {
                        tracks.add(entry);
                    }
                }
            } catch (IOException e) {
                // One unreachable list stops the whole expansion, and build then returns null
                // rather than a partial list; errors caused by cancel's disconnect are neither
                // logged nor marked as failures.
                if (!cancelled) {
                    Log.w("PlaylistExpander", "Could not expand " + path, e);
                    failed = true;
                }
            } catch (RuntimeException e) {
                // cancel() disconnects under the worker, which some connections report this way
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // In finally so that isRunning turns false however the loop ends.
                running = false;
            }
            return this;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i) {
            // Indexes all four parallel arrays at i; fromName turns the type string into a
            // TrackType.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(trackTypes[i]));
        }

        /** Fetches a .pls or .m3u list and adds its entries; a negative length marks a live stream. */
        private void addEntries(AudioItem entry) throws IOException {
            // A malformed address throws MalformedURLException, which is an IOException, so it
            // fails the expansion the same way a network error does.
            URL base = new URL(entry.uri);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published before any blocking call so that cancel can reach it.
            connection = conn;
            try {
                // 15 seconds each: one limit for connecting and one for every blocking read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Any status other than 200 is treated as a failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                ArrayList<String> lines = new ArrayList<>();
                // Lines are trimmed once here so both parsers can match prefixes and the PLS
                // header exactly; a cancel stops reading at the next line.
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    lines.add(line.trim());
                }
                // Maps an entry number to {address, title, length}; TreeMap keeps numeric order,
                // so File10 comes after File2 and not before it.
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                // The text is read as PLS only when its first line is [playlist], in any letter
                // case; anything else is read as M3U.
                boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
                // Holds the title and length from an #EXTINF line until the address line it
                // describes arrives.
                String[] pending = new String[3];
                for (String line : lines) {
                    if (pls) {
                        // FileN=, TitleN= and LengthN= lines of entry N
                        int eq = line.indexOf('=');
                        String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                        int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                        // The offsets 4, 5 and 6 are the lengths of "file", "title" and "length".
                        String number = field == -1 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                        // Keys whose rest is not all digits, such as "filex", are ignored; an
                        // entry is created by whichever of its fields appears first.
                        if (field != -1 && number.matches("\\d+")) {
                            String[] values = entries.get(Integer.valueOf(number));
                            if (values == null) {
                                entries.put(Integer.valueOf(number), values = new String[3]);
                            }
                            values[field] = line.substring(eq + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<title> describes the next address
                        int comma = line.indexOf(',');
                        // Parsing starts after the 8-character tag: "#EXTINF:-1,Radio One" gives
                        // length "-1" and title "Radio One"; without a comma the whole rest is the
                        // length and the title stays null.
                        pending[2] = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        pending[1] = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any other non-comment line is an address; it takes the pending details,
                        // and entries are numbered from 1 in the order they are met.
                        pending[0] = line;
                        entries.put(entries.size() + 1, pending);
                        pending = new String[3];
                    }
                }
                for (String[] values : entries.values()) {
                    // A PLS entry with only a TitleN or LengthN line has no address and is
                    // dropped.
                    if (values[0] == null || values[0].length() == 0) {
                        continue;
                    }
                    // A negative length, e.g. "-1", marks a live stream and makes the track
                    // STREAM; any other length, or none, gives WEB.
                    boolean live = values[2] != null && values[2].startsWith("-");
                    // An empty or missing title falls back to the list entry's own title; the
                    // description always comes from the list entry.
                    String title = values[1] != null && values[1].length() > 0 ? values[1] : entry.title;
                    tracks.add(new AudioItem(new URL(base, values[0]).toString(), title, entry.description,
                            live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.WEB));
                }
            } finally {
                // Cleared before disconnecting so that a later cancel does not reach a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /** Null when the expansion was cancelled or an entry could not be fetched. */
        public Playlist build() {
            // Tracks gathered before a cancel or a failure are discarded, so callers get either
            // the whole list or nothing.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            int slash = path != null ? path.indexOf('/') : -1;
            // A path without a slash, or a null path, gives an empty folder.
            playlist.folder = slash >= 0 ? path.substring(0, slash) : "";
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // setItems copies the gathered tracks into the new list's own item list.
            playlist.setItems(tracks);
            // Shuffled once here; the order is not saved, so a list loaded from a file gets a
            // fresh one.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion in progress, also while it waits on the network. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because addEntries may set the field to null at any moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // False once expand has begun, even after it ends, and also false after a cancel that
            // came first.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist saved as JSON in app storage, with the time it was saved. load and save run on a
     * worker thread; state may be set to CANCELLED from another one, and stays so.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Other threads write CANCELLED straight into this field; every other change goes through
         * moveTo.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, read by load. */
        public long savedTimeMillis;
        /**
         * Set by the second constructor or by a successful load; save reads its fields, so it
         * needs a playlist.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Synchronized so that the check and the set happen as one step; once the state is
         * CANCELLED, no later call changes it.
         */
        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** A missing file throws FileNotFoundException; an unreadable one an IOException. */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB at a time and checks for a cancel before each read.
                    for (int n; state != LoaderState.CANCELLED && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without an error and leaves playlist and
                // savedTimeMillis untouched.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Decoded as UTF-8 to match the encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // A missing key falls back to null, or to "" for folder; org.json drops keys put
                // with a null value, so fields that save left out come back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", "");
                loaded.creator = json.optString("creator", null);
                loaded.image = json.optString("image", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.info = json.optString("info", null);
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException; both become the IOException below.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("tracks");
                ArrayList<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                loaded.setItems(tracks);
                // Neither play order nor the current track is saved: a shuffled list is
                // reshuffled, and no track is current.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                // Both results are assigned only after every field has parsed, so a failed load
                // leaves the earlier playlist and time in place.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("creator", playlist.creator);
                json.put("image", playlist.image);
                json.put("annotation", playlist.annotation);
                json.put("info", playlist.info);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                // Tracks are written in list order, not play order.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("trackType", item.trackType.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // The current clock time, which load reads back into savedTimeMillis.
                json.put("savedTimeMillis", System.currentTimeMillis());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only once the stream has closed without an error.
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Could not write playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
