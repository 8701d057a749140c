package com.Lorvorix.CarSoundRIngtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file: SET_DOWNLOADED marks KEY as downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME and saves that file, then broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each request enters the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The map of that file is in the registry while the service knows it, else on disk.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
