/*
 * Holds one CacheItem per audio file key. A write creates the record on first use, while a read of
 * an unknown key returns a fresh default record, so reads never add entries. Status writes notify
 * the single listener only when the status really changes. The map serialises itself as a count
 * followed by, for each entry, the key, path, flag, status name and progress, and CREATOR reads
 * the same fields in the same order.
 */
package com.solmero.toptools.relaxmusic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap NULL_CACHE = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap cache = new AudioCacheMap();
			// Reads the count that writeToParcel wrote first, then one entry per pass; a repeated
			// key overwrites the earlier entry.
			for(int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String audioFile = in.readString();
				item.filePath = in.readString();
				item.isDownloaded = in.readInt() != 0;
				// valueOf throws for a name that is not a CacheItemStatus constant, which makes
				// the whole read fail.
				item.status = CacheItemStatus.valueOf(in.readString());
				item.progress = in.readInt();
				cache.items.put(audioFile, item);
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	/**
	 * Every setter goes through this get-or-create, so any write adds the key to items and makes
	 * containsItem true.
	 */
	private CacheItem obtainItem(String audioFile) {
		CacheItem item = items.get(audioFile);
		if(item == null) {
			item = new CacheItem();
			items.put(audioFile, item);
		}
		return item;
	}

	@Override
	public void setProgress(String audioFile, int progress) {
		obtainItem(audioFile).progress = progress;
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgressStatus(String audioFile, int progress, CacheItemStatus status) {
		// Progress is stored before the status, so a listener fired by the status change can
		// already read the new progress through getItem.
		setProgress(audioFile, progress);
		setItemStatus(audioFile, status);
	}

	@Override
	public void setItemFlag(String audioFile, boolean isDownloaded) {
		obtainItem(audioFile).isDownloaded = isDownloaded;
	}

	@Override
	public void setItemStatus(String audioFile, CacheItemStatus status) {
		CacheItem item = obtainItem(audioFile);
		if(item.status != status) {
			item.status = status;
			if(listener != null)
				listener.onStatusChange(audioFile, status);
		}
	}

	@Override
	public void setItemPath(String audioFile, String filePath) {
		obtainItem(audioFile).filePath = filePath;
	}

	@Override
	public String getFilePath(String audioFile) {
		return getItem(audioFile).filePath;
	}

	@Override
	public String getFileName(String audioFile) {
		return new File(getFilePath(audioFile)).getName();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "relaxmusic").getPath();
	}

	@Override
	public boolean containsItem(String audioFile) {
		return items.containsKey(audioFile);
	}

	@Override
	public CacheItem getItem(String audioFile) {
		CacheItem item = items.get(audioFile);
		// An unknown key gets a new default CacheItem that is not put into items, so changing its
		// fields leaves the map untouched.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String generateFilePath(String audioFile) {
		String name = Uri.parse(audioFile).getLastPathSegment();
		// The name is the hex hash of the whole key plus "_" and the URI's last segment. For
		// example, a key whose hashCode is 255 and whose path ends in a.mp3 gives ff_a.mp3 under
		// the cache directory. With no last segment, only the hex hash remains.
		return new File(getCachePath(), Integer.toHexString(audioFile.hashCode()) + (name != null ? "_" + name : "")).getPath();
	}

	@Override
	public boolean isCached(String audioFile) {
		return getItem(audioFile).isDownloaded;
	}

	@Override
	public CacheItemStatus getStatus(String audioFile) {
		return getItem(audioFile).status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeToParcel and CREATOR must agree on field order and count; adding a field to
		// CacheItem means changing both.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.isDownloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}
}
