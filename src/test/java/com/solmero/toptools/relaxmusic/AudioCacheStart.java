package com.solmero.toptools.relaxmusic;

import android.content.Intent;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService with Robolectric as its host: START, then each command of the property intents,
 * separated by ';'. After each it prints the broadcasts sent and the item FROM_URI names, with the SHA-256 of
 * its file, since the host's storage is gone when the run ends. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		for(String command : ("START;" + System.getProperty("intents", "")).split(";")) {
			if(command.trim().isEmpty())
				continue;
			System.out.println("> " + command.trim());
			for(Intent broadcast : host.run(command)) {
				StringBuilder line = new StringBuilder("  " + broadcast.getAction());
				for(String key : broadcast.getExtras().keySet())
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
				System.out.println(line);
			}
			String uri = command.replaceAll(".*FROM_URI=(\\S+).*", "$1");
			if(!uri.equals(command)) {
				AudioCacheService service = host.bind();
				File file = new File(service.getFilePath(uri));
				System.out.println("  " + uri + ": " + service.getStatus(uri) + " isCached=" + service.isCached(uri) + " " + file
						+ (file.isFile() ? " sha256=" + String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))) : ""));
			}
		}
	}
}
