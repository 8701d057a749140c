/*
 * TrackInfoListener bound to one AudioItem. When info arrives it closes dialog 3, stops loading,
 * and copies the item's title and location into the player, plus artist, album and year from the
 * info, or blanks when the info is null. It then refreshes the views, marks the info ready,
 * releases the lookup and opens dialog 2.
 */
package com.Lorvorix.CarSoundRIngtones;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1613712600_b62e209a04 player;

    TrackInfoCallback(Audioplayer_1613712600_b62e209a04 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
        player.stopTrackInfoLoading();
        player.trackTitle = item.title;
        if(info != null)
        {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackYear = info.year;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackLocation = item.location;
        player.updateTrackInfoViews();
        player.trackInfoReady = true;
        player.releaseTrackInfoLookup();
        player.showDialog(2);
    }
}
