/*
 * Holds a playlist's fields and items, with two helpers that fill one. PlaylistStore writes every
 * field to a private app file as a format line, a save time, presence-flagged strings and a
 * counted item list. It reads them back in the same order into a new Playlist, which
 * createPlaylist returns. PlaylistExpander collects items from parallel arrays and copies them,
 * with its template fields, into a Playlist on build. Both keep volatile state so that another
 * thread can watch progress or cancel.
 */
package com.nornevo.seasound;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String artwork;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The state is set to CANCELLED
     * from another thread to stop a load.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, LOADING, SAVING, DONE, ERROR, CANCELLED }

        private static final String FORMAT = "SeaSound playlist 1";

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loading loop, and
         * so that other threads checking status see LOADING, SAVING, DONE or ERROR.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the file was saved, in wall-clock milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException for a file
         * that is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Fields are read in exactly the order save writes them, so a change to one method
            // must be made to the other. The playlist field is replaced only after all items are
            // read, so a failed read leaves the previous one in place.
            state = StoreState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (!FORMAT.equals(in.readUTF())) {
                    throw new IOException(filename + " is not a playlist file");
                }
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the title.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.description = readString(in);
                loaded.author = readString(in);
                loaded.category = readString(in);
                loaded.language = readString(in);
                loaded.artwork = readString(in);
                // Cancelling stops between items: the partial list is still kept as the playlist,
                // and the state stays CANCELLED rather than DONE. A count of zero or less reads no
                // items.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = loaded;
            } catch (IOException e) {
                state = StoreState.ERROR;
                throw e;
            }
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name. writeUTF throws
            // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes, which
            // ends the save in ERROR.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(FORMAT);
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.author);
                writeString(out, playlist.category);
                writeString(out, playlist.language);
                writeString(out, playlist.artwork);
                out.writeInt(playlist.items.size());
                for (AudioItem item : playlist.items) {
                    writeString(out, item.file);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                }
            } catch (IOException e) {
                state = StoreState.ERROR;
                throw e;
            }
            state = StoreState.DONE;
        }

        /** The playlist that was loaded. */
        public Playlist createPlaylist(Context context) {
            // Ignores the context and returns null when nothing was loaded and the store was made
            // with no playlist.
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == StoreState.ERROR;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        /**
         * Each string is stored as a boolean presence flag, followed by writeUTF data when
         * present, so null survives the round trip. Null takes one byte; "ab" takes 1 flag byte +
         * 2 length bytes + 2 = 5.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from a template's fields and one item a file.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String category;
        public String language;
        public String artwork;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds an item for each file, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Every array must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException. Repeated calls append further items, and cancel
            // stops the loop before the next item.
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * Copies the items into the new playlist's list, so later expand calls do not change a
         * playlist already built.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.artwork = artwork;
            playlist.items.addAll(items);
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

        /**
         * True only before expand has run and while not cancelled; a cancel before expand ends the
         * pending state without adding any item.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }
}
