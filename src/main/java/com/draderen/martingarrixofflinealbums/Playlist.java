/*
 * Serializable playlist record plus two helpers. PlaylistLoader reads or writes one Playlist in
 * private app storage under a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander is itself a Playlist whose copied fields drive expand, which adds one AudioItem
 * per file; build then copies the result into a plain Playlist. Both helpers check for
 * cancellation between steps and never overwrite a CANCELLED state.
 */
package com.draderen.martingarrixofflinealbums;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An album's playlist: its id, title, tracks and the descriptive fields the playlist managers copy
 * from a template into its expansion. Saved with Java serialization in the app's files folder.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    String description;
    String author;
    String category;
    String coverUri;
    /**
     * expand wraps each file name in pathPrefix and pathSuffix, and treats null as empty.
     */
    String pathPrefix;
    String pathSuffix;
    /**
     * expand uses these when a track's own type or description is null or empty.
     */
    String defaultTrackType;
    String defaultDescription;
    String filesInfo;
    String descriptionsInfo;
    String titlesInfo;
    String typesInfo;
    String artist;
    String album;
    String creator;
    String image;
    String annotation;
    String location;
    String date;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A copy of every field and track of the given playlist.
     */
    private Playlist(Playlist from) {
        this(from.id, from.title);
        // Copies the list but not the AudioItems, so both playlists share the same track objects.
        tracks.addAll(from.tracks);
        description = from.description;
        author = from.author;
        category = from.category;
        coverUri = from.coverUri;
        pathPrefix = from.pathPrefix;
        pathSuffix = from.pathSuffix;
        defaultTrackType = from.defaultTrackType;
        defaultDescription = from.defaultDescription;
        filesInfo = from.filesInfo;
        descriptionsInfo = from.descriptionsInfo;
        titlesInfo = from.titlesInfo;
        typesInfo = from.typesInfo;
        artist = from.artist;
        album = from.album;
        creator = from.creator;
        image = from.image;
        annotation = from.annotation;
        location = from.location;
        date = from.date;
    }

    /**
     * Reads a saved playlist (new PlaylistLoader()) or writes one (new PlaylistLoader(playlist)).
     * The state moves PENDING, RUNNING, then DONE or FAILED; a manager may set CANCELLED from
     * another thread, and the read or write stops at its next step.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen at the next check.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time of the file that open read. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and other I/O errors IOException; a file
         * that holds no saved playlist leaves the loader FAILED.
         */
        void open(Context context, String filename) throws IOException {
            if (!start()) {
                // A loader cancelled before it starts returns without touching the file.
                return;
            }
            File file = context.getFileStreamPath(filename);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // Taken after the stream has opened, so a missing file never sets it.
                timestamp = file.lastModified();
                if (isCancelled()) {
                    // Cancelled between opening and reading: it returns with the state still
                    // CANCELLED and no playlist.
                    return;
                }
                playlist = (Playlist) in.readObject();
                finish(LoaderState.DONE);
            } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
                // ObjectStreamException and EOFException are IOException subtypes, so this catch
                // must stay above the next one; a file that holds no saved playlist fails without
                // throwing.
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                // Other I/O errors, including a missing file, fail the loader and reach the
                // caller.
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        Playlist toPlaylist(Context context) {
            // Null for a reading loader until open has read a playlist; for a writing loader, the
            // playlist it was given.
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                // Unlike open, a cancelled save throws, so callers can tell that nothing was
                // written.
                throw new InterruptedIOException("cancelled");
            }
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Reached only after the stream has closed without error, so DONE means fully written.
            finish(LoaderState.DONE);
        }

        /** Moves to RUNNING unless already cancelled. */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel that came while running stays. */
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from a template's id, title and copied fields plus one track for each file
     * of the album's string arrays.
     */
    static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        /**
         * A separate state from PlaylistLoader's that uses the same values; build does not copy
         * it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * The path is pathPrefix + file + pathSuffix where those are set; an empty description or
         * type takes defaultDescription or defaultTrackType. Stops when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                String path = orEmpty(pathPrefix) + files[i] + orEmpty(pathSuffix);
                tracks.add(new AudioItem(titles[i], path,
                        orDefault(descriptions[i], defaultDescription),
                        orDefault(trackTypes[i], defaultTrackType)));
            }
            if (!isCancelled()) {
                // A cancel during the loop leaves the state CANCELLED and keeps the tracks added
                // so far.
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        Playlist build() {
            // The copy is a plain Playlist, so the expander's state does not travel with it.
            return new Playlist(this);
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }

        private static String orDefault(String s, String fallback) {
            // A default replaces null or empty only when the default is set: (empty, Live) gives
            // Live, (empty, null) gives empty, and (null, null) gives null.
            return (s == null || s.isEmpty()) && fallback != null ? fallback : s;
        }
    }
}
