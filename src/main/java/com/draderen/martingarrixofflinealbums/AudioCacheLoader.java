/*
 * IntentService that turns a FILENAME request into an AudioCacheMap read from private app storage,
 * registers that map with AudioCacheService on success, and reports the outcome by local
 * broadcast. Requests run one at a time on the service's worker thread. The MERGE_AND_DELETE flag
 * is only carried back to receivers, not acted on here.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;

/**
 * Reads cache file FILENAME from the app's files folder and registers its map with
 * AudioCacheService; broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Shared prefix of the extra keys; senders and receivers must build keys the same way.
     */
    private static final String EXTRA = "com.example.martingarrixofflinealbums.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String event;
        try {
            // The map is registered only when the read succeeds; on any failure nothing is
            // registered.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // A file that holds no cache map also ends here, because InvalidObjectException is an
            // IOException.
            event = "ERROR";
        }
        Intent result = new Intent("com.example.martingarrixofflinealbums.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        // The flag is false when the request lacks it.
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The cache map saved under filename; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new InvalidObjectException(filename + " holds no audio cache");
        }
    }
}
