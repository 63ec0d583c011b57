/*
 * Runs download requests on one background thread, so each request waits for those submitted
 * before it. A start intent queues a job keyed by its source URI, and a cancel intent marks that
 * URI in a shared set that the worker checks before starting and after each buffer read. A counter
 * of unfinished jobs decides when the service stops itself. Bytes are written to a ".part" file
 * beside the target, and the target is replaced only by renaming that file after a full read.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, sending ACCEPT_HEADER and refusing an answer
 * whose type is in UNACCEPTABLE_MIME_TYPES. An existing TO_PATH is kept (and reported downloaded)
 * unless OVERWRITE. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT as given. The action
 * CANCEL stops the queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = AudioCacheLoader.PREFIX;
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final long PROGRESS_INTERVAL = 500;

    private ExecutorService executor;
    /**
     * URIs with a submitted, unfinished job; concurrent sets because the main thread adds and
     * checks while the worker removes.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Jobs submitted and not yet finished; the service may stop only when this is zero.
     */
    private final AtomicInteger jobs = new AtomicInteger();
    /**
     * Written on the main thread and read by the worker, hence volatile; stopSelf(int) stops only
     * when the id is the newest start, so a stale id keeps the service alive for newer intents.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread: downloads run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        final String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        // A null intent or a missing URI has nothing to do, but still lets an idle service stop.
        if (uri == null || uri.length() == 0) {
            stopIfIdle(startId);
        } else if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // A cancel for a URI with no pending job is ignored, so no stale mark can cancel a
            // later request.
            if (this.queued.contains(uri)) {
                this.cancelled.add(uri);
            }
            stopIfIdle(startId);
        } else {
            this.queued.add(uri);
            // Counted on the main thread before submission, so a job finishing on the worker
            // cannot see zero and stop the service while this one waits.
            this.jobs.incrementAndGet();
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent, uri);
                    } finally {
                        // In finally so the marks and the counter are cleared even if download
                        // throws something it does not catch.
                        queued.remove(uri);
                        cancelled.remove(uri);
                        if (jobs.decrementAndGet() == 0) {
                            stopSelf(lastStartId);
                        }
                    }
                }
            });
        }
        // A killed service is not restarted; downloads still queued are lost without a broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops queued jobs; those send no broadcast.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle(int startId) {
        if (this.jobs.get() == 0) {
            stopSelf(startId);
        }
    }

    private void download(Intent request, String uri) {
        final String path = request.getStringExtra(EXTRA_TO_PATH);
        // Cancelled while waiting in the queue: nothing is fetched.
        if (this.cancelled.contains(uri)) {
            broadcast(request, "CANCELLED", null, 0, 0);
            return;
        }
        if (path == null || path.length() == 0) {
            broadcast(request, "ERROR", getString(R.string.audio_cache_download_failed, uri), 0, 0);
            return;
        }
        final File target = new File(path);
        // An existing target is reported as downloaded without any network access.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null, 0, 0);
            return;
        }

        broadcast(request, "DOWNLOADING", null, 0, 0);
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", getString(R.string.audio_cache_http_error, code, uri), 0, 0);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "".
            type = type != null ? type.replaceAll(";.*$", "").trim().toLowerCase(Locale.US) : "";
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(request, "ERROR", getString(R.string.audio_cache_unacceptable_type, type, uri), 0, 0);
                return;
            }

            // -1 when the server sends no length; that value is passed on with PROGRESS.
            final long total = connection.getContentLength();
            final File folder = target.getParentFile();
            if (folder != null) {
                // The result is ignored; a folder that can't be made fails when the part file is
                // opened and ends in ERROR.
                folder.mkdirs();
            }
            long progress = 0;
            // Starting at 0 makes the first chunk report at once; later reports are at least 500
            // ms apart.
            long lastReport = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk just read is dropped.
                    if (this.cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        broadcast(request, "PROGRESS", null, progress, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (this.cancelled.contains(uri)) {
                part.delete();
                broadcast(request, "CANCELLED", null, 0, 0);
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                broadcast(request, "ERROR", getString(R.string.audio_cache_download_failed, uri), 0, 0);
            } else {
                broadcast(request, "DOWNLOADED", null, progress, total);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast(request, "ERROR", getString(R.string.audio_cache_download_failed, uri), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String event, String error, long progress, long total) {
        // The action ends with the event name, for example "FileDownloader.broadcast.PROGRESS"
        // after the prefix.
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        // Only PROGRESS carries byte counts.
        if ("PROGRESS".equals(event)) {
            intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
            intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        }
        if (error != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        }
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
