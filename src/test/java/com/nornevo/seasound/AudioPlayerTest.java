/*
 * Robolectric tests that launch the AudioPlayer activity and drive it through its view tree. They
 * cover the grid of tiles filled from the saved or built-in playlist, and column balancing on wide
 * screens. They also cover a tap that downloads through AudioCacheService and plays through
 * AudioService, and a long press that reads tags into a track info dialog. Playlists are written
 * beforehand with Playlist.PlaylistStore under AudioPlayer.PLAYLIST_FILENAME, and sounds are
 * served by the Host rule's HTTP server. Views are found by position under the content view, so a
 * layout change there means updating grid and status.
 */
package com.nornevo.seasound;

import static com.nornevo.seasound.PlaylistServicesTest.playlist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app from its start: the grid of tiles, a tap that plays, a long press that shows track info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class AudioPlayerTest {
    @Rule
    public final Host host = new Host();
    private AudioCacheService cache;
    private AudioPlayer player;

    @Before
    public void setUp() {
        cache = host.bindCache();
        // Every MediaPlayer source reports a 600000 ms duration and no preparation delay, so
        // preparation completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Starts the app as Android would and waits until its grid shows the playlist. */
    private AudioPlayer launch() {
        // setup runs the activity through create, start and resume, as a real launch would; the
        // wait covers the playlist loading after that.
        player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        host.await(() -> !tiles().isEmpty());
        return player;
    }

    private RecyclerView grid() {
        // The grid is child 2 of the layout under the content view; status reads child 0 there.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    }

    /**
     * Lists the texts of the tiles laid out as grid children, in grid order.
     */
    private List<String> tiles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private TextView tile(String title) {
        return (TextView) grid().getChildAt(tiles().indexOf(title));
    }

    private String status() {
        return ((TextView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Writes the app's playlist file with one item a title; the file of "Waves" is served here. */
    private String savePlaylist(String... titles) throws Exception {
        // playlist makes one item per title, and the first is then replaced by Waves with the
        // served file. The titles "Rain", "Wind", "Tide" therefore show as Waves, Wind, Tide.
        Playlist playlist = playlist("test", titles);
        String waves = host.serve("/waves.ogg", 200, "audio/ogg", AudioCacheServiceTest.SOUND);
        playlist.items.set(0, new AudioItem(waves, "Waves", "Waves description", "ambient"));
        new Playlist.PlaylistStore(playlist).save(host.app, AudioPlayer.PLAYLIST_FILENAME);
        return waves;
    }

    /** Launches the app with the file of "Waves" in the cache; returns its path. */
    private String launchWithWavesCached(String... titles) throws Exception {
        String waves = savePlaylist(titles);
        launch();
        // The download is made after launch, through the bound cache, so the app sees the file as
        // cached before any tap.
        assertTrue(cache.requestDownload(waves));
        host.await(() -> cache.containsFile(waves));
        return cache.getItemPath(waves);
    }

    private String trackInfo() {
        Dialog dialog = shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        // Android prepares a managed dialog at each showDialog; Robolectric only when it creates it.
        player.onPrepareDialog(2, dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartShowsTheAppsSoundsAndTheNextStartLoadsThem() {
        // With no playlist file, the first launch shows the built-in titles and saves them,
        // sending PLAYLIST_SAVED.
        List<Intent> broadcasts = host.record(PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        launch();
        host.await(() -> broadcasts.size() == 1);
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.sound_titles));
        assertEquals(titles, tiles());

        // Clearing the current playlist forces the second launch to read the saved file, which
        // sends PLAYLIST_LOADED.
        PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(1).getAction());
        assertEquals(titles, tiles());
    }

    @Test
    public void aSavedPlaylistShowsItsItems() throws Exception {
        savePlaylist("Rain", "Wind", "Tide");
        launch();
        assertEquals(Arrays.asList("Waves", "Wind", "Tide"), tiles());
    }

    @Test
    public void aWideScreenBalancesTheColumns() {
        // A portrait screen keeps the requested COLUMN_COUNT; the landscape one balances to 3.
        RuntimeEnvironment.setQualifiers("w1000dp-h1600dp-port");
        launch();
        assertEquals(AudioPlayer.COLUMN_COUNT, ((ColumnGridLayoutManager) grid().getLayoutManager()).getSpanCount());

        RuntimeEnvironment.setQualifiers("w1600dp-h1000dp-land");
        launch();
        assertEquals(3, ((ColumnGridLayoutManager) grid().getLayoutManager()).getSpanCount());

        // Attached again, the grid balances from the requested count, not from the last balance.
        RecyclerView grid = grid();
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapDownloadsThenPlaysAndTheNextPlaysFromTheCache() throws Exception {
        String waves = savePlaylist("Waves");
        launch();

        // The first tap downloads the file and then plays it from its cache path.
        tile("Waves").performClick();
        host.await(() -> AudioService.player != null);
        MediaPlayer first = AudioService.player;
        assertEquals(DataSource.toDataSource(cache.getItemPath(waves)), shadowOf(first).getDataSource());
        assertTrue(first.isPlaying());

        // A second tap makes a new player for the cached path. Only one server hit in all shows
        // the file was not fetched again, and the status stays empty.
        tile("Waves").performClick();
        host.await(() -> AudioService.player != first);
        assertEquals(DataSource.toDataSource(cache.getItemPath(waves)), shadowOf(AudioService.player).getDataSource());
        assertTrue(AudioService.player.isPlaying());
        assertEquals(1, host.hits("/waves.ogg"));
        assertEquals("", status());
    }

    @Test
    public void aFailingOrMissingSourcePlaysNothingAndSaysWhy() throws Exception {
        Playlist playlist = playlist("test");
        // One item's source answers 404; the other has an empty source string.
        playlist.items.add(new AudioItem(host.serve("/gone.ogg", 404, "text/plain", new byte[0]), "Gone", "", ""));
        playlist.items.add(new AudioItem("", "Silent", "", ""));
        new Playlist.PlaylistStore(playlist).save(host.app, AudioPlayer.PLAYLIST_FILENAME);
        launch();

        tile("Gone").performClick();
        host.await(() -> !status().isEmpty());
        // The status line shows the download's error message, which contains the status code.
        assertTrue(status(), status().contains("404"));

        // For the empty source the status changes with no wait, and after settling no player
        // exists.
        tile("Silent").performClick();
        assertEquals(host.app.getString(R.string.unable_to_fetch_sound), status());
        host.settle();
        assertNull(AudioService.player);
    }

    @Test
    public void trackInfoShowsACachedFilesTagsAndNothingOfTheItemBefore() throws Exception {
        String path = launchWithWavesCached("Waves", "Gulls");
        // Tags are registered for the cached path, which is where the retriever reads them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sea");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        tile("Waves").performLongClick();
        host.await(() -> shadowOf(player).getDialogById(2) != null);
        // The lines are title, artist, album, genre and description; dialog 3 is gone once dialog
        // 2 shows.
        assertEquals("Waves\nSea\nShore\nAmbient\nWaves description", trackInfo());
        assertNull(shadowOf(player).getDialogById(3));

        // Gulls is not cached, so only its title and description show, with no wait and no dialog
        // 3.
        tile("Gulls").performLongClick();
        assertEquals("Gulls\nGulls description", trackInfo());
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void aCachedFileWithoutTagsShowsTheItemsOwnText() throws Exception {
        launchWithWavesCached("Waves");

        tile("Waves").performLongClick();
        // Dialog 3 shows while the tags are read; with none found, dialog 2 holds only the item's
        // text.
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        host.await(() -> shadowOf(player).getDialogById(2) != null);
        assertEquals("Waves\nWaves description", trackInfo());
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void anUnreadableFileShowsAToastAndNoInfo() throws Exception {
        // The retriever throws for the cached file's data source, so the long press ends in a
        // toast and neither dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(launchWithWavesCached("Waves")), new IllegalArgumentException());

        tile("Waves").performLongClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(2));
        assertNull(shadowOf(player).getDialogById(3));
    }
}
