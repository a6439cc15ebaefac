/*
 * Keeps an in-memory map of audio items keyed by source URI and mirrors download progress from
 * FileDownloader broadcasts into it. It loads and saves that map by starting the AudioCacheLoader
 * and AudioCacheSaver services and rebroadcasts every outcome under the AudioCache action prefix.
 * Requests arrive as onStartCommand actions, as direct calls on the bound service, or through the
 * CacheServiceHandle methods, which forward to the current map. The loading and saving flags and
 * file names are shared between the request methods and the three receivers. When queueCache
 * switches files, pendingFile carries the next file across the saver's result broadcast to
 * loadCache, and each status change the map reports goes to broadcastStatus and then to the
 * optional listener.
 */
package com.mivorio.dev628627.app683908;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev628627.app683908.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheServiceHandle method forwards to the current map. After onDestroy sets cache to null,
 * they return "", CacheState.NONE or CacheItem.empty(), or do nothing.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {
    /**
     * Set to true when a loader service is started, and set back to false when a loader result for
     * loadingFile arrives or when the loader receiver is registered or unregistered.
     */
    private boolean loading;
    /**
     * The counterpart of loading for the saver: set by saveCache and cleared by the saver
     * receiver, onCreate and onDestroy.
     */
    private boolean saving;
    /**
     * Replaced wholesale by the map parceled in a loader LOADED broadcast, and set to null in
     * onDestroy, so every use checks for null first.
     */
    private CacheServiceHandle cache;
    /**
     * A single external listener, called after the STATUS_CHANGE broadcast for each status change
     * the map reports.
     */
    private CacheServiceHandle.Listener listener;
    private final Handler handler;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose contents are now in cache. It is "" until a load succeeds, and
     * queueCache compares requested names against it.
     */
    private String loadedFile;
    /**
     * The only file name whose loader results are accepted. loadCache will not restart a load for
     * the same name while it is set.
     */
    private String loadingFile;
    /**
     * A file waiting to be loaded once the save of the current one ends. "" means nothing is
     * queued.
     */
    private String pendingFile;
    /**
     * The only file name whose saver results are accepted. saveCache will not start a second save
     * under the same name while it is set.
     */
    private String savingFile;
    /** The created service, which AudioService and SetRingtoneService read without binding it. */
    private static AudioCacheService running;
    
    /**
     * loadingFile and savingFile stay null until onCreate sets them to "". The equals checks in
     * loadCache and saveCache still work while they are null.
     */
    public AudioCacheService() {
        super();
        this.loadedFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }
    
    /**
     * Acts only on broadcasts whose FROM_URI is non-empty and already known to the map, so
     * downloads of URIs the cache does not hold leave it untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev628627.app683908.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.TO_PATH");
                    // AUTOPLAY defaults to false when the downloader's broadcast lacks it. This
                    // lets the flag given to download() reach DOWNLOADED listeners without the
                    // service storing it.
                    AudioCacheService.this.cache.setComplete(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false));
                }
            }
            else if ("com.mivorio.dev628627.app683908.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // A cancelled download only changes its status here. No AudioCache action is
                    // sent beyond what the map's listener produces.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev628627.app683908.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message from the downloader is forwarded. Otherwise
                    // broadcastError() sends the error with an empty FILE extra.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastError(errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
    
    /**
     * Accepts loader results only for the name in loadingFile. Results for an older or unknown
     * load are dropped, so only the latest loadCache call can replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile = fileName;
                    // The whole map is swapped for the loader's copy. Items and statuses held only
                    // in the previous map are no longer visible through this service afterwards.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev628627.app683908.extra.AUDIO_CACHE");
                    // Clears the queue when the loaded file was the pending one, so a later saver
                    // result does not start the same load again.
                    if (fileName.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    // The parceled map arrives without this service's listener, so the same chain
                    // as in onCreate is attached again. Otherwise later status changes would
                    // produce no STATUS_CHANGE broadcasts.
                    AudioCacheService.this.cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loading = false;
                    // Resetting loadingFile to "" lets the same file be loaded again later,
                    // because loadCache refuses a name equal to loadingFile.
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    // A cancelled or failed load keeps the previous map and loadedFile, and only
                    // ends the loading state.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    
    /**
     * Whether the save succeeds, is cancelled or fails, each result for savingFile ends the saving
     * state and then starts any queued load. A failed save does not hold back the pending file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // Example: with A loaded, queueCache("B") sets pendingFile to B and saves A.
                    // The SAVED broadcast for A then calls loadCache("B") and clears the queue.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * The whole map is parceled to AudioCacheSaver. Nothing happens for a null or empty name, a
     * missing map, or a name already being saved. The cast assumes the current map is an
     * AudioCacheMap.
     */
    private void saveCache(final String savingFile) {
        if (savingFile != null && savingFile.length() > 0 && this.cache != null && !savingFile.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", savingFile);
            this.saving = true;
            this.savingFile = savingFile;
            this.startService(intent);
        }
    }
    
    /**
     * Announces a finished save with the file name as FILENAME. broadcastLoaded and
     * broadcastCancelled use the same layout.
     */
    void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }
    
    @Override
    public final CacheItem getItem(final String uri) {
        return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
    }
    
    @Override
    public final String getCacheFolder() {
        return (this.cache != null) ? this.cache.getCacheFolder() : "";
    }
    
    /**
     * Only one listener is held. A new call replaces the previous one, and null stops the calls.
     */
    @Override
    public final void setListener(final Listener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void setItemProgress(final String uri, final int progress) {
        if (this.cache != null) {
            this.cache.setItemProgress(uri, progress);
        }
    }
    
    @Override
    public final void setItemProgressStatus(final String uri, final int progress, final CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemProgressStatus(uri, progress, cacheState);
        }
    }
    
    @Override
    public final void setStatus(final String uri, final CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setStatus(uri, cacheState);
        }
    }
    
    @Override
    public final void setPath(final String uri, final String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }
    
    @Override
    public final void setComplete(final String uri, final boolean complete) {
        if (this.cache != null) {
            this.cache.setComplete(uri, complete);
        }
    }
    
    /**
     * Refuses an empty name, a missing map, or a repeat of the name now loading. A different name
     * starts a second loader, and loadingFile then points to the newest one. For example, loading
     * A and then B means A's LOADED broadcast is ignored.
     */
    void loadCache(final String loadingFile) {
        if (loadingFile != null && loadingFile.length() > 0 && this.cache != null && !loadingFile.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", loadingFile);
            this.loading = true;
            this.loadingFile = loadingFile;
            this.startService(intent);
            // Clears the queue when it holds the file just started, so the next saver result does
            // not load it a second time.
            if (loadingFile.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }
    
    @Override
    public final boolean contains(final String uri) {
        return this.cache != null && this.cache.contains(uri);
    }
    
    /**
     * Used for both loader and saver cancellations, so receivers can tell them apart only by the
     * file name.
     */
    void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }
    
    /**
     * Three cases are handled. With nothing loaded, the file loads at once. With a different file
     * loaded, that file is saved first. With the same file loaded, any queued file is dropped.
     * loadedFile changes only when LOADED arrives, so calls made during a load still compare
     * against the old file.
     */
    public final void queueCache(final String fileName) {
        if (fileName.length() > 0) {
            if (this.loadedFile == null || this.loadedFile.length() == 0) {
                this.loadCache(fileName);
            }
            else if (!fileName.equals(this.loadedFile)) {
                // save the current cache first; the pending file is loaded once saving finishes
                this.pendingFile = fileName;
                this.saveCache(this.loadedFile);
            }
            else {
                this.pendingFile = "";
            }
        }
    }
    
    /** The file of a track whose download the cache holds complete, else null. */
    static String getDownloadedPath(final String uri) {
        // running is read once into a local, so the reference cannot change between the isCached
        // check and the getPath call if onDestroy clears it meanwhile.
        final AudioCacheService service = running;
        return (service != null && service.isCached(uri)) ? service.getPath(uri) : null;
    }
    
    @Override
    public void onCreate() {
        // Initialises the preferences before any later call to CachePreferences.isStorageWritable
        // in download or deleteItem.
        CachePreferences.init(this);
        running = this;
        // A null map or the shared EMPTY map is replaced by a fresh one, so the listener below is
        // never attached to the shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Each status change reported by the map becomes a STATUS_CHANGE broadcast and then a
        // listener call, in that order.
        this.cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is registered only if it is not already set, and onDestroy unregisters and
        // clears all three.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev628627.app683908.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerReceiver(this.saverReceiver, intentFilter);
                // A save started before this receiver existed could never report back here, so the
                // saving state starts cleared.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerReceiver(this.loaderReceiver, intentFilter);
                // The loading state is cleared for the same reason: loader results can only be
                // seen once this receiver is registered.
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }
    
    @Override
    public final boolean isCached(final String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }
    
    /**
     * The receivers are unregistered before the final save, so its result broadcast is no longer
     * handled by this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // Because savingFile was cleared above, the duplicate-name check in saveCache cannot block
        // this last save. If nothing was loaded, loadedFile is "" and no save starts.
        this.saveCache(this.loadedFile);
        if (this.cache != null) {
            // Detaches the listener so the map no longer calls back into the destroyed service.
            // Nulling running then makes getDownloadedPath return null.
            this.cache.setListener(null);
        }
        this.cache = null;
        running = null;
    }
    
    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }
    
    /**
     * Dispatches on the action. START and SET_ITEM do nothing here, and any other action is
     * ignored. START_NOT_STICKY means the system does not restart the service with this intent
     * after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.mivorio.dev628627.app683908.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev628627.app683908.AudioCache.action.SAVE_CACHE")) {
                final String requestedFile = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                String fileName;
                if (requestedFile != null && requestedFile.length() != 0) {
                    fileName = requestedFile;
                }
                else {
                    // An absent or empty FILENAME falls back to this fixed name. The LOAD_CACHE
                    // branch uses the same default, so save and load refer to the same file.
                    fileName = "com.mivorio.dev628627.app683908_cache.dat";
                }
                this.saveCache(fileName);
            }
            else if (action.equals("com.mivorio.dev628627.app683908.AudioCache.action.LOAD_CACHE")) {
                final String requestedFile = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
                String fileName;
                if (requestedFile != null && requestedFile.length() != 0) {
                    fileName = requestedFile;
                }
                else {
                    fileName = "com.mivorio.dev628627.app683908_cache.dat";
                }
                this.loadCache(fileName);
            }
            else if (!action.equals("com.mivorio.dev628627.app683908.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD")) {
                    // OVERWRITE and AUTOPLAY default to false when the intent lacks them. The
                    // boolean result of download is not used on this path.
                    this.download(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false));
                }
                else if (action.equals("com.mivorio.dev628627.app683908.AudioCache.action.DELETE")) {
                    this.deleteItem(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public final CacheState getStatus(final String uri) {
        return (this.cache != null) ? this.cache.getStatus(uri) : CacheState.NONE;
    }
    
    /**
     * The status is sent as the enum constant's name and the URI as FILE, so receivers match it by
     * string.
     */
    final void broadcastStatus(final String uri, final CacheState cacheState) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FILE", uri);
        this.sendBroadcast(intent);
    }
    
    @Override
    public final String getPath(final String uri) {
        return (this.cache != null) ? this.cache.getPath(uri) : "";
    }
    
    @Override
    public final String getFileName(final String uri) {
        return (this.cache != null) ? this.cache.getFileName(uri) : "";
    }
    
    @Override
    public final String generatePath(final String uri) {
        return (this.cache != null) ? this.cache.generatePath(uri) : "";
    }
    
    /**
     * A cancel request goes to FileDownloader only for items in DOWNLOADING. The status changes
     * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            final CacheState status = this.cache.getStatus(uri);
            if (status == CacheState.DOWNLOADING) {
                this.startService(new Intent("com.mivorio.dev628627.app683908.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class).putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", uri));
            }
        }
    }
    
    /**
     * Returns true once the item is cached and storage is writable, even if the path is empty or
     * the deletion is still in progress. The real outcome arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(final String uri) {
        boolean handled = false;
        if (this.cache != null && uri != null && uri.length() > 0 && CachePreferences.isStorageWritable() && this.cache.isCached(uri)) {
            final String path = this.cache.getPath(uri);
            if (path != null && path.length() > 0) {
                // An existing file is handed to FileDeleter, which reports back through the
                // callback. The cache is updated only after a successful result.
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // onDestroy drops the cache when the service ends before the file is gone.
                                if (AudioCacheService.this.cache != null) {
                                    AudioCacheService.this.cache.setComplete(uri, false);
                                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.READY);
                                }
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                // A failed deletion is reported with a message naming the path
                                // under ERROR_MESSAGE and the URI under FILE.
                                final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    }).execute(new String[]{path});
                }
                else {
                    // If the file is already missing, the item is reset to READY and incomplete
                    // right away, without a DELETED broadcast.
                    this.cache.setComplete(uri, false);
                    this.cache.setStatus(uri, CacheState.READY);
                }
            }
            handled = true;
        }
        return handled;
    }
    
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }
    
    final void broadcastError() {
        this.broadcastError("");
    }
    
    /**
     * Sent instead of starting a download. It carries the stored path and the autoplay flag, so
     * listeners can play the existing file.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }
    
    /**
     * The argument goes under FILE. The downloader's error message therefore arrives under FILE,
     * while deleteItem's error uses ERROR_MESSAGE with the URI under FILE.
     */
    final void broadcastError(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app683908.extra.FILE", file);
        this.sendBroadcast(intent);
    }
    
    /**
     * Returns true when the item is served from the cache or a download is started. It returns
     * false for a missing map, an empty URI, or storage that is not writable.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        boolean result = true;
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file is missing falls through and is downloaded again.
            // overwrite=true skips this check entirely.
            if (!overwrite && this.cache.isCached(fromUri)) {
                final String toPath = this.cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return result;
                }
            }
            if (CachePreferences.isStorageWritable()) {
                // QUEUED is set before the downloader starts. FileDownloaderReceiver acts only on
                // URIs the map contains, and DOWNLOADING comes later from the downloader.
                this.cache.setStatus(fromUri, CacheState.QUEUED);
                new File(this.cache.getCacheFolder()).mkdirs();
                // A new path is generated for every download and stored before it is passed on as
                // TO_PATH, so the DOWNLOADED broadcast can be compared with getPath.
                this.cache.setPath(fromUri, this.cache.generatePath(fromUri));
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev628627.app683908.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev628627.app683908.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", autoplay);
                // The overwrite argument only decides whether the cache check above is skipped.
                // The downloader always receives false here.
                intent.putExtra("com.mivorio.dev628627.app683908.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev628627.app683908.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                return result;
            }
        }
        result = false;
        return result;
    }
}
