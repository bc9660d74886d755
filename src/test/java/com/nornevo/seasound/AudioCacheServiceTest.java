/*
 * Robolectric tests of AudioCacheService's download life cycle against a local HTTP server run by
 * Host. They cover fetching with a foreground notification and autoplay, answering a repeat from
 * the cache, failing on a bad status or content type, cancelling mid-transfer, deleting and
 * evicting. Requests go in as service intents built by intent, or through the bound service's
 * methods. Results are read back from recorded broadcasts, the service's item map and the files on
 * disk. The ACTION, BROADCAST, EXTRA and SOUND constants are shared with the other cache and
 * player tests.
 */
package com.nornevo.seasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads, cancels, deletes and item state of the audio cache, through intents and the binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that are joined with a name such as "DOWNLOAD" to form the service's action,
     * broadcast and extra strings; they must match the ones the service uses.
     */
    static final String ACTION = "com.nornevo.seasound.AudioCache.action.";
    static final String BROADCAST = "com.nornevo.seasound.AudioCache.broadcast.";
    static final String EXTRA = "com.nornevo.seasound.extra.";
    /**
     * Body served for every test sound and compared byte for byte with the cached file.
     */
    static final byte[] SOUND = "OggS pretend sound".getBytes();

    @Rule
    public final Host host = new Host();
    private AudioCacheService cache;

    @Before
    public void bind() {
        cache = host.bindCache();
    }

    private Intent intent(String action, String from) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", from);
    }

    /**
     * Serves the body at path, starts a DOWNLOAD intent and waits until the cache holds the file,
     * then returns the source URL.
     */
    private String download(String path) throws Exception {
        String from = host.serve(path, 200, "audio/ogg", SOUND);
        host.start(intent("DOWNLOAD", from));
        host.await(() -> cache.containsFile(from));
        return from;
    }

    /**
     * Renders each broadcast as its short action plus its STATUS extra. An intent without STATUS
     * gives "DOWNLOADING null", since a null extra concatenates as "null".
     */
    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        return actions;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndAutoplays() throws Exception {
        String from = host.serve("/waves.ogg", 200, "audio/ogg", SOUND);
        List<Intent> broadcasts = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED");
        // FLAG_IMMUTABLE lets the service send this intent but not change it; the test sees it
        // arrive as the app's first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        host.start(intent("DOWNLOAD", from).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The notification is checked right after the start, while the download holds the service
        // in the foreground.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        host.await(() -> cache.getItem(from).status == CacheItem.Status.DOWNLOADED);

        String path = cache.getItemPath(from);
        assertTrue(path.startsWith(cache.getAudioCacheDir()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isTracked(from));
        assertTrue(cache.containsFile(from));
        // The expected order is QUEUED, then DOWNLOADING as a status and as a broadcast, then
        // DOWNLOADED as both. Index 4 is the DOWNLOADED broadcast carrying TO_PATH.
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING null, STATUS_CHANGE DOWNLOADED, DOWNLOADED null]",
                actions(broadcasts).toString());
        assertEquals(path, broadcasts.get(4).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFileOnDiskIsAlreadyInCacheWithNoFetchAndNoForeground() throws Exception {
        String from = download("/gulls.ogg");
        List<Intent> already = host.record(BROADCAST + "ALREADY_IN_CACHE");

        // The second request is answered from the file on disk: one ALREADY_IN_CACHE with the same
        // path, still one server hit, and no foreground.
        assertTrue(cache.requestDownload(from));
        host.settle();

        assertEquals(1, already.size());
        assertEquals(cache.getItemPath(from), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, host.hits("/gulls.ogg"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailingSourceEndsInErrorWithItsMessage() throws Exception {
        String missing = host.serve("/missing.ogg", 404, "audio/ogg", new byte[0]);
        String page = host.serve("/page.ogg", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        List<Intent> errors = host.record(BROADCAST + "ERROR");

        // The 404 and the text/html body both end in ERROR. The test expects the errors in request
        // order, each FILE message naming the status code or the content type.
        assertTrue(cache.requestDownload(missing));
        assertTrue(cache.requestDownload(page));
        host.await(() -> errors.size() == 2);

        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(cache.containsFile(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Declares twice the body length but sends only half, then blocks until the test has
        // cancelled, so the download is caught mid-transfer.
        String from = host.serve("/storm.ogg", (HttpExchange exchange) -> {
            exchange.sendResponseHeaders(200, 2 * SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(SOUND);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        assertTrue(cache.requestDownload(from));
        host.await(() -> cache.getItem(from).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(from);
        // Waits until the cancel request has been taken before releasing the server, so the rest
        // of the body arrives after the cancel.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        cancelled.countDown();
        host.await(() -> cache.getItem(from).status == CacheItem.Status.CANCELLED);

        String path = cache.getItemPath(from);
        // A cancel leaves neither the finished file nor its .part file.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.containsFile(from));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String from = download("/harbour.ogg");
        String path = cache.getItemPath(from);
        List<Intent> deleted = host.record(BROADCAST + "DELETED");

        host.start(intent("DELETE", from));
        host.await(() -> !deleted.isEmpty());

        assertEquals(from, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.containsFile(from));
        // Deleting an untracked source reports false.
        assertFalse(cache.deleteCachedFile("http://127.0.0.1/unknown.ogg"));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheLeastRecentlyUsedItem() throws Exception {
        String from = download("/oldest.ogg");
        String path = cache.getItemPath(from);
        List<Intent> deleted = host.record(BROADCAST + "DELETED");

        // Adding defaultCacheSize further entries, with sizes 0, 1, 2 and so on, pushes the cache
        // past its size, and the first downloaded file is the one evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemSizeAndStatus("http://127.0.0.1/" + i + ".ogg", i, CacheItem.Status.READY);
        }
        host.await(() -> !deleted.isEmpty());

        assertEquals(from, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isTracked(from));
        // A newer entry keeps the size it was given: entry 1 still has size 1.
        assertEquals(1, cache.getItem("http://127.0.0.1/1.ogg").size);
    }
}
