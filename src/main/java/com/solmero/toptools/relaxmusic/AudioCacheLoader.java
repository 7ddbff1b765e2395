/*
 * Reads a cache file from app-private storage on an IntentService worker thread, rebuilds an
 * AudioCacheMap from its raw parcel bytes, and broadcasts the result. The broadcast starts with
 * the ERROR action and switches to LOADED only after parsing succeeds, so any exception leaves it
 * as ERROR. Either way it carries the FILENAME extra, so a receiver can tell which file the answer
 * is for.
 */
package com.solmero.toptools.relaxmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
		Intent bCastIntent = new Intent("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			File file = getFileStreamPath(fileName);
			// a file not written yet is an empty cache
			if(file.exists()) {
				byte[] data = new byte[(int)file.length()];
				try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(data);
				}
				// unmarshall leaves the data position at the end of the bytes, so it is reset to 0
				// before the CREATOR reads the count and the items.
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCacheLoader.broadcast.LOADED");
			bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.AUDIO_CACHE", cache);
		} catch(Exception e) {
		} finally {
			// Runs on both the success and the failure path, so the obtained parcel is always
			// returned to the pool.
			parcel.recycle();
		}
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
		sendBroadcast(bCastIntent);
	}
}
