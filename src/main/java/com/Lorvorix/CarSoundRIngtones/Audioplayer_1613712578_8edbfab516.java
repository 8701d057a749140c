package com.Lorvorix.CarSoundRIngtones;

import android.content.Intent;

/**
 * The player that lists the tracks of Audioplayer_1613712578_8edbfab516_PlaylistManager's playlist
 * and shows a chosen track's title, artist, album, genre and description. Its helper classes $15
 * to $18 reach it through the static access methods.
 */
public class Audioplayer_1613712578_8edbfab516 extends PlayerActivity {

    String dialogTitle = "";
    String dialogArtist = "";
    String dialogAlbum = "";
    String dialogGenre = "";
    String dialogComment = "";
    String dialogDescription = "";
    /** Set once the dialog fields hold the chosen track's info. */
    boolean showingTrackInfo;
    /** The last error message of a lookup. */
    String errorMessage;

    static void access$2300(Audioplayer_1613712578_8edbfab516 activity, AudioItem item, TrackLookupResult result) {
        activity.handleTrackResult(item, result);
    }

    static void access$3600(Audioplayer_1613712578_8edbfab516 activity) {
        activity.updateTrackInfoViews();
    }

    static void access$3800(Audioplayer_1613712578_8edbfab516 activity) {
        activity.stopTrackInfoLoading();
    }

    static void access$4000(Audioplayer_1613712578_8edbfab516 activity) {
        activity.releaseTrackInfoLookup();
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.getNamePrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1613712578_8edbfab516_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613712578_8edbfab516_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLookup.Listener trackLookupListener(AudioItem item) {
        return new Audioplayer_1613712578_8edbfab516$15(this, item);
    }

    @Override
    CharSequence trackInfoTitle() {
        return dialogTitle;
    }

    @Override
    CharSequence trackInfoText() {
        return getString(R.string.track_tags_with_genre, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }

    /** Called on the lookup's thread: the main thread shows the tags, the bare item, or a toast. */
    private void handleTrackResult(final AudioItem item, final TrackLookupResult result) {
        if (!result.succeeded) {
            runOnUiThread(new Audioplayer_1613712578_8edbfab516$18(this));
        } else if (result.info == null) {
            runOnUiThread(new Audioplayer_1613712578_8edbfab516$17(this, item));
        } else {
            runOnUiThread(() -> new Audioplayer_1613712578_8edbfab516$16(this, item).onTrackInfo(result.info));
        }
    }
}
