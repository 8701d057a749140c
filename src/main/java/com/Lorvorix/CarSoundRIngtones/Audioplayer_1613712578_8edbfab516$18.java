package com.Lorvorix.CarSoundRIngtones;

import android.widget.Toast;

final class Audioplayer_1613712578_8edbfab516$18 implements Runnable {
    final Audioplayer_1613712578_8edbfab516 this$0;

    Audioplayer_1613712578_8edbfab516$18(Audioplayer_1613712578_8edbfab516 activity) {
        this$0 = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast saying the track info could not be read.
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                       R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
