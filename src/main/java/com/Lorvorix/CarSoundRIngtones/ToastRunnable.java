/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying track info could not
 * be retrieved.
 */
package com.Lorvorix.CarSoundRIngtones;

import android.widget.Toast;

final class ToastRunnable
    implements Runnable
{

    final Audioplayer_1613712600_b62e209a04 player;

    ToastRunnable(Audioplayer_1613712600_b62e209a04 audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
