/*
 * Fills the player's track-info fields from a lookup result for one item, formats them and shows
 * dialog 2 after removing dialog 3 and stopping the request. Title and description always come
 * from the item itself.
 */
package com.nornevo.seasound;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;

    TrackInfoCallback(AudioPlayer audioplayer, AudioItem audioitem) {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioPlayer.removeDialog(3);
        audioPlayer.stopTrackInfoRequest();
        audioPlayer.infoTitle = item.title;
        // A null result blanks artist, album and genre, so values from an earlier track are not
        // shown.
        if (info != null) {
            audioPlayer.infoArtist = info.artist;
            audioPlayer.infoAlbum = info.album;
            audioPlayer.infoGenre = info.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.formatTrackInfo();
        audioPlayer.trackInfoPending = true;
        audioPlayer.updateControls();
        audioPlayer.showDialog(2);
    }

    final AudioPlayer audioPlayer;
}
