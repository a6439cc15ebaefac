/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, the
 * playlist folder and the sound type (a missing type means TYPE_RINGTONE), then calls storeSound.
 * storeSound builds the media store columns, opens the source through openTrack, and streams it
 * with copy into a new entry or public file. The resulting content uri becomes the default for
 * that type. Every request ends in exactly one broadcast: ERROR unless a uri was stored and set.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a web track from its finished download or else from its address, or a
 * file on the device) to the public Ringtones, Notifications or Alarms folder, registers it in the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app683908.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a thrown exception or a null uri from storeSound both broadcast
        // ERROR without further branches.
        String action = BROADCAST_ERROR;
        try {
            Uri soundUri = storeSound(item, folder, type);
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound: " + e);
        }
        Intent result = new Intent(action);
        // An intent only matches a filter that lists all of its categories, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Opens the track: an asset under the playlist folder, a web track's finished download, a web
     * track not downloaded from its address, or a local file (a path or file:// uri).
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root. With folder
            // "Audio207659/playlist_683908_628627_207659" and uri "sample.mp3", this opens
            // "Audio207659/playlist_683908_628627_207659/sample.mp3"; a null or empty folder opens
            // "sample.mp3".
            return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
        }
        // A finished download is tried first, so a cached web track can be stored while its server
        // is unreachable.
        String path = AudioCacheService.getDownloadedPath(item.uri);
        if (path == null && URLUtil.isNetworkUrl(item.uri)) {
            // Reached only when nothing is downloaded and the uri is http or https; the address is
            // then read directly.
            return new URL(item.uri).openStream();
        } else if (path == null) {
            path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
        }
        File file = new File(path);
        // A missing path or a directory fails here with an IOException, before any media store
        // entry or file exists.
        if (!file.isFile()) {
            throw new IOException("Not a local file: " + item.uri);
        }
        return new FileInputStream(file);
    }

    /**
     * Returns the media store entry of the stored copy. From API 29 the media store makes the
     * file in the public folder and the track is written through it; before that the file is
     * written there directly and registered by its path.
     */
    private Uri storeSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than NOTIFICATION or ALARM, including TYPE_RINGTONE and unknown values,
        // goes to the Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // For the three standard types exactly one of these flags is true, so the entry lists
        // under that type only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before anything is written, so an unreadable track leaves no empty
        // entry or file behind.
        InputStream in = openTrack(item, folder);
        try {
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null uri from insert skips the copy, and the null return makes onHandleIntent
                // broadcast ERROR.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream below throws instead.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name in that folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The entry is registered by the absolute path in DATA, and only after the bytes
                // are written.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            return soundUri;
        } finally {
            // Closes the source on every path; copy closes the destination itself.
            in.close();
        }
    }

    /**
     * Reads 8192 bytes at a time until end of stream. It always closes out, even when a read or
     * write throws, but leaves in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String fileName) {
        // The extension comes from the name: "track.mp3" gives "mp3" and so "audio/mpeg". A name
        // with no known extension, such as "live", gets the "audio/mpeg" fallback.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }
}
