/*
 * Receives a file deletion result for AudioCacheService. On success it clears the item's
 * downloaded flag, sets the status to READY and broadcasts the deletion with both the key and the
 * path. On failure it broadcasts an error naming the path.
 */
package com.solmero.toptools.relaxmusic;

public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String file;
	private final String filePath;

	public FileDeleteCallback(AudioCacheService service, String file, String filePath) {
		this.service = service;
		this.file = file;
		this.filePath = filePath;
	}

	void onDeleteComplete(boolean deleted) {
		if(deleted) {
			service.setItemFlag(file, false);
			service.setItemStatus(file, CacheItemStatus.READY);
			service.broadcastDeleted(file, filePath);
		} else
			service.broadcastErrorMessage(file, "could not delete " + filePath);
	}
}
