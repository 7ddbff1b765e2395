/*
 * Values an item's status takes; NONE is what every new CacheItem starts with.
 */
package com.solmero.toptools.relaxmusic;

public enum CacheItemStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
