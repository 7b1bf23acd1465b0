/*
 * Android service that holds an in-memory map of audio cache items keyed by URL and coordinates
 * three helper services: a file downloader, a cache saver and a cache loader. Each helper reports
 * back through broadcasts that inner receivers turn into cache updates and into the service's own
 * AudioCache broadcasts. Commands arrive as onStartCommand actions and become download, delete,
 * save or load requests. Save and load share state so that a load asked for during a save waits
 * until the save ends, and only results for the tracked filename are accepted. onCreate wires the
 * cache listener and the receivers, and onDestroy removes them and requests a final save.
 */
package com.mivorio.dev137436.app255822;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages the audio cache: downloads and deletes cached audio files and saves and loads the cache.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the file whose load result was last accepted. onDestroy saves the cache under this
     * name; it stays empty until a load succeeds, and startSave ignores empty names.
     */
    String loadedFile = "";
    /**
     * Load request parked by startLoad while a save is running; the saver receiver starts it once
     * that save ends in any way.
     */
    String pendingFile = "";
    /**
     * Current store that every delegating method forwards to. A LOADED broadcast replaces it with
     * the map from the loader, and onDestroy sets it to null, which is why the methods check for
     * null.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Outside listener, told about each status change after the STATUS_CHANGE broadcast. It is
     * kept on the service, not on the map, so it survives the map being replaced by a load.
     */
    private CacheStore.CacheListener listener;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    /**
     * True from startSave until the saver reports SAVED, CANCELLED or ERROR for savingFile; while
     * true, startLoad parks its request in pendingFile.
     */
    private boolean saving;
    /**
     * Filename of the save in progress. A second save under the same name is ignored, and saver
     * broadcasts for other names are dropped.
     */
    private String savingFile;
    /**
     * Receiver for loader broadcasts; results count only when their FILENAME equals loadingFile,
     * so a newer load supersedes an older one.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;
    private boolean loading;

    /**
     * Each query from here to generatePath forwards to the current cache and returns a neutral
     * value (false, NONE, an empty string or CacheItem.empty()) when the cache is null, as it is
     * after onDestroy.
     */
    @Override
    public final boolean contains(String item) {
        return this.cache != null?this.cache.contains(item):false;
    }

    @Override
    public final boolean isCached(String item) {
        return this.cache != null?this.cache.isCached(item):false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String item) {
        return this.cache != null?this.cache.getStatus(item):CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String item) {
        return this.cache != null?this.cache.getFilePath(item):"";
    }

    @Override
    public final String getFileName(String item) {
        return this.cache != null?this.cache.getFileName(item):"";
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null?this.cache.getCacheDirPath():"";
    }

    @Override
    public final CacheItem getCacheItem(String item) {
        return this.cache != null?this.cache.getCacheItem(item):CacheItem.empty();
    }

    @Override
    public final String generatePath(String item) {
        return this.cache != null?this.cache.generatePath(item):"";
    }

    /**
     * Only stored here; the listeners set on the map in onCreate and in the loader receiver
     * forward to it.
     */
    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter from here to setDownloaded forwards to the cache and does nothing when the cache
     * is null.
     */
    @Override
    public final void setProgress(String item, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(item, progress);
        }

    }

    @Override
    public final void setItemStatus(String item, int progress, CacheItem.CacheState status) {
        if(this.cache != null) {
            this.cache.setItemStatus(item, progress, status);
        }

    }

    @Override
    public final void setStatus(String item, CacheItem.CacheState status) {
        if(this.cache != null) {
            this.cache.setStatus(item, status);
        }

    }

    @Override
    public final void setPath(String item, String path) {
        if(this.cache != null) {
            this.cache.setPath(item, path);
        }

    }

    @Override
    public final void setDownloaded(String item, boolean downloaded) {
        if(this.cache != null) {
            this.cache.setDownloaded(item, downloaded);
        }

    }

    /**
     * Returns true when an existing cached file is reported or a download is started. It returns
     * false for a null or empty URL, a null cache, or no network. Example: overwrite false, item
     * cached and its file on disk gives READY plus ALREADY_IN_CACHE and no download. If the item
     * is cached but the file is gone, it falls through to a new download.
     */
    public final boolean download(String fileUrl, boolean overwrite, boolean play) {
        if(this.cache != null && fileUrl != null && fileUrl.length() > 0) {
            // An already cached file is reported instead of being downloaded again
            if(!overwrite && this.cache.isCached(fileUrl)) {
                String cachedPath = this.cache.getFilePath(fileUrl);
                if((new File(cachedPath)).exists()) {
                    this.cache.setStatus(fileUrl, CacheItem.CacheState.READY);
                    this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fileUrl).putExtra("com.mivorio.dev137436.app255822.extra.TO_PATH", cachedPath).putExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", play));
                    return true;
                }
            }

            // Order matters here: the item is marked QUEUED, the cache directory is created, a
            // path is generated and stored, and only then is TO_PATH read back from the cache for
            // the downloader.
            if(NetworkChecker.isAvailable()) {
                this.cache.setStatus(fileUrl, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(this.cache.getCacheDirPath());
                cacheDir.mkdirs();
                String outputPath = this.cache.generatePath(fileUrl);
                this.cache.setPath(fileUrl, outputPath);
                Intent fileDownloadService = new Intent(this, FileDownloader.class);
                fileDownloadService.putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fileUrl);
                fileDownloadService.putExtra("com.mivorio.dev137436.app255822.extra.TO_PATH", this.cache.getFilePath(fileUrl));
                // The downloader is asked for audio through the Accept header and given text/html
                // as a type to reject.
                fileDownloadService.putExtra("com.mivorio.dev137436.app255822.extra.ACCEPT_HEADER", "audio/*");
                fileDownloadService.putExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", play);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                fileDownloadService.putExtra("com.mivorio.dev137436.app255822.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloadService.putStringArrayListExtra("com.mivorio.dev137436.app255822.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(fileDownloadService);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic error broadcast with an empty FILE and no ERROR_MESSAGE, used when no message or no
     * specific file is known.
     */
    final void broadcastError() {
        this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FILE", ""));
    }

    /**
     * The status travels as the enum constant's name, so receivers must turn it back with valueOf
     * on the same enum.
     */
    final void broadcastStatus(String file, CacheItem.CacheState status) {
        this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.STATUS", status.name()).putExtra("com.mivorio.dev137436.app255822.extra.FILE", file));
    }

    /**
     * Needs a cached item, a non-empty URI and an available network, or it returns false. Once
     * those hold it returns true, even when the stored path is empty and nothing is done. An
     * existing file is deleted on a background DeleteTask, and the outcome arrives in the
     * callback. A missing file only has its state reset synchronously.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if(this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && this.cache.isCached(fromUri)) {
            final String path = this.cache.getFilePath(fromUri);
            if(path != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    (new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            String msg;
                            if(deleted) {
                                // The callback runs after deletion finishes, so it goes through
                                // the service's own setters, which check again for a null cache.
                                // On success the item goes back to not downloaded and READY, and
                                // DELETED carries both URI and path.
                                AudioCacheService.this.setDownloaded(fromUri, false);
                                AudioCacheService.this.setStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fromUri).putExtra("com.mivorio.dev137436.app255822.extra.TO_PATH", path));
                            } else {
                                // Failure sends ERROR with a localized message naming the path,
                                // with the URI as FILE.
                                msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE", msg).putExtra("com.mivorio.dev137436.app255822.extra.FILE", fromUri));
                            }

                        }
                    })).execute(path);
                } else {
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared by the loader and saver receivers; the cancelled filename goes out under the FILENAME
     * extra.
     */
    final void broadcastCancelled(String fileName) {
        this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", fileName));
    }

    final void startLoad(String fileName) {
        // A request for the file already being loaded is ignored. A request for a different file
        // starts another load and overwrites loadingFile, so only that newer load's result is
        // accepted by the loader receiver. During a save the load waits as pendingFile, which the
        // saver receiver starts once the save has ended.
        if(this.saving) {
            this.pendingFile = fileName;
        } else if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            Intent loadService = new Intent(this, AudioCacheLoader.class);
            loadService.putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            this.startService(loadService);
            // A load started directly for the parked file clears it, so the saver receiver does
            // not start it a second time.
            if(fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }

        }
    }

    /**
     * Bound clients get a ServiceBinder wrapping this instance, which gives them the public
     * download, delete and CacheStore methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind for clients that bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkChecker gets the application context before any download or delete asks it
        // whether a network is available.
        NetworkChecker.context = this.getApplicationContext();
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Every status change in the map is rebroadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set.
        this.cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String item, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(item, status);
                if(AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(item, status);
                }

            }
        });
        IntentFilter filter;
        // Each receiver is created and registered only when its field is null, and the matching
        // busy flag and filename are reset with it.
        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app255822.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app255822.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }
        }

    }

    /**
     * From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
     * NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond having the service
     * running, and unknown actions are ignored. SAVE_CACHE and LOAD_CACHE fall back to the default
     * cache file name when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String file;
        if(!action.equals("com.mivorio.dev137436.app255822.AudioCache.action.START")) {
            if(action.equals("com.mivorio.dev137436.app255822.AudioCache.action.SAVE_CACHE")) {
                file = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(file == null || file.length() == 0) {
                    file = "com.mivorio.dev137436.app255822_cache.dat";
                }

                this.startSave(file);
            } else if(action.equals("com.mivorio.dev137436.app255822.AudioCache.action.LOAD_CACHE")) {
                file = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(file == null || file.length() == 0) {
                    file = "com.mivorio.dev137436.app255822_cache.dat";
                }

                this.startLoad(file);
            } else if(!action.equals("com.mivorio.dev137436.app255822.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.mivorio.dev137436.app255822.AudioCache.action.DOWNLOAD")) {
                    String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app255822.extra.OVERWRITE", false);
                    boolean play = intent.getBooleanExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", false);
                    this.download(fileUrl, overwrite, play);
                } else if(action.equals("com.mivorio.dev137436.app255822.AudioCache.action.DELETE")) {
                    String deleteUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                    this.deleteCachedFile(deleteUrl);
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, and no
        // pending command is redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends the whole map as a parcelable extra, so the cache must be an AudioCacheMap; the
     * assignments shown here only store AudioCacheMap instances. A save under the name already in
     * progress is ignored, while a different name starts another save and replaces savingFile.
     */
    final void startSave(String filename) {
        if(filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile)) {
            Intent cacheService = new Intent(this, AudioCacheSaver.class);
            cacheService.putExtra("com.mivorio.dev137436.app255822.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            cacheService.putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", filename);
            this.saving = true;
            this.savingFile = filename;
            this.startService(cacheService);
        }
    }

    /**
     * Receivers are unregistered and the state is reset before the final save. Clearing savingFile
     * lets startSave run even when a save under loadedFile is still in progress, but the result of
     * this last save is no longer received here.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // Saves back to the file that was last loaded; with no successful load, loadedFile is
        // empty and startSave does nothing.
        this.startSave(this.loadedFile);
        if(this.cache != null) {
            // The listener is detached before the cache is dropped so that later status changes on
            // the old map no longer reach this service.
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    /**
     * Turns downloader broadcasts into item states (DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) and
     * AudioCache broadcasts. Any URL the cache does not contain is ignored. Only one of the action
     * checks can match a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errorMessage;
            String fromUrl;
            String toPath;
            if("com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.cache.contains(fromUrl)) {
                    toPath = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fromUrl).putExtra("com.mivorio.dev137436.app255822.extra.TO_PATH", toPath));
                }
            }

            // The item is marked downloaded and DOWNLOADED, and the AUTOPLAY flag sent with the
            // request is passed through so a listener can start playback.
            if("com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.cache.contains(fromUrl)) {
                    toPath = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.TO_PATH");
                    AudioCacheService.this.cache.setDownloaded(fromUrl, true);
                    AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", false);
                    AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FROM_URI", fromUrl).putExtra("com.mivorio.dev137436.app255822.extra.TO_PATH", toPath).putExtra("com.mivorio.dev137436.app255822.extra.AUTOPLAY", autoplay));
                }
            } else if("com.mivorio.dev137436.app255822.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.cache.contains(fromUrl)) {
                    AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                }
            } else if("com.mivorio.dev137436.app255822.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUrl = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.cache.contains(fromUrl)) {
                    AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                    // A message from the downloader is forwarded with the URL as FILE; without
                    // one, the generic error broadcast is used.
                    errorMessage = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev137436.app255822.extra.FILE", fromUrl));
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Accepts loader results only for loadingFile, so results from a superseded or foreign load
     * are dropped. CANCELLED and ERROR just clear the loading state and report.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // Recording the loaded name here is what makes onDestroy save the cache back
                    // to the same file.
                    AudioCacheService.this.loadedFile = filename;
                    // The loaded map replaces the current cache outright, so items held only in
                    // memory before the load are not kept.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app255822.extra.AUDIO_CACHE");
                    if(filename.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }

                    // The listener is attached to the new map so that its status changes keep
                    // being broadcast and forwarded.
                    AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String item, CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatus(item, status);
                            if(AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(item, status);
                            }

                        }
                    });
                    AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", filename));
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }

        }
    }

    /**
     * Any end of the tracked save (SAVED, CANCELLED or ERROR) clears the saving state first and
     * then starts a parked load. Example: LOAD_CACHE for b.dat while a.dat is saving parks b.dat;
     * SAVED for a.dat then calls startLoad(b.dat). Because saving is already false, that call
     * starts the load instead of parking it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendBroadcast((new Intent()).setAction("com.mivorio.dev137436.app255822.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", filename));
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }

        }
    }
}
