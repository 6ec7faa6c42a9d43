package com.dalredor.mp3akustikindonesia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. Instances are not changed once built: a PlaylistLoader reads one
 * from a file and a PlaylistExpander makes a new one with more tracks.
 */
final class Playlist {

    final String id;
    final String title;
    final String description;
    final String coverImage;
    final String author;
    final String details;
    final List<AudioItem> tracks;

    private Playlist(String id, String title, String description, String coverImage,
                     String author, String details, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.coverImage = coverImage;
        this.author = author;
        this.details = details;
        // Read-only view of the given list; the builders hand over lists they no longer change.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist from, and writes it to, a file in the app's private files, together with
     * the time it was saved.
     */
    static final class PlaylistLoader {

        enum CancelReason { NONE, CANCELLED }

        /**
         * Moves IDLE to LOADING to LOADED, or to IDLE on a cancel, or to SAVING to SAVED, and to
         * FAILED on any error.
         */
        private enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED }

        /** Set from another thread to stop a load between two tracks. */
        volatile CancelReason cancelReason = CancelReason.NONE;

        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long timestamp;

        private volatile State state = State.IDLE;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                File file = context.getFileStreamPath(filename);
                // The whole file is read into memory; a missing file makes FileInputStream throw,
                // so the load fails.
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    // A cancel is checked between tracks and returns without throwing, leaving the
                    // playlist and timestamp as they were. Callers check isCancelled to tell it
                    // from a load.
                    if (isCancelled()) {
                        state = State.IDLE;
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    // title and location are required and throw when missing; description and
                    // trackType read as "" when missing.
                    tracks.add(new AudioItem(item.getString("title"), item.getString("location"),
                            item.optString("description"), item.optString("trackType")));
                }
                // timestamp, id and title are required, so a file without them fails as a whole.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("title"),
                        json.optString("description"), json.optString("coverImage"),
                        json.optString("author"), json.optString("details"), tracks);
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray items = new JSONArray();
                // Needs a playlist, from the constructor or an earlier load.
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("title", track.title)
                            .put("location", track.location)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // load reads this value back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("coverImage", playlist.coverImage)
                        .put("author", playlist.author)
                        .put("details", playlist.details)
                        .put("tracks", items);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + playlist.id, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Makes a new playlist with the given id and title from the tracks of four parallel string
     * arrays.
     */
    static final class PlaylistExpander {

        private enum State { WAITING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.WAITING;

        String description;
        String coverImage;
        String author;
        String details;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, in order, until cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // Only WAITING moves to RUNNING; a cancelled expander stays cancelled, and a done one
            // stays done but still adds tracks.
            if (state == State.WAITING) {
                state = State.RUNNING;
            }
            // Entries past the shortest array are ignored: 3 files, 3 descriptions, 3 types and 2
            // titles give 2 tracks.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            // Checked before each track, so tracks added before a cancel are kept.
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps CANCELLED here.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        Playlist build() {
            // A copy, so tracks added by a later expand do not show up in a playlist already
            // built.
            return new Playlist(id, title, description, coverImage, author, details,
                    new ArrayList<>(tracks));
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isWaiting() {
            return state == State.WAITING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
