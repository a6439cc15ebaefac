/*
 * Runs as an IntentService, so onHandleIntent handles one intent at a time on a worker thread
 * while onStartCommand runs on the main thread as each intent arrives. The threads share
 * currentUri and cancelled: the worker publishes the uri it is fetching, and a matching CANCEL
 * sets the flag that the copy loop checks between reads. Every outcome leaves as a broadcast built
 * by broadcast().
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through DOWNLOADING, DOWNLOADED,
 * CANCELLED and ERROR broadcasts. The body goes to a ".part" file first, so TO_PATH only ever holds
 * a whole download; without OVERWRITE an existing TO_PATH counts as downloaded. CANCEL (with
 * FROM_URI) stops the running download.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.FileDownloader.action.CANCEL";
    /**
     * Null except while a download runs, so a CANCEL for a queued or finished uri matches nothing.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent works; the queued CANCEL is then a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI").equals(currentUri)) {
            cancelled = true;
        }
        // Every intent, CANCEL included, is still queued for the worker; onHandleIntent drops
        // CANCEL at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
        final File target = new File(toPath);
        if (!intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        // Reset before connecting, so a cancel aimed at an earlier download cannot stop this one.
        cancelled = false;
        currentUri = fromUri;
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ACCEPT_HEADER"));
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing Content-Type becomes "" and
            // is looked up as such.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev628627.app683908.extra.UNACCEPTABLE_MIME_TYPES");
            // Rejected before anything is written, so no part file exists yet.
            if (unacceptable.contains(type)) {
                in.close();
                broadcast("ERROR", fromUri, null, false, getString(R.string.unacceptable_download_type, type));
                return;
            }
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // cancelled is tested before each read, so a cancel takes effect within one
                // 8192-byte chunk.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // On success and failure alike, the part file is closed before the delete or
                // rename below.
                out.close();
                in.close();
            }
            // A cancel arriving after the last read still wins: the complete part is deleted and
            // CANCELLED is sent.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", fromUri, null, false, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                // Thrown so that the catch below deletes the part and reports ERROR, like any
                // other I/O failure.
                throw new IOException("Unable to rename " + part + " to " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", fromUri, null, false, e.toString());
        } finally {
            // Cleared on every outcome so that a later CANCEL cannot match a download that has
            // ended.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the fixed prefix plus the name, e.g. ending in ".broadcast.ERROR"; failures
     * send a null TO_PATH and AUTOPLAY false.
     */
    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        final Intent intent = new Intent("com.mivorio.dev628627.app683908.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
