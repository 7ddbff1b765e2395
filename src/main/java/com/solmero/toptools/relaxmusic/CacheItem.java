/*
 * Mutable record for one audio file; a new record has an empty path, is not downloaded, has status
 * NONE and has progress 0.
 */
package com.solmero.toptools.relaxmusic;

public class CacheItem {
	public String filePath = "";
	public boolean isDownloaded;
	public CacheItemStatus status = CacheItemStatus.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
