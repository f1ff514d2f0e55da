/*
 * Runs one request at a time on the IntentService worker thread, streaming the HTTP response into
 * the hidden part file and renaming it onto TO_PATH only after a complete, uncancelled read. A
 * CANCEL is recorded in cancelTimes as soon as it reaches onStartCommand, on the main thread, so a
 * download busy on the worker thread sees it at its next check. The worker checks for a cancel
 * before connecting, after every read and after the loop. Each outcome goes out as a local
 * broadcast that copies the request's extras.
 */
package com.zentavik.dj;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through .part-NAME beside it, renamed when complete) and reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: 0 when unknown), DOWNLOADED, CANCELLED and
 * ERROR (ERROR_MESSAGE) with the request's extras echoed (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). An existing TO_PATH counts as downloaded unless OVERWRITE.
 * The CANCEL action cancels the downloads of FROM_URI requested (TIMESTAMP) before it, running or
 * queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.zentavik.dj.FileDownloader.action.CANCEL";
    /**
     * Progress is reported only once both thresholds have passed since the last report, so at most
     * about four reports a second and none for less than 64 KiB of new data.
     */
    private static final int PROGRESS_BYTES = 64 * 1024;
    private static final long PROGRESS_MILLIS = 250;

    /**
     * The time of the last CANCEL of each URL. Static, so a cancel reaches the download whichever
     * instance runs it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Recording the cancel here rather than in onHandleIntent matters because a queued CANCEL
        // would only run after the download it targets had finished. With no TIMESTAMP the current
        // time is used, so every download of that URL requested earlier counts as cancelled.
        if(ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.zentavik.dj.extra.FROM_URI"),
                    intent.getLongExtra("com.zentavik.dj.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // A CANCEL is queued too and ignored there, so the service still stops itself.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.zentavik.dj.extra.TO_PATH"));
        // An existing target needs no network: DOWNLOADED is sent at once, with no DOWNLOADING or
        // PROGRESS before it.
        if(file.exists() && !intent.getBooleanExtra("com.zentavik.dj.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        // Hidden, and keeping the extension: shared media folders take only files of their type
        final File partFile = new File(file.getParentFile(), ".part-" + file.getName());
        HttpURLConnection connection = null;
        try {
            // This check runs before DOWNLOADING is sent, so a queued download that was cancelled
            // earlier never opens a connection.
            if(isCancelled(intent)) {
                broadcastCancelled(intent);
                return;
            }
            broadcast("DOWNLOADING", intent);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.zentavik.dj.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 200 is accepted; for example a 206 or 404 response ends in ERROR with that code
            // in the message.
            if(code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.file_downloader_http_error, code));
                return;
            }
            final String contentType = mimeType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zentavik.dj.extra.UNACCEPTABLE_MIME_TYPES");
            if(unacceptable != null && unacceptable.contains(contentType)) {
                broadcastError(intent, getString(R.string.file_downloader_unacceptable_type, contentType));
                return;
            }
            // getContentLength gives -1 when the length is unknown; clamping it makes TOTAL_BYTES
            // 0 in that case.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reportedBytes = 0;
            long reportedTime = SystemClock.elapsedRealtime();
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16 * 1024];
                for(int n; (n = in.read(buffer)) >= 0; ) {
                    // The check comes before writing, so a cancel stops the copy after at most one
                    // more read of up to 16 KiB.
                    if(isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = SystemClock.elapsedRealtime();
                    // Example: with reportedBytes 0 and 70000 bytes done after 300 ms, both tests
                    // pass and a report is sent. With 70000 bytes after 100 ms, no report is sent
                    // until 250 ms have passed.
                    if(done - reportedBytes >= PROGRESS_BYTES && now - reportedTime >= PROGRESS_MILLIS) {
                        broadcastProgress(intent, done, total);
                        reportedBytes = done;
                        reportedTime = now;
                    }
                }
            }
            // This check also catches a cancel that arrives after the last read, and discarding
            // the part file leaves no partial data behind.
            if(isCancelled(intent)) {
                partFile.delete();
                broadcastCancelled(intent);
            } else if(partFile.renameTo(file)) {
                // Throttling may have skipped the last chunks, so this final report lets listeners
                // see the full byte count before DOWNLOADED.
                broadcastProgress(intent, done, total);
                broadcast("DOWNLOADED", intent);
            } else {
                // The exception is caught just below, so a failed rename also deletes the part
                // file and sends ERROR.
                throw new IOException("Unable to rename " + partFile.getPath());
            }
        } catch(IOException e) {
            // Timeouts, read failures and a failed rename all end here with the exception's
            // toString as ERROR_MESSAGE.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a CANCEL for this download's URL came at or after its TIMESTAMP.
     */
    private static boolean isCancelled(final Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra("com.zentavik.dj.extra.FROM_URI"));
        // A request without TIMESTAMP defaults to 0, so any recorded cancel for its URL matches
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.zentavik.dj.extra.TIMESTAMP", 0);
    }

    /**
     * "text/html; charset=UTF-8" gives "text/html".
     */
    private static String mimeType(final String contentType) {
        if(contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private void broadcastCancelled(final Intent request) {
        // The entry is removed only here, once the cancel has been acted on; completed and failed
        // downloads leave it in place.
        cancelTimes.remove(request.getStringExtra("com.zentavik.dj.extra.FROM_URI"));
        broadcast("CANCELLED", request);
    }

    private void broadcastError(final Intent request, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent("ERROR", request)
                .putExtra("com.zentavik.dj.extra.ERROR_MESSAGE", message));
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent("PROGRESS", request)
                .putExtra("com.zentavik.dj.extra.PROGRESS_BYTES", done)
                .putExtra("com.zentavik.dj.extra.TOTAL_BYTES", total));
    }

    private void broadcast(final String name, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, request));
    }

    private static Intent broadcastIntent(final String name, final Intent request) {
        // Copying every request extra lets receivers match a broadcast to its request by FROM_URI
        // or TO_PATH.
        return new Intent("com.zentavik.dj.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
