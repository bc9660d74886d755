/*
 * Shows the player's track-info dialog using only the item's own title and description: dialog 3
 * is removed, any pending info request stopped, and the other info fields are blanked before
 * formatting and showing dialog 2.
 */
package com.nornevo.seasound;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;

    ShowTrackInfoTask(AudioPlayer audioplayer, AudioItem audioitem) {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.stopTrackInfoRequest();
        audioPlayer.updateControls();
        // Every field is reassigned, so nothing from an earlier track is shown.
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.formatTrackInfo();
        audioPlayer.trackInfoPending = true;
        audioPlayer.showDialog(2);
    }

    final AudioPlayer audioPlayer;
}
