/*
 * Parameterized Robolectric tests that run the same load, expand, save and cancel scenarios
 * against PlaylistManager and Audioplayer_1601900664_7e0758dbc3_PlaylistManager. Kind holds the
 * prefixes and static accessors in which the two services differ. Each scenario starts an intent
 * through Host, waits for the next result broadcast, and compares its action suffix and STATUS
 * extra. The test then checks the current playlist, the status and the saved file through Kind.
 */
package com.nornevo.seasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Load, expand, save and cancel, for each of the two playlist services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {

    /** What differs between the two services. */
    static final class Kind {
        final Class<? extends Service> service;
        final String prefix;
        final String extra;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the second service, busy is isLoading and saving is isWorking, so the same
         * assertions hold for both services.
         */
        final Predicate<ContextWrapper> busy;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;
        /**
         * Builds a load intent from a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Kind(Class<? extends Service> service, String prefix, String extra, Supplier<Playlist> current,
             Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> busy,
             Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, BiFunction<Context, String, Intent> loadIntent) {
            this.service = service;
            this.prefix = prefix;
            this.extra = extra;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.busy = busy;
            this.saving = saving;
            this.expanding = expanding;
            this.loadIntent = loadIntent;
        }

        @Override
        public String toString() {
            // Used as the test name through the "{0}" pattern below.
            return service.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // The extra-name prefixes are written out here rather than read from the services; each
        // row is one Kind passed to the constructor.
        return Arrays.asList(new Object[]{new Kind(PlaylistManager.class, PlaylistManager.getPrefix(),
                        "com.example.seasound.PlaylistManager.extra.", PlaylistManager::getCurrentPlaylist,
                        PlaylistManager::setCurrentPlaylist, PlaylistManager::getStatus, PlaylistManager::isBusy,
                        PlaylistManager::isSaving, PlaylistManager::isExpanding, PlaylistManager::createLoadIntent)},
                new Object[]{new Kind(Audioplayer_1601900664_7e0758dbc3_PlaylistManager.class,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager.getActionPrefix(),
                        "com.nornevo.seasound.PlaylistManager.extra.",
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::getStatus,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::isLoading,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::isWorking,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::isExpanding,
                        Audioplayer_1601900664_7e0758dbc3_PlaylistManager::createLoadIntent)});
    }

    private final Kind kind;
    @Rule
    public final Host host = new Host();
    private final List<Intent> broadcasts;

    public PlaylistServicesTest(Kind kind) {
        this.kind = kind;
        // Recording starts before the test body, so index 0 is the first result broadcast of the
        // test.
        broadcasts = host.record(kind.prefix + "broadcast.PLAYLIST_LOADED", kind.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                kind.prefix + "broadcast.PLAYLIST_EXPANDED", kind.prefix + "broadcast.PLAYLIST_SAVED", kind.prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host.start find the service class.
        return new Intent(kind.prefix + "action." + action, null, host.app, kind.service).putExtra(kind.extra + "FILENAME", filename);
    }

    /** Runs the intent and returns the next broadcast, as its name and status. */
    private String run(Intent intent) {
        // The count is taken before starting, so the wait ends on the first new broadcast and
        // get(count) returns that one, even if more follow.
        int count = broadcasts.size();
        host.start(intent);
        host.await(() -> broadcasts.size() > count);
        Intent broadcast = broadcasts.get(count);
        // For example, a PLAYLIST_LOADED broadcast with no STATUS extra gives
        // "broadcast.PLAYLIST_LOADED null", because concatenating a null string writes "null".
        return broadcast.getAction().substring(kind.prefix.length()) + " " + broadcast.getStringExtra(kind.extra + "STATUS");
    }

    static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.description = "Description";
        playlist.author = "Author";
        playlist.category = "Category";
        playlist.language = "en";
        playlist.artwork = "artwork.png";
        for (String title : titles) {
            playlist.items.add(new AudioItem("https://sounds.test/" + title + ".ogg", title, title + " description", "ambient"));
        }
        return playlist;
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // The fields are compared one by one because a loaded playlist is a new object.
        assertEquals(Arrays.asList(expected.id, expected.title, expected.description, expected.author, expected.category, expected.language, expected.artwork),
                Arrays.asList(actual.id, actual.title, actual.description, actual.author, actual.category, actual.language, actual.artwork));
        assertEquals(expected.items.size(), actual.items.size());
        for (int i = 0; i < expected.items.size(); i++) {
            AudioItem a = expected.items.get(i);
            AudioItem b = actual.items.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.trackType), Arrays.asList(b.file, b.title, b.description, b.trackType));
        }
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception {
        Playlist saved = playlist("saved", "Waves", "Gulls");
        // Saves into the app's private file "p", the same file that getFileStreamPath("p") names.
        new Playlist.PlaylistStore(saved).save(host.app, "p");

        assertEquals("broadcast.PLAYLIST_LOADED null", run(kind.loadIntent.apply(host.app, "p")));
        assertEquals("saved", broadcasts.get(0).getStringExtra(kind.extra + "PLAYLIST_ID"));
        // A successful load sets the service's current playlist and leaves the status FRESH.
        assertSamePlaylist(saved, kind.current.get());
        assertEquals(PlaylistStatus.FRESH, kind.status.apply(host.app));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", run(kind.loadIntent.apply(host.app, "missing")));
        // An empty name gives an ERROR broadcast, while a missing file gives PLAYLIST_NOT_LOADED
        // with NOT_FOUND.
        assertEquals("broadcast.ERROR ERROR_LOADING", run(kind.loadIntent.apply(host.app, "")));
        // The pause makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE; the intent is built by hand so that this extra can be added.
        Thread.sleep(5);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "p").putExtra(kind.extra + "MAX_AGE_MILLISECS", 1L)));
        Files.write(host.app.getFileStreamPath("bad").toPath(), "not a playlist".getBytes());
        // Unreadable content is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, not as an
        // ERROR broadcast.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", run(kind.loadIntent.apply(host.app, "bad")));
    }

    @Test
    public void expandMakesAnItemOfEachFileAndSavesIt() throws Exception {
        // The template has no items; expansion builds one item for each entry of the resource
        // arrays.
        kind.setCurrent.accept(playlist("template"));
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED once the
        // expanded playlist is written to "p".
        Intent expand = intent("EXPAND", "p").putExtra(kind.extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(kind.extra + "FILES_RES_ID", R.array.sound_files)
                .putExtra(kind.extra + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(kind.extra + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(kind.extra + "TRACK_TYPES_RES_ID", R.array.sound_track_types);

        assertEquals("broadcast.PLAYLIST_EXPANDED null", run(expand));
        host.await(() -> broadcasts.size() == 2);
        assertEquals(kind.prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = kind.current.get();
        // The metadata comes from the template unchanged; language and artwork are checked against
        // the saved file below.
        assertEquals(Arrays.asList("template", "Title template", "Description", "Author", "Category"),
                Arrays.asList(expanded.id, expanded.title, expanded.description, expanded.author, expanded.category));
        String[] files = host.app.getResources().getStringArray(R.array.sound_files);
        assertEquals(files.length, expanded.items.size());
        AudioItem last = expanded.items.get(files.length - 1);
        // The last item takes the last entry of each resource array, so the four arrays line up by
        // index.
        assertEquals(Arrays.asList(files[files.length - 1], "Storm", "Wind and rain at sea", "ambient"),
                Arrays.asList(last.file, last.title, last.description, last.trackType));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, "p");
        // The file on disk reloads as the same playlist as the one held in memory.
        assertSamePlaylist(expanded, store.createPlaylist(host.app));

        kind.setCurrent.accept(null);
        // With no current playlist there is no template, so the same intent now fails with
        // ERROR_EXPANDING.
        assertEquals("broadcast.ERROR ERROR_EXPANDING", run(expand));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist current = playlist("current", "Harbour");
        kind.setCurrent.accept(current);

        assertEquals("broadcast.PLAYLIST_SAVED null", run(intent("SAVE", "p")));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, "p");
        assertSamePlaylist(current, store.createPlaylist(host.app));
        // After a successful save the status is SAVED.
        assertEquals(PlaylistStatus.SAVED, kind.status.apply(host.app));

        kind.setCurrent.accept(null);
        assertEquals("broadcast.ERROR ERROR_SAVING", run(intent("SAVE", "p")));
    }

    @Test
    public void cancelEndsTheLoadsAndExpansionsAfterIt() throws Exception {
        new Playlist.PlaylistStore(playlist("saved")).save(host.app, "p");
        kind.setCurrent.accept(playlist("template"));
        // No broadcast is awaited for CANCEL; the load and the expansion started after it both end
        // cancelled.
        host.start(new Intent(kind.prefix + "action.CANCEL", null, host.app, kind.service));

        assertEquals("broadcast.ERROR CANCELLED_LOADING", run(kind.loadIntent.apply(host.app, "p")));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", run(intent("EXPAND", "p")));
        // The half-second wait shows that no later broadcast arrives, leaving exactly the two
        // cancellation results.
        host.settle();
        assertEquals(2, broadcasts.size());
        // The status reflects the last cancelled job, the expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, kind.status.apply(host.app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        String[] files = {"a", "b"};
        // An expander cancelled before expand builds a playlist with no items, even when given two
        // files.
        assertTrue(expander.expand(files, files, files, files).build().items.isEmpty());
    }

    @Test
    public void otherComponentsReadTheStatusWhileAJobRuns() throws Exception {
        new Playlist.PlaylistStore(playlist("saved", "Waves")).save(host.app, "p");
        byte[] saved = Files.readAllBytes(host.app.getFileStreamPath("p").toPath());
        File fifo = host.app.getFileStreamPath("fifo");
        // A named pipe blocks its reader until a writer opens it, which holds the load in LOADING
        // long enough to observe. The test needs the mkfifo command to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());

        host.start(kind.loadIntent.apply(host.app, "fifo"));
        host.await(() -> kind.status.apply(host.app) == PlaylistStatus.LOADING);
        // While loading, the busy predicate is true and the saving and expanding predicates are
        // false.
        assertTrue(kind.busy.test(host.app));
        assertFalse(kind.saving.test(host.app));
        assertFalse(kind.expanding.test(host.app));
        // Opening the pipe for writing releases the service's read; closing it ends the stream, so
        // the load finishes with the saved playlist and reaches FRESH.
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write(saved);
        }
        host.await(() -> kind.status.apply(host.app) == PlaylistStatus.FRESH);
        assertFalse(kind.busy.test(host.app));

        // Saving into the pipe blocks the writer until the test opens it for reading, which holds
        // the status at SAVING.
        host.start(intent("SAVE", "fifo"));
        host.await(() -> kind.status.apply(host.app) == PlaylistStatus.SAVING);
        assertTrue(kind.saving.test(host.app));
        // The busy predicate covers loading only, so it stays false while saving.
        assertFalse(kind.busy.test(host.app));
        try (InputStream in = new BufferedInputStream(new FileInputStream(fifo))) {
            // The current playlist is the one just loaded, so the written bytes are as many as in
            // the original file.
            assertEquals(saved.length, in.readAllBytes().length);
        }
        host.await(() -> kind.status.apply(host.app) == PlaylistStatus.SAVED);
        assertFalse(kind.saving.test(host.app));
    }
}
