/*
 * Downloads one URL per request on the IntentService worker thread and reports through local
 * broadcasts that each copy the request's extras, so a receiver can match every reply to its
 * request by FROM_URI or any other extra it set. A request goes DOWNLOADING, then PROGRESS once
 * per buffer read, then DOWNLOADED; an HTTP status outside 2xx, a listed MIME type or any
 * IOException ends it with ERROR instead. The finally block disconnects the connection on every
 * path out.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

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
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download at a time on the IntentService worker
 * thread. Each step goes out as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED or ERROR)
 * that carries every extra of the request back.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work and is skipped.
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before connecting, so receivers hear of the start even when the connection then
        // fails.
        broadcast(reply(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // No file has been opened yet, so an HTTP error leaves TO_PATH untouched.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            // A response with no Content-Type is compared as the empty string.
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }

            // getContentLengthLong is -1 when the length is unknown, which is sent as 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // Each read of up to 64 KiB sends one PROGRESS; 100000 bytes give at least two,
                // the last at 100000 of 100000.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcast(reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            broadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // No part of a failed download is left behind.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every reply copies all request extras onto a new action, with the default category that
     * receivers filter on.
     */
    private Intent reply(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
