/*
 * Fallback Runnable for one AudioItem that ends track info loading without lookup data. It closes
 * dialog 3, stops loading, releases the lookup, and fills the player with only the item's title
 * and location, leaving the other fields blank. It then refreshes the views, marks the info ready
 * and opens dialog 2.
 */
package com.Lorvorix.CarSoundRIngtones;

final class TrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1613712600_b62e209a04 player;

    TrackInfoRunnable(Audioplayer_1613712600_b62e209a04 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.stopTrackInfoLoading();
        player.releaseTrackInfoLookup();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackLocation = item.location;
        player.updateTrackInfoViews();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
