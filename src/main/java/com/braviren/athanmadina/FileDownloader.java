/*
 * Requests run one at a time on the IntentService worker thread. onHandleIntent checks the target,
 * opens the connection, checks the status and content type, streams into the part file and renames
 * it; every failure goes to one catch that deletes the part file and broadcasts ERROR. onDestroy
 * shares the destroyed flag with that thread to stop a download early.
 */
package com.braviren.athanmadina;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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

// Downloads FROM_URI over HTTP to TO_PATH. It broadcasts DOWNLOADING, then PROGRESS as bytes
// arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED; each broadcast carries all the
// extras of its request. The bytes go to TO_PATH + ".part" first, so no partial file is left at
// TO_PATH, and the part file is deleted when the download fails.
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.athanmadina.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.athanmadina.extra.";
    // at most this often a PROGRESS broadcast
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // set once the service is destroyed: the running download stops at its next read
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy; the volatile write lets the worker thread see it at its next
        // loop check.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Sent before any check, so a request that fails at once still gives DOWNLOADING, then
        // ERROR.
        send(event(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // OVERWRITE defaults to false, so an existing target fails the request before any
            // network access.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(target + " exists already");
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so list entries must be lower
            // case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("unacceptable content type " + type);
            }

            // This is -1 when the server gives no length; received then never equals total,
            // PROGRESS comes only by time, and TOTAL_BYTES is -1.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                // destroyed is checked before each read, so a cancel takes effect once the current
                // chunk is written.
                for (int count; !destroyed && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk reports at once; the chunk that
                    // reaches total reports even inside the interval, so the last PROGRESS shows
                    // all bytes.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || received == total) {
                        lastProgress = now;
                        send(event(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (destroyed) {
                part.delete();
                send(event(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(event(request, "DOWNLOADED"));
            } else {
                throw new IOException("cannot write " + target);
            }
        } catch (IOException e) {
            part.delete();
            send(event(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            // connection is still null when the failure came before it was opened.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent event(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
