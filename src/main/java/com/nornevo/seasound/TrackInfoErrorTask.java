/*
 * Closes the player's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.nornevo.seasound;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(AudioPlayer audioplayer) {
        audioPlayer = audioplayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioPlayer audioPlayer;
}
