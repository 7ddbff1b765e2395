/*
 * Hands a bound client the AudioCacheService instance itself, so the client calls its methods
 * directly in the same process.
 */
package com.solmero.toptools.relaxmusic;

import android.os.Binder;

public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
