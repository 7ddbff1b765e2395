/*
 * Writes the AudioCacheMap passed in the intent to an app-private file as raw parcel bytes on an
 * IntentService worker thread; AudioCacheLoader reads the same format back. The broadcast keeps
 * the ERROR action unless the marshal and the write both complete, in which case it becomes SAVED.
 * It carries FILENAME either way.
 */
package com.solmero.toptools.relaxmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.solmero.toptools.relaxmusic.extra.AUDIO_CACHE");
		Intent bCastIntent = new Intent("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces the file's earlier contents instead of appending to them.
		try(FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			bCastIntent.setAction("com.solmero.toptools.relaxmusic.AudioCacheSaver.broadcast.SAVED");
		} catch(Exception e) {
		} finally {
			parcel.recycle();
		}
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FILENAME", fileName);
		sendBroadcast(bCastIntent);
	}
}
