/*
 * A ServiceCacheListener built from the loader receiver's service field; it forwards status
 * changes in the same way.
 */
package com.solmero.toptools.relaxmusic;

public class LoaderCacheListener extends ServiceCacheListener {
	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
