package com.Lorvorix.CarSoundRIngtones;

import android.content.Intent;

/**
 * The player that lists the tracks of Audioplayer_1613712600_b62e209a04_PlaylistManager's playlist
 * and shows a chosen track's title, artist, album, year and location.
 */
public class Audioplayer_1613712600_b62e209a04 extends PlayerActivity {

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackLocation = "";
    /** Set once the fields hold the chosen track's info. */
    boolean trackInfoReady;
    /** The last error message of a lookup. */
    String lookupMessage;

    @Override
    String managerPrefix() {
        return Audioplayer_1613712600_b62e209a04_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1613712600_b62e209a04_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613712600_b62e209a04_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1613712600_b62e209a04_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613712600_b62e209a04_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLookup.Listener trackLookupListener(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    CharSequence trackInfoTitle() {
        return trackTitle;
    }

    @Override
    CharSequence trackInfoText() {
        return getString(R.string.track_tags_with_year, trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
    }

    /** Called on the lookup's thread: the main thread shows the tags, the bare item, or a toast. */
    void handleTrackResult(final AudioItem item, final TrackLookupResult result) {
        if (!result.succeeded) {
            runOnUiThread(new ToastRunnable(this));
        } else if (result.info == null) {
            runOnUiThread(new TrackInfoRunnable(this, item));
        } else {
            runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(result.info));
        }
    }
}
