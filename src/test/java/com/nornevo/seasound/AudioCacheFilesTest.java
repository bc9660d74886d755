/*
 * Robolectric tests of how AudioCacheService keeps its map in named files. Selecting a file loads
 * and merges it, and switching saves the old one. SAVE_CACHE and LOAD_CACHE intents act on the
 * selected file or a named one, a merge consumes its file, and a pending download is written to
 * the file that was active when it began. Files are written and read straight through
 * AudioCacheSaver and AudioCacheLoader, so assertions see what is on disk rather than what the
 * service holds. The Host rule binds the service and records broadcasts.
 */
package com.nornevo.seasound;

import static com.nornevo.seasound.AudioCacheServiceTest.ACTION;
import static com.nornevo.seasound.AudioCacheServiceTest.BROADCAST;
import static com.nornevo.seasound.AudioCacheServiceTest.EXTRA;
import static com.nornevo.seasound.AudioCacheServiceTest.SOUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Selecting, saving, loading and merging the audio cache's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    @Rule
    public final Host host = new Host();
    private AudioCacheService cache;

    @Before
    public void bind() {
        cache = host.bindCache();
    }

    private File file(String filename) {
        return host.app.getFileStreamPath(filename);
    }

    /** Writes a cache file holding the given sources as downloaded files. */
    private void writeCacheFile(String filename, String... sources) throws Exception {
        // Each source gets the path "/sounds/<source>", size 7 and DOWNLOADED status, so a test
        // can check that the path survives a load.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (String from : sources) {
            map.setItemPath(from, "/sounds/" + from);
            map.setItemSizeAndStatus(from, 7, CacheItem.Status.DOWNLOADED);
            map.setItemFlag(from, true);
        }
        AudioCacheSaver.write(file(filename), map);
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        return AudioCacheLoader.read(file(filename));
    }

    /** Selects a cache file and waits until it is loaded. */
    private void select(String filename) {
        // Recording starts before selectCache so that a broadcast sent quickly is not missed.
        // ERROR is recorded too, so a failed load also ends the wait instead of leaving it
        // hanging.
        List<Intent> loaded = host.record(BROADCAST + "LOADED", BROADCAST + "ERROR");
        cache.selectCache(filename);
        host.await(() -> !loaded.isEmpty());
    }

    @Test
    public void selectLoadsTheFileMergedWithMemoryAndSavesItBeforeAnother() throws Exception {
        writeCacheFile("a", "saved");
        // An item put in memory before the first select must survive the load, which merges rather
        // than replaces.
        cache.setItemSizeAndStatus("memory", 5, CacheItem.Status.QUEUED);
        List<Intent> broadcasts = host.record(BROADCAST + "LOADED", BROADCAST + "SAVED");

        cache.selectCache("a");
        host.await(() -> broadcasts.size() == 1);
        assertEquals("a", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.containsFile("saved"));
        assertEquals("/sounds/saved", cache.getItemPath("saved"));
        assertEquals(5, cache.getItem("memory").size);

        // Selecting another name first saves "a", so the SAVED broadcast names "a" and the file
        // now holds the memory item too. The loaded item is then no longer tracked.
        cache.selectCache("b");
        host.await(() -> broadcasts.size() == 2);
        assertEquals(BROADCAST + "SAVED", broadcasts.get(1).getAction());
        assertEquals("a", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap a = readCacheFile("a");
        assertTrue(a.containsFile("saved"));
        assertEquals(CacheItem.Status.QUEUED, a.getItemStatus("memory"));
        assertFalse(cache.isTracked("saved"));
    }

    @Test
    public void saveWritesTheItemsOnlyIfChangedWhenAsked() throws Exception {
        select("a");
        cache.setItemSizeAndStatus("wave", 3, CacheItem.Status.READY);
        List<Intent> saved = host.record(BROADCAST + "SAVED");

        // With FILENAME the save goes to that name; without it, the save goes to the selected file
        // "a".
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "copy"));
        host.await(() -> saved.size() == 1);
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> saved.size() == 2);
        assertEquals("copy", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("a", saved.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, readCacheFile("copy").getItem("wave").size);
        assertEquals(3, readCacheFile("a").getItem("wave").size);

        // Nothing has changed since the last save, so no service start is queued.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());
        Thread.sleep(2); // a change in the millisecond of the last save counts as clean
        cache.setItemStatus("wave", CacheItem.Status.QUEUED);
        // After a real change, the same request saves again.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(() -> saved.size() == 3);
        assertEquals(CacheItem.Status.QUEUED, readCacheFile("a").getItemStatus("wave"));
    }

    @Test
    public void loadTakesInWhatChangedOnDiskAndAMissingFileIsAnError() throws Exception {
        select("a");
        // The file is rewritten behind the service's back, so LOAD_CACHE with no name must pick up
        // the new source from the selected file.
        writeCacheFile("a", "disk");
        List<Intent> broadcasts = host.record(BROADCAST + "LOADED", BROADCAST + "ERROR");

        host.start(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> broadcasts.size() == 1);
        assertEquals(BROADCAST + "LOADED", broadcasts.get(0).getAction());
        assertTrue(cache.containsFile("disk"));

        // A name with no file answers with ERROR, not LOADED.
        host.start(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "missing"));
        host.await(() -> broadcasts.size() == 2);
        assertEquals(BROADCAST + "ERROR", broadcasts.get(1).getAction());
    }

    @Test
    public void mergeJoinsAnotherFileThenDeletesItForGood() throws Exception {
        select("a");
        writeCacheFile("old", "merged");
        List<Intent> loaded = host.record(BROADCAST + "LOADED");

        // The merged file's items join the selected map, LOADED names the merged file, and the
        // file is then deleted. getCacheMap("a") shows that the item is held in the selected map.
        cache.startMergeLoad("old");
        host.await(() -> loaded.size() == 1 && !file("old").exists());
        assertEquals("old", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.containsFile("merged"));
        assertEquals(cache.getItem("merged"), AudioCacheService.getCacheMap("a").getItem("merged"));

        // Even with the file written again, a second merge of the same name starts nothing.
        writeCacheFile("old", "again");
        cache.startMergeLoad("old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerActiveIsRecordedInThatFile() throws Exception {
        select("a");
        String from = host.serve("/waves.ogg", 200, "audio/ogg", SOUND);
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");

        // The path is assigned when the download is requested, so it can be compared with the one
        // the finished download reports after the switch to "b".
        assertTrue(cache.requestDownload(from));
        String path = cache.getItemPath(from);
        cache.selectCache("b");
        host.await(() -> !downloaded.isEmpty());

        assertEquals(from, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The finished download lands in file "a", not in the now-active map, and the service
        // leaves the foreground.
        AudioCacheMap a = readCacheFile("a");
        assertTrue(a.containsFile(from));
        assertEquals(path, a.getItemPath(from));
        assertFalse(cache.isTracked(from));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void destroySavesAChangedMap() throws Exception {
        select("a");
        cache.setItemSizeAndStatus("wave", 9, CacheItem.Status.READY);

        // The test waits for the file to appear because the save on destroy does not finish within
        // the call.
        cache.onDestroy();
        host.await(() -> file("a").exists());

        assertEquals(9, readCacheFile("a").getItem("wave").size);
    }
}
