/*
 * Contract for the per-file cache store: setters keyed by the audio file string, lookups for an
 * item's path, flag and status, the shared cache directory, and the path a new download should be
 * written to.
 */
package com.solmero.toptools.relaxmusic;

public interface AudioCacheStore {
	void setProgress(String audioFile, int progress);
	void setListener(AudioCacheListener listener);
	void setItemProgressStatus(String audioFile, int progress, CacheItemStatus status);
	void setItemFlag(String audioFile, boolean isDownloaded);
	void setItemStatus(String audioFile, CacheItemStatus status);
	void setItemPath(String audioFile, String filePath);
	String getFilePath(String audioFile);
	String getFileName(String audioFile);
	String getCachePath();
	boolean containsItem(String audioFile);
	CacheItem getItem(String audioFile);
	String generateFilePath(String audioFile);
	boolean isCached(String audioFile);
	CacheItemStatus getStatus(String audioFile);
}
