package com.solmero.toptools.relaxmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part that Robolectric leaves out: it runs the services that the app starts, one live instance of each,
 * and idles the main looper until the app is quiet, so that broadcasts and background results arrive.
 */
public class ServiceHost {
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	private int startId;
	private int broadcastsSeen;

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if(controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return controller;
	}

	public void start(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
	}

	public AudioCacheService bind() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
		return ((AudioCacheBinder)controller(AudioCacheService.class).get().onBind(intent)).getService();
	}

	public void stop(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.remove(serviceClass);
		if(controller != null)
			controller.destroy();
	}

	/**
	 * Runs one command of the start: an action's last word with extras as KEY=value by their last word, sent to
	 * AudioCacheService; SWITCH_CACHE and CANCEL, called on the bound service; STOP, which destroys it.
	 */
	public List<Intent> run(String command) throws Exception {
		String[] words = command.trim().split("\\s+");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
		intent.setAction("com.solmero.toptools.relaxmusic.AudioCache.action." + words[0]);
		for(int i = 1; i < words.length; i++) {
			String[] extra = words[i].split("=", 2);
			String name = "com.solmero.toptools.relaxmusic.extra." + extra[0];
			if(extra[1].equals("true") || extra[1].equals("false"))
				intent.putExtra(name, Boolean.parseBoolean(extra[1]));
			else
				intent.putExtra(name, extra[1]);
		}
		if(words[0].equals("SWITCH_CACHE"))
			bind().switchCache(intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FILENAME"));
		else if(words[0].equals("CANCEL"))
			bind().cancelDownload(intent.getStringExtra("com.solmero.toptools.relaxmusic.extra.FROM_URI"));
		else if(words[0].equals("STOP"))
			stop(AudioCacheService.class);
		else
			start(intent);
		return idle();
	}

	/** Runs what the app starts until nothing is started or broadcast for a second; returns the broadcasts sent meanwhile. */
	public List<Intent> idle() throws Exception {
		int first = broadcastsSeen;
		long quietSince = System.currentTimeMillis();
		while(System.currentTimeMillis() - quietSince < 1000) {
			shadowOf(Looper.getMainLooper()).idle();
			for(Intent intent; (intent = application.getNextStartedService()) != null; quietSince = System.currentTimeMillis())
				start(intent);
			int broadcasts = application.getBroadcastIntents().size();
			if(broadcasts != broadcastsSeen) {
				broadcastsSeen = broadcasts;
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
		return new ArrayList<Intent>(application.getBroadcastIntents().subList(first, broadcastsSeen));
	}
}
