/*
 * Drives AudioCacheService end to end under Robolectric through ServiceHost, which turns text
 * commands into intents, runs the services the app starts, and collects broadcasts until the app
 * is quiet. A local HTTP server returns a fixed 50000-byte body and counts requests, so tests can
 * show that a cached or queued file was never fetched. Each test begins with START, then checks
 * statuses, files on disk and broadcast extras, querying the bound service directly between
 * commands.
 */
package com.solmero.toptools.relaxmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final ServiceHost host = new ServiceHost();
	private final byte[] audio = new byte[50000];
	/**
	 * Incremented once per request the server handles; the download and cancel tests compare it
	 * with the number of files that should really have been fetched.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Seed 1 fills the body with the same bytes on every run, so the file read back can be
		// compared byte for byte.
		new Random(1).nextBytes(audio);
		// serves audio; missing.mp3 is a 404, page.html an HTML page, slow.mp3 comes in over ten seconds
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length header is always the full 50000 bytes, even for the 404, so every path
			// streams the same body.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, audio.length);
			try(OutputStream body = exchange.getResponseBody()) {
				// 1000-byte chunks divide 50000 evenly into 50 writes. slow.mp3 sleeps 200 ms
				// after each one, so 50 × 200 ms gives about ten seconds.
				for(int sent = 0; sent < audio.length; sent += 1000) {
					body.write(audio, sent, 1000);
					body.flush();
					if(path.equals("/slow.mp3"))
						Thread.sleep(200);
				}
			} catch(Exception e) {
			}
		});
		server.start();
		// Port 0 asked the system for a free port, so the base URL is built from the port actually
		// bound.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Every test starts with the service already created by START.
		host.run("START");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Returns the first broadcast with the action, or null; the callers' assertNotNull or later
	 * dereference turns a missing broadcast into a failure.
	 */
	private static Intent find(List<Intent> broadcasts, String action) {
		for(Intent broadcast : broadcasts)
			if(broadcast.getAction().equals(action))
				return broadcast;
		return null;
	}

	@Test
	public void startAndQuery() throws Exception {
		AudioCacheService service = host.bind();
		assertEquals(CacheItemStatus.NONE, service.getStatus("u"));
		assertFalse(service.isCached("u"));
		service.setItemStatus("u", CacheItemStatus.QUEUED);
		assertEquals(CacheItemStatus.QUEUED, service.getStatus("u"));
		// idle() returns only the broadcasts sent since the previous command, here the one
		// produced by setItemStatus.
		Intent change = find(host.idle(), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.solmero.toptools.relaxmusic.extra.STATUS"));
		assertEquals("u", change.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILE"));
	}

	@Test
	public void downloadFetchesIntoCacheOnce() throws Exception {
		// ServiceHost turns AUTOPLAY=true into a boolean extra, which must come back on the
		// DOWNLOADED broadcast.
		Intent downloaded = find(host.run("DOWNLOAD FROM_URI=" + url + "a.mp3 AUTOPLAY=true"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.DOWNLOADED");
		AudioCacheService service = host.bind();
		String path = service.getFilePath(url + "a.mp3");
		// Comparing the bytes proves the whole body reached the path the service recorded for the
		// key.
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url + "a.mp3"));
		assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(url + "a.mp3"));
		assertEquals(url + "a.mp3", downloaded.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI"));
		assertEquals(path, downloaded.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra("com.solmero.toptools.relaxmusic.extra.AUTOPLAY", false));

		// A second request for a cached file answers ALREADY_IN_CACHE and moves the status to
		// READY without a request, so fetches stays at 1.
		assertNotNull(find(host.run("DOWNLOAD FROM_URI=" + url + "a.mp3"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertEquals(CacheItemStatus.READY, service.getStatus(url + "a.mp3"));
		assertEquals(1, fetches.get());
	}

	@Test
	public void failedFetchIsAnError() throws Exception {
		// A 404 and an HTML content type must both end with status ERROR and with no file left at
		// the item's path.
		for(String file : new String[] {"missing.mp3", "page.html"}) {
			assertNotNull(find(host.run("DOWNLOAD FROM_URI=" + url + file), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.ERROR"));
			AudioCacheService service = host.bind();
			assertEquals(CacheItemStatus.ERROR, service.getStatus(url + file));
			assertFalse(new File(service.getFilePath(url + file)).exists());
		}
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() throws Exception {
		// slow.mp3 holds the single download thread for about ten seconds, so a.mp3 stays QUEUED
		// behind it.
		host.run("DOWNLOAD FROM_URI=" + url + "slow.mp3");
		host.run("DOWNLOAD FROM_URI=" + url + "a.mp3");
		AudioCacheService service = host.bind();
		assertEquals(CacheItemStatus.DOWNLOADING, service.getStatus(url + "slow.mp3"));
		assertEquals(CacheItemStatus.QUEUED, service.getStatus(url + "a.mp3"));
		// The queued file is cancelled first and is removed before it ever runs; the running one
		// then stops at its next block and deletes its partial file.
		for(String file : new String[] {"a.mp3", "slow.mp3"}) {
			host.run("CANCEL FROM_URI=" + url + file);
			assertEquals(CacheItemStatus.CANCELLED, service.getStatus(url + file));
			assertFalse(new File(service.getFilePath(url + file)).exists());
		}
		// Only slow.mp3 ever reached the server, because a.mp3 was cancelled while still queued.
		assertEquals(1, fetches.get());
	}

	@Test
	public void saveAndLoad() throws Exception {
		AudioCacheService service = host.bind();
		service.setItemPath("u", "/music/u.mp3");
		service.setItemFlag("u", true);
		// Setting the path, the flag, progress 40 and ERROR checks that every CacheItem field
		// survives the parcel round trip.
		service.setItemProgressStatus("u", 40, CacheItemStatus.ERROR);
		assertNotNull(find(host.run("SAVE_CACHE FILENAME=saved.dat"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.SAVED"));
		// STOP destroys the service, so the values seen after LOAD_CACHE can come only from
		// saved.dat, read by a fresh service instance.
		host.run("STOP");
		assertNotNull(find(host.run("LOAD_CACHE FILENAME=saved.dat"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.LOADED"));
		CacheItem item = host.bind().getItem("u");
		assertEquals("/music/u.mp3", item.filePath);
		assertTrue(item.isDownloaded);
		assertEquals(CacheItemStatus.ERROR, item.status);
		assertEquals(40, item.progress);
	}

	@Test
	public void switchCacheKeepsEachFileItsItems() throws Exception {
		host.run("LOAD_CACHE FILENAME=a.dat");
		host.bind().setItemPath("a", "/music/a.mp3");
		// Switching must swap the whole item set: a.dat's item is absent under b.dat and returns
		// when a.dat is switched back in, while b's item stays behind.
		host.run("SWITCH_CACHE FILENAME=b.dat");
		assertFalse(host.bind().containsItem("a"));
		host.bind().setItemPath("b", "/music/b.mp3");
		host.run("SWITCH_CACHE FILENAME=a.dat");
		assertEquals("/music/a.mp3", host.bind().getFilePath("a"));
		assertFalse(host.bind().containsItem("b"));
	}

	@Test
	public void stopSavesLoadedCache() throws Exception {
		host.run("LOAD_CACHE FILENAME=a.dat");
		host.bind().setItemPath("a", "/music/a.mp3");
		// STOP alone, with no SAVE_CACHE, must write the loaded file so that the next LOAD_CACHE
		// sees the item.
		host.run("STOP");
		host.run("LOAD_CACHE FILENAME=a.dat");
		assertEquals("/music/a.mp3", host.bind().getFilePath("a"));
	}

	@Test
	public void unreadableCacheFileLeavesCache() throws Exception {
		host.bind().setItemPath("a", "/music/a.mp3");
		// A name containing a path separator cannot be opened as a private file, so loading fails
		// with ERROR and the items already held remain.
		assertNotNull(find(host.run("LOAD_CACHE FILENAME=bad/name"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.ERROR"));
		assertEquals("/music/a.mp3", host.bind().getFilePath("a"));
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		File file = File.createTempFile("song", ".mp3");
		// SET_ITEM records an existing file as the item's path, and the item then counts as
		// cached.
		host.run("SET_ITEM FROM_URI=u TO_PATH=" + file);
		// DELETE removes the file in the background; the host idles the main looper, so the
		// DELETED broadcast has arrived before the asserts run.
		Intent deleted = find(host.run("DELETE FROM_URI=u"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(host.bind().isCached("u"));
		assertEquals("u", deleted.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH"));
	}

	@Test
	public void setItemMakesFileCached() throws Exception {
		File file = File.createTempFile("song", ".mp3");
		host.run("SET_ITEM FROM_URI=u TO_PATH=" + file);
		// A file registered by SET_ITEM counts as cached, so DOWNLOAD answers ALREADY_IN_CACHE
		// with that path and makes no request.
		Intent already = find(host.run("DOWNLOAD FROM_URI=u"), "com.solmero.toptools.relaxmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(file.getPath(), already.getStringExtra("com.solmero.toptools.relaxmusic.extra.TO_PATH"));
	}
}
