/*
 * Callback that receives the file key and the new status when an item's status changes.
 */
package com.solmero.toptools.relaxmusic;

public interface AudioCacheListener {
	void onStatusChange(String audioFile, CacheItemStatus status);
}
