/*
 * A static holder filled once by init, which caches the default SharedPreferences and picks a
 * storage folder. The getters read only those two fields, so while they are still null both
 * switches read as on and the folder path is empty.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Download-cache settings, read from the app's default preferences, and the cache folder.
 * AudioCacheService calls init when it starts; until then the defaults hold and storage is not writable.
 */
public final class CachePreferences {
    private static SharedPreferences prefs;
    private static File storageDir;

    private CachePreferences() {
    }

    /** Picks the app's external files dir when mounted, else its internal files dir. */
    static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalFilesDir(null) : null;
        storageDir = (dir != null) ? dir : context.getFilesDir();
    }

    /** Completed downloads are kept while their files exist; off, they are forgotten on each pass. */
    static boolean isKeepDownloadsEnabled() {
        // Null prefs means init has not run; both switches then default to on, as they do when the
        // key was never saved.
        return prefs == null || prefs.getBoolean("keep_downloads", true);
    }

    /** Queued items start downloading when a page reconciles its list. */
    static boolean isAutoDownloadEnabled() {
        return prefs == null || prefs.getBoolean("auto_download", true);
    }

    static boolean isStorageWritable() {
        return storageDir != null && storageDir.canWrite();
    }

    /** Where downloaded tracks go; "" before init. */
    static String getCacheFolder() {
        // Only builds the path under the chosen storage dir; the folder itself is not created
        // here.
        return (storageDir != null) ? new File(storageDir, "audio_cache").getPath() : "";
    }
}
