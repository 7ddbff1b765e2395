/*
 * Runs download requests from start intents one at a time on a single worker thread, keyed by
 * source URL in a concurrent map so that a CANCEL intent can find them. Each Download opens an
 * HttpURLConnection, rejects non-2xx responses and listed MIME types, streams the body into the
 * target path, and broadcasts DOWNLOADING followed by DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the URL and the path. A failed or cancelled download deletes its target file.
 */
package com.solmero.toptools.relaxmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloader extends Service {
	/**
	 * One core thread, one maximum thread and an unbounded queue: downloads run strictly in the
	 * order they were started, and later ones wait in the queue.
	 */
	private final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Maps a URL to its latest Download. A repeated request for the same URL replaces the entry,
	 * so a later cancel reaches only the newer Download.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();

	class Download implements Runnable {
		final Intent intent;
		final String urlString;
		final String file;
		// seen between reads: a running download stops at its next block of data
		volatile boolean cancelled;

		Download(Intent intent) {
			this.intent = intent;
			urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
			file = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH");
		}

		Intent broadcast(String action) {
			Intent bCastIntent = new Intent(action);
			bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI", urlString);
			bCastIntent.putExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH", file);
			return bCastIntent;
		}

		@Override
		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection)new URL(urlString).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.ACCEPT_HEADER"));
				int responseCode = connection.getResponseCode();
				// Integer division by 100 accepts only 200 to 299. The thrown exception falls into
				// the catch below and becomes an ERROR broadcast.
				if(responseCode / 100 != 2)
					throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
				// Keeps only the media type before any parameters; for example "text/html;
				// charset=utf-8" becomes "text/html". A missing header becomes the string "null".
				String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> badMIMEtypes = intent.getStringArrayListExtra("com.solmero.toptools.relaxmusic.extra.UNACCEPTABLE_MIME_TYPES");
				if(badMIMEtypes != null && badMIMEtypes.contains(mimeType))
					throw new IOException("unacceptable MIME type " + mimeType);
				sendBroadcast(broadcast("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADING"));
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// The flag is checked before each read, so a cancel ends the copy after the
					// block already being read.
					for(int count; !cancelled && (count = in.read(buffer)) != -1; )
						out.write(buffer, 0, count);
				}
				// A copy ended early by a cancel must not be reported as DOWNLOADED, so it becomes
				// an exception that reaches the cleanup and the CANCELLED broadcast.
				if(cancelled)
					throw new IOException("cancelled");
				sendBroadcast(broadcast("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.DOWNLOADED")
						.putExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", intent.getBooleanExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", false)));
			} catch(Exception e) {
				// Deletes the target path whatever step failed, including a failure that happened
				// before the output stream was opened.
				new File(file).delete();
				if(cancelled)
					sendBroadcast(broadcast("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.CANCELLED"));
				else
					sendBroadcast(broadcast("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.ERROR")
							.putExtra("com.solmero.toptools.relaxmusic.extra.ERROR_MESSAGE", e.toString()));
			} finally {
				// The two-argument remove drops the entry only if it still maps to this Download,
				// so a newer request for the same URL stays cancellable.
				downloads.remove(urlString, this);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String urlString = intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI");
		if("com.solmero.toptools.relaxmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Removing the entry first means a second CANCEL for the same URL finds nothing and
			// broadcasts nothing.
			Download download = downloads.remove(urlString);
			if(download != null) {
				// The flag is set before queue.remove, so a task the worker has already taken sees
				// it at its next read.
				download.cancelled = true;
				// a download still waiting never runs; a running one ends itself
				if(queue.remove(download))
					sendBroadcast(download.broadcast("com.solmero.toptools.relaxmusic.FileDownloader.broadcast.CANCELLED"));
			}
		} else {
			Download download = new Download(intent);
			downloads.put(urlString, download);
			queue.execute(download);
		}
		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service to redeliver pending requests.
		return START_NOT_STICKY;
	}
}
