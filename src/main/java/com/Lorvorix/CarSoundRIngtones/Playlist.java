/*
 * Holds a playlist's text fields and its list of AudioItem tracks, and gives two ways to fill one.
 * PlaylistStore writes a playlist to a private app file as a single JSON object and reads it back
 * into a new Playlist. Its load and save also step a volatile state field, which another thread
 * may set to CANCELLED. PlaylistExpander collects fields and tracks from parallel arrays and then
 * copies them into a new Playlist in build. Both classes check for cancellation between steps
 * rather than interrupting them.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistStore saves one to and loads one from a private
 * file; PlaylistExpander builds one from arrays of track files, titles, descriptions and types.
 * Both may be cancelled from another thread, and then end without an exception.
 */
public class Playlist {

    /**
     * Any of these fields may be null; save leaves a null field out of the JSON, and load reads a
     * missing key back as null.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String imageUri;
    public String category;
    public String metadata;
    public String extras;
    public String options;
    public String settings;
    /**
     * Final, so a playlist keeps one list for its whole life; load and build fill it through add
     * and addAll.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /** Saves a playlist as one line of JSON, with the time it was saved, and loads it back. */
    public static class PlaylistStore {

        /**
         * This class never sets CANCELLED itself. It only reads that state, so cancellation comes
         * from whoever writes the public state field. FAILED is reached only from load's JSON
         * error.
         */
        public enum FileState { PENDING, LOADING, SAVING, DONE, CANCELLED, FAILED }

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the next enter or loop
         * check.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Holds the playlist passed to the constructor, or the one built by a load that got past
         * its tracks loop.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves to next unless cancelled meanwhile. */
        private boolean enter(FileState next) {
            // Once CANCELLED, no later step can move the store out of that state, so a DONE or
            // FAILED after a cancel is dropped.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isPending() { return state == FileState.PENDING; }
        public boolean isStarted() { return state != FileState.PENDING; }
        public boolean isRunning() { return isLoading() || isSaving(); }
        public boolean isLoading() { return state == FileState.LOADING; }
        public boolean isSaving() { return state == FileState.SAVING; }
        public boolean isCancelled() { return state == FileState.CANCELLED; }
        public boolean isFailed() { return state == FileState.FAILED; }
        public boolean hasFailed() { return isFailed(); }

        /** A missing file throws FileNotFoundException; a file that is not a playlist fails. */
        public void load(Context context, String filename) throws IOException {
            // The file is opened before the cancel check, so a missing file throws even if the
            // store was already cancelled.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), UTF_8));
            try {
                if (!enter(FileState.LOADING)) {
                    return;
                }
                // The whole object must sit on the first line. For an empty file, readLine gives
                // null and String.valueOf turns it into "null", which JSONObject rejects, so the
                // store ends FAILED.
                JSONObject o = new JSONObject(String.valueOf(reader.readLine()));
                Playlist loaded = new Playlist();
                loaded.id = o.optString("id", null);
                loaded.name = o.optString("name", null);
                loaded.title = o.optString("title", null);
                loaded.author = o.optString("author", null);
                loaded.description = o.optString("description", null);
                loaded.imageUri = o.optString("imageUri", null);
                loaded.category = o.optString("category", null);
                loaded.metadata = o.optString("metadata", null);
                loaded.extras = o.optString("extras", null);
                loaded.options = o.optString("options", null);
                loaded.settings = o.optString("settings", null);
                JSONArray tracks = o.getJSONArray("tracks");
                // Cancellation is checked before each track. If it is cancelled after two of five
                // tracks, those two are kept, the code below still runs, and enter leaves the
                // state at CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(t.optString("title", null), t.optString("location", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                // A missing timestamp throws JSONException and ends in FAILED after all tracks
                // have been read.
                timestamp = o.getLong("timestamp");
                // Assigned only after every field has been read, so a load that fails keeps the
                // previous playlist.
                playlist = loaded;
                enter(FileState.DONE);
            } catch (JSONException e) {
                enter(FileState.FAILED);
            } finally {
                reader.close();
            }
        }

        /**
         * Returns null for a store made with the empty constructor until a load reaches this
         * assignment.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public Playlist getPlaylist(Context context) {
            return toPlaylist(context);
        }

        public void save(Context context, String filename) throws IOException {
            if (!enter(FileState.SAVING)) {
                return;
            }
            JSONObject o = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                // Throws NullPointerException if no playlist was given or loaded.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                // JSONObject.toString escapes line breaks inside strings, so the saved object is
                // always one line, which is what load's single readLine needs.
                o.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUri", playlist.imageUri).put("category", playlist.category)
                        .put("metadata", playlist.metadata).put("extras", playlist.extras)
                        .put("options", playlist.options).put("settings", playlist.settings)
                        .put("tracks", tracks).put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                // Wrapped so that save reports every failure as an IOException; the state then
                // stays SAVING.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(o.toString().getBytes(UTF_8));
            } finally {
                out.close();
            }
            // If the store was cancelled while the file was being written, the file is still
            // complete but the state stays CANCELLED.
            enter(FileState.DONE);
        }
    }

    /** Builds a playlist with the given id and name, its fields, and tracks from arrays. */
    public static class PlaylistExpander {

        /**
         * CANCELLED is final: nothing moves out of it, so a cancelled expander never builds again.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String title;
        public String author;
        public String description;
        public String imageUri;
        public String category;
        public String metadata;
        public String extras;
        public String options;
        public String settings;
        private final String id;
        private final String name;
        /**
         * Collected here and copied into each built playlist, so a later expand does not change a
         * playlist already returned.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() { state = State.CANCELLED; }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isStarted() { return state != State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }

        /** Adds one track for each file, with the title, description and type at its index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A call after cancel still runs. It adds no tracks, because the loop checks for
            // cancellation first.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // titles, descriptions and trackTypes must each be at least as long as files. A
            // shorter one throws ArrayIndexOutOfBoundsException, and the tracks added before it
            // are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Replaces the tracks added so far with those of the arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // For example, after addTracks with two files, expand with three files leaves three
            // tracks, not five.
            tracks.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /** The playlist built so far, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.options = options;
            playlist.settings = settings;
            // Copies the list, so the same expander can build again. A build after DONE works too,
            // because addTracks sets RUNNING again.
            playlist.tracks.addAll(tracks);
            state = State.DONE;
            return playlist;
        }
    }
}
