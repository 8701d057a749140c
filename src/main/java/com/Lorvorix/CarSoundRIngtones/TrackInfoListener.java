package com.Lorvorix.CarSoundRIngtones;

/**
 * Receives the tags a lookup read from a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
