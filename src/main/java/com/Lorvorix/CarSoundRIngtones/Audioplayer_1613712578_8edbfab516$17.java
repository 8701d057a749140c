package com.Lorvorix.CarSoundRIngtones;

final class Audioplayer_1613712578_8edbfab516$17 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1613712578_8edbfab516 this$0;

    Audioplayer_1613712578_8edbfab516$17(Audioplayer_1613712578_8edbfab516 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void run() {
        // This path has no tag data, so only the item's title and description are filled and the
        // other fields are blanked before showDialog(2).
        this$0.removeDialog(3);
        Audioplayer_1613712578_8edbfab516.access$3800(this$0);
        Audioplayer_1613712578_8edbfab516.access$4000(this$0);
        this$0.dialogTitle = val$item.title;
        this$0.dialogArtist =
        "";
        this$0.dialogAlbum = "";
        this$0.dialogGenre = "";
        this$0.dialogComment = "";
        this$0.dialogDescription = val$item.description;
        Audioplayer_1613712578_8edbfab516.access$3600(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
