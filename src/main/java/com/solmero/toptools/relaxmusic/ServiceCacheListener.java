/*
 * Forwards each status change reported by an AudioCacheMap to the service's broadcastStatusChange,
 * passing the same file key and status.
 */
package com.solmero.toptools.relaxmusic;

public class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String audioFile, CacheItemStatus status) {
		service.broadcastStatusChange(audioFile, status);
	}
}
