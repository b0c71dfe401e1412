/*
 * Runs downloads one at a time on the IntentService worker thread. A static set of URLs marked for
 * cancel is written from the main thread and checked between reads. Bytes go to TO_PATH plus
 * ".part", which is renamed to TO_PATH only when the read finishes without a cancel. On an
 * IOException or a cancel the temp file is deleted. The finally block clears the URL's cancel
 * mark, so a later download of the same URL starts clean.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a temp file beside it. It broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras back. CANCEL stops the
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.quaritec.djbulanbintang.adasayangtiktok.extra.";
    /** A download is written to TO_PATH with this suffix until it is complete. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * URLs whose download is to stop. Written on the main thread while the worker downloads.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, when it arrives. In onHandleIntent it would
     * wait in the queue behind the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A cancel queued after its download has nothing left to stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clears any mark left by a cancel whose URL wasn't downloading.
            cancelled.remove(url);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        // Sent before connecting, so even a connection that fails at once is followed by an ERROR
        // broadcast.
        send(reply(intent, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (intent.hasExtra(EXTRA_PREFIX + "ACCEPT_HEADER")) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            }
            // Any status outside 200 to 299 fails: 404 / 100 is 4, so a 404 becomes an IOException
            // and ends in ERROR.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased: "text/html; charset=UTF-8"
            // is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(url + ": unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                // The cancel mark is checked before each read, so a cancel stops the copy within
                // one 16 KiB chunk. The loop also ends when read returns -1 at the end of the
                // stream.
                for (int n; !cancelled.contains(url) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that, at most one is sent every 500 ms.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked after the streams close, so the partial file is no longer open when it is
            // deleted.
            if (cancelled.contains(url)) {
                temp.delete();
                send(reply(intent, "CANCELLED"));
            } else if (temp.renameTo(new File(toPath))) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            // Runs for connection, HTTP, type, copy and rename failures alike, so no partial file
            // is left and the message goes out with ERROR.
            temp.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            cancelled.remove(url);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String broadcast) {
        // Copies all request extras, such as FROM_URI and TO_PATH, onto the reply, so a receiver
        // can match it to its request.
        return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
