package com.Lorvorix.CarSoundRIngtones;

final class Audioplayer_1613712578_8edbfab516$15 implements TrackLookup.Listener {
    final AudioItem val$item;
    final Audioplayer_1613712578_8edbfab516 this$0;

    Audioplayer_1613712578_8edbfab516$15(Audioplayer_1613712578_8edbfab516 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onResult(TrackLookupResult track) {
        Audioplayer_1613712578_8edbfab516.access$2300(this$0, val$item, track);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 fall through and store the message as errorMessage. Every other
        // code is ignored.
        switch (code) {
        default:
            return;
        case -3:
        case -1:
        }
        this$0.errorMessage = message;
    }
}
