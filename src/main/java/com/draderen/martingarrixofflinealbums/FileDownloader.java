/*
 * IntentService that downloads one URI per request into TO_PATH.part, renames it to TO_PATH when
 * complete, and reports each step by local broadcast. onStartCommand runs on the main thread and
 * onHandleIntent on the worker thread, so two concurrent sets carry the cancel state between them.
 * A URI is marked queued on arrival, a CANCEL marks it cancelled, and download checks that mark
 * before connecting and between reads.
 */
package com.draderen.martingarrixofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and tells AudioCacheService
 * how it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. The file stands at
 * TO_PATH only once it is complete. A CANCEL for a URI is taken in onStartCommand.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.martingarrixofflinealbums.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.martingarrixofflinealbums.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.martingarrixofflinealbums.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";

    /** URIs queued or downloading here, and those of them a CANCEL has reached. */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // A CANCEL for a URI that is not queued or downloading is dropped and does not
                    // affect a later request.
                    if (queued.contains(uri)) {
                        cancelled.add(uri);
                    }
                } else {
                    // Marked on the main thread before the intent is queued, so a CANCEL sent
                    // right after still finds it.
                    queued.add(uri);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent == null ? null : intent.getStringExtra(EXTRA_FROM_URI);
        // Intents are handled in order, so a CANCEL gets here only after the request it targeted
        // has finished.
        if (uri == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        try {
            download(intent, uri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // Both sets are cleared whatever the outcome, so a later request for the same URI
            // starts unmarked.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri, String toPath) {
        // For example, song.mp3 is first written as song.mp3.part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while waiting in the queue gets CANCELLED without any
            // DOWNLOADING.
            if (cancelled.contains(uri)) {
                sendBroadcast(request, "CANCELLED", new Intent());
                return;
            }
            sendBroadcast(request, "DOWNLOADING", new Intent().putExtra(EXTRA_TO_PATH, toPath));
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes 400 and up end the request before any file is made, with a message such as
            // HTTP 404 Not Found.
            if (code >= 400) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares the lowercased media type without parameters: Audio/MPEG; charset=x is
            // checked as audio/mpeg, so the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // A PROGRESS broadcast goes out after each read of up to 64 KiB.
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so a cancel stops without writing the chunk just
                    // read.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    sendBroadcast(request, "PROGRESS", new Intent()
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total)
                            .putExtra(EXTRA_TO_PATH, toPath));
                }
            }
            // Checked again because the loop also ends at end of stream; a cancelled download's
            // partial file is removed.
            if (cancelled.contains(uri)) {
                part.delete();
                sendBroadcast(request, "CANCELLED", new Intent());
            } else if (part.renameTo(new File(toPath))) {
                // DOWNLOADED copies all request extras, including any the caller added beyond the
                // URI and path.
                sendBroadcast(request, "DOWNLOADED", new Intent().putExtras(request));
            } else {
                error(request, "Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // The RuntimeException case also covers a URL whose connection is not an
            // HttpURLConnection, which fails the cast.
            part.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        sendBroadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** Every broadcast names the request's URI and cache file. */
    private void sendBroadcast(Intent request, String event, Intent intent) {
        intent.setAction(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set after the event's own extras, so these two always echo the request.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
