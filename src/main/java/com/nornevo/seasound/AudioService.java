/*
 * Keeps one static MediaPlayer shared by every start of the service, so each new path stops and
 * releases the previous sound before playing. Setup runs synchronously in onStartCommand on the
 * main thread. The player is released when a sound ends, fails to load or the service is
 * destroyed, and when a playlist with another id is reported.
 */
package com.nornevo.seasound;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the file whose path it is started with, one sound at a time. The playlist services hand
 * it the playlist it plays from.
 */
public class AudioService extends Service {

    static final String EXTRA_PATH = "com.nornevo.seasound.extra.PATH";

    private static Playlist playlist;
    static MediaPlayer player;

    /**
     * A playlist with another id stops what is playing.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        // The first playlist never stops playback; only a change of id does.
        if (playlist != null && !playlist.id.equals(loaded.id)) {
            stopPlayer();
        }
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private static synchronized void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static synchronized void play(String path) {
        stopPlayer();
        // A fresh player serves each sound, and its completion listener releases it as soon as the
        // sound ends.
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayer();
            }
        });
        try {
            player.setDataSource(path);
            // prepare is synchronous, so start follows only once the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayer();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PATH)) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // Not sticky, so a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
