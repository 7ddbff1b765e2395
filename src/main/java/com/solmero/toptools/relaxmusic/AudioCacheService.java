/*
 * Runs as an Android service that holds the current audio cache, a store of items keyed by source
 * URI, and hands slow work to three helper services: a loader, a saver and a file downloader.
 * Requests arrive as start commands or as calls through the AudioCacheBinder returned on bind.
 * Each request sends an intent to a helper and records the pending file name. The matching
 * receiver checks each reply against that name, updates the shared state and item statuses, and
 * re-broadcasts the result under AudioCache.broadcast actions. Switching to another cache file is
 * done in order: the loaded file is saved first, and the new one is loaded when the save ends.
 */
package com.solmero.toptools.relaxmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the file whose contents are in cache. It stays empty until the first LOADED reply,
	 * and it is the file that is saved on destroy and before a switch.
	 */
	String loadedFile;
	/**
	 * File most recently requested from the loader. Loader replies for any other name are ignored,
	 * and it is reset to empty once a reply for it arrives.
	 */
	String loadingFile;
	/**
	 * File the saver is writing. It drops saver replies for other files and stops saveCache from
	 * starting a second save of the same file.
	 */
	String savingFile;
	/**
	 * Set true when a load request is sent and false on any loader reply or in onCreate and
	 * onDestroy.
	 */
	boolean loading;
	boolean saving;
	/**
	 * File that switchCache chose to load after the current save ends. Empty means nothing is
	 * waiting.
	 */
	String pendingFile;
	/**
	 * Backing store for every delegate method. It is replaced by the instance parcelled in a
	 * LOADED reply and set to null in onDestroy, which is why each delegate checks for null.
	 */
	AudioCacheStore cache;
	/**
	 * Kept by setListener only. It is not passed on to cache.
	 */
	AudioCacheListener listener;
	/**
	 * Non-null exactly while registered, so the null checks in onCreate and onDestroy keep
	 * registration and unregistration paired.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();

	/**
	 * Turns downloader broadcasts into item status changes and service broadcasts. Replies whose
	 * URI is empty or absent from the current cache are dropped, including downloads started for a
	 * cache that has since been replaced.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
		/**
		 * Set to the enclosing service by onCreate, so it is the same object as the outer
		 * instance.
		 */
		final AudioCacheService service;
		
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
            	if(urlString != null && urlString.length() > 0 && service.cache.containsItem(urlString)) {
                	String file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH");
                	// The status is updated before the broadcast, so a listener that reacts to the
                	// broadcast already sees DOWNLOADING.
                	service.cache.setItemStatus(urlString, CacheItemStatus.DOWNLOADING);
                	service.broadcastDownloading(urlString, file);
            	}
            }
            if("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
            	if(urlString != null && urlString.length() > 0 && service.cache.containsItem(urlString)) {
                	String file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH");
                	// Marks the item as cached before setting its status, so isCached is true once
                	// DOWNLOADED is reported. The autoplay extra is passed through unchanged.
                	service.cache.setItemFlag(urlString, true);
                	service.cache.setItemStatus(urlString, CacheItemStatus.DOWNLOADED);
                	boolean autoplay = intent.getBooleanExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", false);
                	service.broadcastDownloaded(urlString, file, autoplay);
            	}
            } else if("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
            	if(urlString != null && urlString.length() > 0 && service.cache.containsItem(urlString)) {
                	// A cancel only changes the item status; this receiver sends no service
                	// broadcast for it.
                	service.cache.setItemStatus(urlString, CacheItemStatus.CANCELLED);
            	}
            } else if("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.ERROR".equals(action)) {
            	String urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
            	if(urlString != null && urlString.length() > 0 && service.cache.containsItem(urlString)) {
                	service.cache.setItemStatus(urlString, CacheItemStatus.ERROR);
                	String messageString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.ERROR_MESSAGE");
                	// A non-empty message is forwarded with the URI in the FILE extra. Otherwise a
                	// generic error goes out with an empty FILE extra.
                	if(messageString != null && messageString.length() > 0)
                		service.broadcastErrorMessage(urlString, messageString);
                	else service.broadcastError();
            	}
            }
        }
    }
	
	/**
	 * Ends a save started by saveCache. Saved, cancelled and failed replies all clear the saving
	 * state and then start any load that switchCache queued, so a switch goes ahead even when the
	 * save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		final AudioCacheService service;
		
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	// Example: after switchCache("b.dat") with "a.dat" loaded, savingFile is "a.dat"
            	// and pendingFile is "b.dat". SAVED with FILENAME "a.dat" broadcasts, clears
            	// savingFile, calls loadCache("b.dat") and empties pendingFile. A reply naming any
            	// other file, or none, changes nothing.
            	if(fileName != null && fileName.equals(service.savingFile)) {
                	service.broadcastSaved(fileName);
                	service.saving = false;
                	service.savingFile = "";
                	if(service.pendingFile != null && service.pendingFile.length() > 0) {
                		service.loadCache(service.pendingFile);
                		service.pendingFile = "";
                	}
            	}
            } else
            if("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	if(fileName != null && fileName.equals(service.savingFile)) {
                	service.broadcastCancelled(fileName);
                	service.saving = false;
                	service.savingFile = "";
                	if(service.pendingFile != null && service.pendingFile.length() > 0) {
                		service.loadCache(service.pendingFile);
                		service.pendingFile = "";
                	}
            	}
            } else
            if("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	if(fileName != null && fileName.equals(service.savingFile)) {
                	service.broadcastError();
                	service.saving = false;
                	service.savingFile = "";
                	if(service.pendingFile != null && service.pendingFile.length() > 0) {
                		service.loadCache(service.pendingFile);
                		service.pendingFile = "";
                	}
            	}
            }
        }
    }
	
	/**
	 * Ends a load started by loadCache. Only LOADED changes which cache is active. A cancelled or
	 * failed load keeps the previous cache and loadedFile and only clears the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		final AudioCacheService service;
		
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	if(fileName != null && fileName.equals(service.loadingFile)) {
            		service.loadedFile = fileName;
                	// The store is swapped for the instance unparcelled from the reply. The old
                	// object, which still carries the listener set in onCreate, is dropped.
                	service.cache = intent.getParcelableExtra("com.solmero.toptools.relaxmusic.extra.AUDIO_CACHE");
                	// Clears a queued switch that targets the file just loaded, so it will not be
                	// loaded a second time.
                	if(fileName.equals(service.pendingFile)) {
                		service.pendingFile = "";
                	}
                	// The new instance gets a listener built around this receiver. The
                	// ServiceCacheListener from onCreate stays on the replaced object.
                	service.cache.setListener(new LoaderCacheListener(this));
                	service.broadcastLoaded(fileName);
                	service.loading = false;
                	service.loadingFile = "";
            	}
            } else
            if("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	if(fileName != null && fileName.equals(service.loadingFile)) {
                	service.broadcastCancelled(fileName);
                	service.loading = false;
                	service.loadingFile = "";
            	}
            } else
            if("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
            	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
            	if(fileName != null && fileName.equals(service.loadingFile)) {
                	service.broadcastError();
                	service.loading = false;
                	service.loadingFile = "";
            	}
            }
        }
    }
	
	/**
	 * loadedFile and pendingFile start empty and cache starts as a fresh map, so the string checks
	 * and delegates work before onCreate. loadingFile and savingFile stay null until onCreate.
	 */
	public AudioCacheService() {
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

	@Override
	public void onCreate() {
        // Replaces a missing store or the NULL_CACHE sentinel with an empty map before attaching
        // the listener.
        if(cache == null || cache == AudioCacheMap.NULL_CACHE)
        	cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));
		// Each receiver is registered only if it is not already registered. The filters carry
		// CATEGORY_DEFAULT, matching the category the helpers' broadcasts are shown to use here.
		if(downloaderReceiver == null) {
	        final IntentFilter broadcastFilter = new IntentFilter("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADED");  
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADING"); 
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.CANCELLED");
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if(downloaderReceiver != null)
	        	registerReceiver(downloaderReceiver, broadcastFilter);
		}
		// The saving state is reset together with registering the receiver, so replies can only
		// match saves started afterwards.
		if(saverReceiver == null) {
	        final IntentFilter broadcastFilter = new IntentFilter("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.SAVED");  
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.CANCELLED");
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);  
	        if(saverReceiver != null) {
	            registerReceiver(saverReceiver, broadcastFilter);
	            saving = false;
	            savingFile = "";
	        }
		}
		if(loaderReceiver == null) {
	        final IntentFilter broadcastFilter = new IntentFilter("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.LOADED");  
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.CANCELLED");
	        broadcastFilter.addAction("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);  
	        if(loaderReceiver != null) {
	        	registerReceiver(loaderReceiver, broadcastFilter);
	        	loading = false;
	            loadingFile = "";
	        }
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters all three receivers and resets the loading and saving state before saving.
		// Clearing savingFile lets saveCache send the final save even if a save of the same file
		// was pending. No reply to that save is handled, because the receiver is already gone.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
            loadingFile = "";
		}
		// Skipped when no cache file was ever loaded, because saveCache ignores an empty name. It
		// runs while cache is still set, since the cache is written into the save intent.
		saveCache(loadedFile);
		if(cache != null) {
			cache.setListener(null);
		}
		// From here on every delegate returns its default value, and saveCache, loadCache and
		// downloadFile do nothing.
		cache = null;
	}

	/**
	 * Dispatches on the intent action, so the intent and its action must be non-null. START does
	 * nothing beyond ensuring the service is created. SAVE_CACHE and LOAD_CACHE fall back to a
	 * default file name when none or an empty one is given. START_NOT_STICKY means the system will
	 * not recreate the service just to resume after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.START")) {
        }
        else if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.SAVE_CACHE")) {
        	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0)
        		fileName = "com.solmero.toptools.app427944_cache.dat";
        	saveCache(fileName);
        }
        else if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.LOAD_CACHE")) {
        	String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
        	if(fileName == null || fileName.length() == 0)
        		fileName = "com.solmero.toptools.app427944_cache.dat";
        	loadCache(fileName);
        } else if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.SET_ITEM")) {
        	String file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
        	// SET_ITEM records an existing local file for a URI: it stores the path, then marks
        	// the item as cached without downloading.
        	setItemPath(file, intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH"));
        	setItemFlag(file, true);
        } else if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.DOWNLOAD")) {
        	String file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.solmero.toptools.relaxmusic.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", false);
    		downloadFile(file, overwrite, autoplay);
        } else if(action.equals("com.solmero.toptools.relaxmusic.AudioCache.action.DELETE")) {
        	String file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
    		deleteCachedFile(file);
        }
		return START_NOT_STICKY;
	}
	
	/**
	 * Does nothing for an empty name, a null cache, or a save of that same file still in progress.
	 * The cast requires the live store to be an AudioCacheMap, which is also the Parcelable type
	 * the saver receives.
	 */
	private void saveCache(String fileName) {
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
	        Intent i = new Intent(this, AudioCacheSaver.class);
	        i.putExtra("com.solmero.toptools.relaxmusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	        i.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
	        saving = true;
	        savingFile = fileName;
	       	startService(i);
		}
	}
	
	/**
	 * Still requires a non-null cache, although a successful load replaces it. Asking again for
	 * the file already loading is ignored, while a different name overwrites loadingFile, so
	 * replies for the earlier request are dropped.
	 */
	void loadCache(String fileName) {
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
	        Intent i = new Intent(this, AudioCacheLoader.class);
	        i.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
	        loading = true;
	        loadingFile = fileName;
	       	startService(i);
	       	// Starting the load fulfils a queued switch to this same file.
	       	if(fileName.equals(pendingFile))
	       		pendingFile = "";
		}
	}
	
	/**
	 * With nothing loaded yet, the file is loaded at once. With a different file loaded, the
	 * current one is saved first and the new name waits in pendingFile for the saver receiver.
	 * Asking for the file already loaded just cancels any queued switch.
	 */
	public void switchCache(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(loadedFile == null || loadedFile.length() == 0)
				loadCache(fileName);
			else {
				if(!fileName.equals(loadedFile)) {
					// the new cache is loaded once the current one has been saved
					pendingFile = fileName;
					saveCache(loadedFile);
				} else
					pendingFile = "";
			}
		}
	}
	
	/**
	 * Only items that are QUEUED or DOWNLOADING are cancelled. The status changes later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(String fromPath) {
		if(cache == null || fromPath == null || fromPath.length() == 0)
			return;
		CacheItemStatus status = cache.getStatus(fromPath);
		if(status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
			Intent bCastIntent = new Intent("com.solmero.toptools.relaxmusic.FileDownloader.action.CANCEL");
			bCastIntent.setClass(this, FileDownloader.class);
			bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", fromPath);  
			startService(bCastIntent);
		}
	}
	
	/**
	 * Returns true if the file is already present or a download was queued. It returns false for a
	 * null cache, an empty path or no connectivity. Setting overwrite skips the cache check, but
	 * the downloader itself always receives OVERWRITE false.
	 */
	public boolean downloadFile(String path, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if(cache != null && path != null && path.length() > 0) {
			if(!overwrite && cache.isCached(path)) {
				String filePath = cache.getFilePath(path);
				
				// An item flagged as cached whose file is gone falls through to a fresh download
				// instead of being reported as present.
				if((new File(filePath)).exists()) {
					cache.setItemStatus(path, CacheItemStatus.READY);
					Intent bCastIntent = new Intent();
					bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.ALREADY_IN_CACHE");  
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", path);
					bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", filePath);  
					bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", autoplay);  
					// Answers at once with ALREADY_IN_CACHE, which carries the same extras as
					// DOWNLOADED, so callers can treat both replies alike.
					sendBroadcast(bCastIntent);
					result = true;
					return result;
				}
			}

			String dest = "";
			// Without connectivity nothing is queued, no status changes and no broadcast is sent.
			if (ConnectivityChecker.isAvailable()) {
				cache.setItemStatus(path, CacheItemStatus.QUEUED);
				// do it in background
				File filedir = new File(cache.getCachePath());
				// The cache directory is created and the generated path is stored before the
				// intent is built, so TO_PATH reads back the stored path.
				filedir.mkdirs();
				dest = cache.generateFilePath(path);
				cache.setItemPath(path, dest);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", path);
				i.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", cache.getFilePath(path));
				i.putExtra("com.solmero.toptools.relaxmusic.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", autoplay);
				i.putExtra("com.solmero.toptools.relaxmusic.extra.OVERWRITE", false);
				ArrayList<String> badMIMEtypes = new ArrayList<String>();
				badMIMEtypes.add("text/html");
				i.putStringArrayListExtra("com.solmero.toptools.relaxmusic.extra.UNACCEPTABLE_MIME_TYPES", badMIMEtypes);
				startService(i);
				result = true;
	        }
		}
		return result;
	}
	
	/**
	 * Returns true whenever the item is flagged as cached, even if its path is empty and nothing
	 * is done. An existing file is deleted in the background through FileDeleteTask with a
	 * callback that holds the service, the URI and the path. A file that is already missing is
	 * unflagged and set to READY at once.
	 */
	public boolean deleteCachedFile(String file) {
		boolean result = false;
		if(cache != null && file != null && file.length() > 0 && cache.isCached(file)) {
			result = true;
			String filePath = cache.getFilePath(file);
			if(filePath != null && filePath.length() > 0) {
				File f = new File(filePath);
				if(f.exists()) {
					new FileDeleteTask(new FileDeleteCallback(this, file, filePath)).execute(filePath);
				} else {
					cache.setItemFlag(file, false);
					cache.setItemStatus(file, CacheItemStatus.READY);
				}
			}
		}
		return result;
	}
	
	/**
	 * The store methods from here to getStatus, other than setListener, forward to cache. While
	 * cache is null they do nothing or return an empty string, false, CacheItem.empty() or NONE.
	 */
	@Override
	public void setProgress(String audioFile, int progress) {
		if(cache != null)
			cache.setProgress(audioFile, progress);
	}
	
	/**
	 * Only stores the listener. The cache keeps whichever listener onCreate or the loader receiver
	 * gave it.
	 */
	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setItemProgressStatus(String audioFile, int progress, CacheItemStatus status) {
		if(cache != null)
			cache.setItemProgressStatus(audioFile, progress, status);
	}
	
	@Override
	public void setItemFlag(String audioFile, boolean isDownloaded) {
		if(cache != null)
			cache.setItemFlag(audioFile, isDownloaded);
	}

	@Override
	public void setItemStatus(String audioFile, CacheItemStatus status) {
		if(cache != null)
			cache.setItemStatus(audioFile, status);
	}

	@Override
	public void setItemPath(String audioFile, String filePath) {
		if(cache != null)
			cache.setItemPath(audioFile, filePath);
	}

	@Override
	public String getFilePath(String audioFile) {
		return cache != null ? cache.getFilePath(audioFile) : "";
	}

	@Override
	public String getFileName(String audioFile) {
		return cache != null ? cache.getFileName(audioFile) : "";
	}

	@Override
	public String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public boolean containsItem(String audioFile) {
		return cache != null ? cache.containsItem(audioFile) : false;
	}

	@Override
	public CacheItem getItem(String audioFile) {
		return cache != null ? cache.getItem(audioFile) : CacheItem.empty();
	}

	@Override
	public String generateFilePath(String audioFile) {
		return cache != null ? cache.generateFilePath(audioFile) : "";
	}

	@Override
	public boolean isCached(String audioFile) {
		return cache != null ? cache.isCached(audioFile) : false;
	}

	@Override
	public CacheItemStatus getStatus(String audioFile) {
		return cache != null ? cache.getStatus(audioFile) : CacheItemStatus.NONE;
	}
	
	/**
	 * Each helper below sends an implicit broadcast with CATEGORY_DEFAULT. Load and save results
	 * name the cache file in FILENAME, while errors and status changes use the FILE extra.
	 */
	void broadcastLoaded(String fileName) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.LOADED");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
        this.sendBroadcast(bCastIntent);
	}

	void broadcastSaved(String fileName) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.SAVED");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
        this.sendBroadcast(bCastIntent);
	}
	
	void broadcastCancelled(String fileName) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.CANCELLED");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
        this.sendBroadcast(bCastIntent);
	}
	
	void broadcastError(String fileName) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.ERROR");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILE", fileName);
        this.sendBroadcast(bCastIntent);
	}
	
	/**
	 * Sends an error with an empty FILE extra, for failures where no file name is given to report.
	 */
	void broadcastError() {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.ERROR");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILE", "");
        this.sendBroadcast(bCastIntent);
	}
	
	void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.ERROR");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.ERROR_MESSAGE", errorMessage);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILE", fileName);
        this.sendBroadcast(bCastIntent);
	}
	
	/**
	 * The status travels as its enum constant name, so renaming a CacheItemStatus constant changes
	 * the value that receivers see.
	 */
	void broadcastStatusChange(String audioFile, CacheItemStatus status) {
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.STATUS_CHANGE");
        bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.STATUS", status.name());
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILE", audioFile);
        this.sendBroadcast(bCastIntent);
	}
	
	/**
	 * Carries the source URI, the local path and the autoplay flag from the downloader's reply.
	 */
	void broadcastDownloaded(String urlString, String file, boolean autoplay) {
    	Intent bCastIntent = new Intent();
    	bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.DOWNLOADED");  
    	bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", urlString);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", file);  
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", autoplay);  
        this.sendBroadcast(bCastIntent);
	}
	
	void broadcastDeleted(String urlString, String file) {
    	Intent bCastIntent = new Intent();
    	bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.DELETED");  
    	bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", urlString);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", file);  
        this.sendBroadcast(bCastIntent);
	}
	
	/**
	 * Sent when the downloader reports that it has started. Unlike DOWNLOADED, it carries no
	 * autoplay flag.
	 */
	void broadcastDownloading(String urlString, String file) {
    	Intent bCastIntent = new Intent();
    	bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCache.broadcast.DOWNLOADING");  
    	bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", urlString);
        bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", file);  
        this.sendBroadcast(bCastIntent);
	}
}
