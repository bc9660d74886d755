/*
 * Queues download requests as an IntentService and handles them one at a time on its worker
 * thread. Cancels are noted in onStartCommand on the main thread and read by the running download
 * between buffer reads. Each request gets DOWNLOADING, then PROGRESS at most every half second,
 * then one of CANCELLED, DOWNLOADED or ERROR. All of these go by local broadcast with the
 * request's extras. Requests and cancels are matched by FROM_URI and TIMESTAMP: a cancel stops any
 * download of that source whose timestamp is not later than the cancel's.
 */
package com.nornevo.seasound;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, through a partial file that is renamed
 * only once it is whole. Each broadcast carries back the request's extras. CANCEL is caught in
 * onStartCommand on the main thread, so it reaches a download that is already running.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancels pass through the worker queue too, where onHandleIntent skips them.
     */
    private static final String ACTION_CANCEL = "com.nornevo.seasound.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nornevo.seasound.FileDownloader.broadcast.";
    private static final String EXTRA = "com.nornevo.seasound.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Source URI to the time of its latest cancel; a download started before that time stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops downloads requested
            // earlier but not one requested later. Entries are only ever added, so the latest
            // cancel per source stays for the life of this instance.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The superclass queues every intent for onHandleIntent, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets zero, so any cancel of its source stops it; for
        // example, a cancel at 1000 is at least 0.
        long startTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;

        broadcast(result(intent, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Only 200 is accepted; any other code, such as 204 or 206, becomes an error carrying
            // the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the lookup, so "text/html; charset=utf-8" is compared
            // as "text/html", with exact case.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // The length is -1 when the server sends none, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every read, so it takes effect within one buffer
                // of 8192 bytes or one blocking read; end of stream gives -1 and ends the loop.
                while (!(cancelled = isCancelled(from, startTime)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // progressTime starts at 0, so the first chunk always sends PROGRESS, and
                    // later ones wait at least 500 ms.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        progressTime = System.currentTimeMillis();
                        broadcast(result(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // After a cancel, the partial file is removed and TO_PATH is left as it was.
            if (cancelled) {
                part.delete();
                broadcast(result(intent, "CANCELLED"));
            } else if (part.renameTo(new File(to))) {
                broadcast(result(intent, "DOWNLOADED"));
            } else {
                // A failed rename is raised as an IOException, so it is handled like any other
                // error.
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Every error removes the partial file; a failure before the stream opened finds none
            // to delete.
            part.delete();
            // String.valueOf gives "null" for an exception with no message, so the extra is never
            // null.
            broadcast(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs whether the download finished, failed or was cancelled.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String from, long startTime) {
        Long cancelTime = cancelTimes.get(from);
        // Equal times count as cancelled, so a cancel sent with the request's own TIMESTAMP stops
        // it.
        return cancelTime != null && cancelTime >= startTime;
    }

    private static Intent result(Intent request, String name) {
        // Copying the request's extras lets receivers tell which request each broadcast answers.
        return new Intent(BROADCAST + name).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
