/*
 * Hands the result of one item request back to the player together with the item it was made for.
 * Status reports update the player's status message only for the two codes tested below.
 */
package com.nornevo.seasound;

final class ItemCallback implements ItemRequest.Listener {
    final AudioItem item;

    ItemCallback(AudioPlayer audioplayer, AudioItem audioitem) {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult result) {
        audioPlayer.handleItemResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -3 and -1 keep their message
        if (code == -3 || code == -1)
            audioPlayer.statusMessage = message;
    }

    final AudioPlayer audioPlayer;
}
