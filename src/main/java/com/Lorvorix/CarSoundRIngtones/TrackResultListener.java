/*
 * TrackLookup.Listener for one AudioItem that hands each result to the player's handleTrackResult.
 * It keeps a status message on the player only when the code is -3 or TrackLookup.ERROR and
 * ignores all other codes.
 */
package com.Lorvorix.CarSoundRIngtones;

final class TrackResultListener
    implements TrackLookup.Listener
{

    final Audioplayer_1613712600_b62e209a04 player;
    final AudioItem item;

    TrackResultListener(Audioplayer_1613712600_b62e209a04 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackLookupResult result)
    {
        player.handleTrackResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == TrackLookup.ERROR)
            player.lookupMessage = message;
    }
}
