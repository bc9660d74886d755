package com.nornevo.seasound;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(AudioPlayer audioplayer) {
        audioPlayer = audioplayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioPlayer audioPlayer;
}
