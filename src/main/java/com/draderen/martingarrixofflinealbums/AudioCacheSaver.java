/*
 * IntentService that serializes the AudioCacheMap registered under FILENAME into a private app
 * file, replacing any earlier contents, and reports SAVED or ERROR by local broadcast. It enters
 * the foreground in onCreate, before any request is handled. goForeground is shared with
 * AudioCacheUpdater, so both services show the same notification.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file; broadcasts SAVED
 * or ERROR with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.example.martingarrixofflinealbums.extra.";
    /**
     * One id for every cache writer's notification; startForeground requires it to be non-zero.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after, so
        // this runs once when the service is created rather than once per request.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        // A filename with no registered map is reported as ERROR without touching the file.
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.example.martingarrixofflinealbums.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(cacheMap);
        }
    }

    /** The foreground notification of the services that write cache files. */
    static void goForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }
}
