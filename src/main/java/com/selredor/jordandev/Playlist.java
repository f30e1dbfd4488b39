/*
 * Holds a playlist as four parallel arrays plus the context and folders it was made with, and
 * supplies two helpers the playlist manager runs on its worker thread. PlaylistFile writes and
 * reads those arrays in a private app file; PlaylistExpander builds a new playlist from given
 * arrays, resolving relative file entries against the directory. Each keeps a volatile state
 * another thread can set to CANCELLED, which loading and building check between steps; DONE is
 * reached only by an uninterrupted run.
 */
package com.selredor.jordandev;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, each a file, a title, a description and a type, at the same index.
 */
public class Playlist {
    String id;
    String directory;
    Context context;
    File cacheDir;
    File filesDir;
    int options;
    /**
     * Empty arrays, not null, so a fresh playlist has zero tracks.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];
    Playlist(String id, String directory, Context context) {
        this.id = id;
        this.directory = directory;
        this.context = context;
        // Without a context both folders stay null; the expander relies on this and sets them
        // afterwards.
        if (context != null) {
            cacheDir = context.getCacheDir();
            filesDir = context.getFilesDir();
        }
    }
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.directory, context);
        files = file.files;
        titles = file.titles;
        descriptions = file.descriptions;
        trackTypes = file.trackTypes;
    }
    /**
     * A playlist file among the app's files: its timestamp, id and directory on a line each, then a
     * line a track with its four fields tab separated.
     */
    static class PlaylistFile {
        enum FileState { LOADING, SAVING, CANCELLED, DONE }
        /**
         * Written by other threads to cancel, so volatile; the load loop reads it on every line.
         */
        volatile FileState state;
        long timestamp;
        private String id;
        private String directory;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        PlaylistFile() {
        }
        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            directory = playlist.directory;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }
        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Stops reading at a cancel; the lines read so far are dropped.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    lines.add(line);
                }
            }
            // A cancelled load returns quietly with the arrays untouched, so callers must check
            // isCancelled.
            if (isCancelled()) {
                return;
            }
            if (lines.size() < 3) {
                throw new IOException("Unreadable playlist file " + filename);
            }
            int count = lines.size() - 3;
            files = new String[count];
            titles = new String[count];
            descriptions = new String[count];
            trackTypes = new String[count];
            for (int i = 0; i < count; i++) {
                // The -1 keeps a trailing empty field: "f\tt\td\t" splits into 4 fields with an
                // empty type, where plain split gives 3.
                String[] fields = lines.get(i + 3).split("\t", -1);
                // A bad track or timestamp throws with the state left at LOADING.
                if (fields.length != 4) {
                    throw new IOException("Unreadable track in playlist file " + filename);
                }
                files[i] = fields[0];
                titles[i] = fields[1];
                descriptions[i] = fields[2];
                trackTypes[i] = fields[3];
            }
            try {
                timestamp = Long.parseLong(lines.get(0));
            } catch (NumberFormatException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            id = lines.get(1);
            directory = lines.get(2);
            state = FileState.DONE;
        }
        /**
         * save never checks for a cancel: it writes every track and ends at DONE, replacing a
         * CANCELLED set meanwhile.
         */
        void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            // This save time is what a later load's maximum-age check measures from.
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(timestamp + "\n" + id + "\n" + directory + "\n");
                // Runs over files.length, so the other three arrays must be at least as long.
                for (int i = 0; i < files.length; i++) {
                    writer.write(files[i] + "\t" + titles[i] + "\t" + descriptions[i] + "\t" + trackTypes[i] + "\n");
                }
            }
            state = FileState.DONE;
        }
    }
    /**
     * Builds a playlist from four parallel arrays, resolving each file against the directory.
     */
    static class PlaylistExpander {
        enum ExpanderState { READY, EXPANDING, RESOLVING, DONE, CANCELLED }
        volatile ExpanderState state = ExpanderState.READY;
        Context context;
        File cacheDir;
        File filesDir;
        int options;
        private final String id;
        private final String directory;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        PlaylistExpander(String id, String directory) {
            this.id = id;
            this.directory = directory;
        }
        /**
         * Synchronized with setState, so a cancel cannot land between its check and its write and
         * be overwritten.
         */
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }
        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }
        /**
         * Returns null when cancelled before the end.
         */
        Playlist build() {
            if (!setState(ExpanderState.EXPANDING)) {
                return null;
            }
            // A null context keeps the constructor from reading folders; the expander's own are
            // copied in instead.
            Playlist playlist = new Playlist(id, directory, null);
            playlist.context = context;
            playlist.cacheDir = cacheDir;
            playlist.filesDir = filesDir;
            playlist.options = options;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // Only files gets a new array, since its entries change; the other three are shared.
            playlist.files = new String[files.length];
            setState(ExpanderState.RESOLVING);
            // A cancel mid-loop leaves later entries null, but setState then fails and build
            // returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.files[i] = resolve(files[i]);
            }
            return setState(ExpanderState.DONE) ? playlist : null;
        }
        /**
         * Moves on to the next state unless cancelled; false when cancelled.
         */
        private synchronized boolean setState(ExpanderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }
        private String resolve(String file) {
            if (URI.create(file).isAbsolute() || new File(file).isAbsolute() || directory == null) {
                return file;
            }
            return URI.create(directory.endsWith("/") ? directory : directory + "/").resolve(file).toString();
        }
    }
}
