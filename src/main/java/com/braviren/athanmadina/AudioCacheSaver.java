package com.braviren.athanmadina;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache map that AudioCacheService registered under FILENAME to the app's file of that
// name, then broadcasts SAVED, or ERROR, with FILENAME. It is started with startForegroundService.
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.athanmadina.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // shows a notification on AudioCacheService's channel, as a service started with
    // startForegroundService has to
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                save(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.athanmadina.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
