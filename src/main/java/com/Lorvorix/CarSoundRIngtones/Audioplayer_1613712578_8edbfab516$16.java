package com.Lorvorix.CarSoundRIngtones;

final class Audioplayer_1613712578_8edbfab516$16 implements TrackInfoListener {
    final AudioItem val$item;
    final Audioplayer_1613712578_8edbfab516 this$0;

    Audioplayer_1613712578_8edbfab516$16(Audioplayer_1613712578_8edbfab516 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Every dialog field must be set before showDialog(2). A null info leaves artist, album
        // and genre blank, and the comment is always cleared.
        this$0.removeDialog(3);
        Audioplayer_1613712578_8edbfab516.access$3800(this$0);
        this$0.dialogTitle = val$item.title;
        if (info != null) {
            this$0.dialogArtist = info.artist;
            this$0.dialogAlbum = info.album;
            this$0.dialogGenre = info.genre;
        } else {
            this$0.dialogArtist =
            "";
            this$0.dialogAlbum = "";
            this$0.dialogGenre = "";
        }
        this$0.dialogComment = "";
        this$0.dialogDescription = val$item.description;
        Audioplayer_1613712578_8edbfab516.access$3600(this$0);
        // The flag is set before showDialog(2) so the shown dialog is treated as track info.
        this$0.showingTrackInfo = true;
        Audioplayer_1613712578_8edbfab516.access$4000(this$0);
        this$0.showDialog(2);
    }
}
