package com.dalredor.mp3akustikindonesia;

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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the extras of its request. The CANCEL action
 * stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalredor.mp3akustikindonesia.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.dalredor.mp3akustikindonesia.extra.FROM_URI";
    /**
     * Progress broadcasts are at most this often, so a fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /** Uris queued or downloading here, and those of them asked to stop. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * A uri gets in here only while it is in pending, so a cancel for a uri that is not queued or
     * running is dropped and cannot stop a later request for it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Handled here because the queued intent would run only after the download ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Not checking pending here would leave a stray cancel that ends the next request
                // for this uri at once.
                if (uri != null && pending.contains(uri)) {
                    cancelled.add(uri);
                }
            } else if (uri != null) {
                pending.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already handled in onStartCommand, and its queued copy still reaches
        // here, so it is ignored.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            download(intent, uri);
        } finally {
            // Cleared whatever the outcome, so a new request for this uri starts with no cancel.
            pending.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri) {
        // Cancelled while queued: no connection is opened and no file is touched.
        if (cancelled.contains(uri)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);
        File target = new File(request.getStringExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH"));
        // Bytes go to the temp file and are renamed onto target only when complete, so target
        // never holds a partial download.
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.dalredor.mp3akustikindonesia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200..299 is an error: 304 / 100 is 3, 404 / 100 is 4.
            if (code / 100 != 2) {
                sendError(request, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Drops parameters and case: "Text/HTML; charset=utf-8" becomes "text/html". With no
            // Content-Type the type is "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra("com.dalredor.mp3akustikindonesia.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(request, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            // -1 when the server sends no length, and receivers get that value as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            long lastProgress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect only after the current read
                    // returns.
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        Intent progress = new Intent()
                                .putExtra("com.dalredor.mp3akustikindonesia.extra.PROGRESS_BYTES", downloaded)
                                .putExtra("com.dalredor.mp3akustikindonesia.extra.TOTAL_BYTES", total);
                        // The request's extras come with every progress broadcast, so receivers
                        // can tell downloads apart.
                        send("PROGRESS", progress.putExtras(request));
                    }
                }
            }
            if (stopped) {
                // The partial temp file is dropped and target is left as it was.
                temp.delete();
                send("CANCELLED", request);
            } else if (temp.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                // Thrown into the catch below, so a failed rename is handled like a failed read:
                // temp deleted, ERROR sent.
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            sendError(request, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        // ERROR_MESSAGE is put after the request's extras, so it wins over any extra of that name.
        Intent error = new Intent().putExtras(request)
                .putExtra("com.dalredor.mp3akustikindonesia.extra.ERROR_MESSAGE", message);
        send("ERROR", error);
    }

    private void send(String broadcast, Intent extras) {
        Intent intent = new Intent("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast." + broadcast);
        // A receiver's filter has to list CATEGORY_DEFAULT to match, since every category of an
        // intent must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
