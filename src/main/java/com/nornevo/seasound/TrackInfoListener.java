/*
 * Callback that receives the TrackInfo read from a track's file.
 */
package com.nornevo.seasound;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
