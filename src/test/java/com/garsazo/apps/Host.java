package com.garsazo.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the tests and EpisodeLauncher: Robolectric stands in for Android, and this
 * class does what the system would. It creates AudioCacheService and AudioService, registers their binders
 * for bindService, hands every startService intent to its service's onStartCommand (IntentServices then
 * work on their own thread, as on a device), destroys the services that stop themselves, marks external
 * storage mounted, and gives ShadowMediaPlayer, which stands in for the device's decoder, a
 * MediaInfoProvider: every source lasts DURATION ms.
 */
class Host {
	/**
	 * 60000 ms, one minute, matching the 60 seconds PlaybackTest gives every item.
	 */
	static final int DURATION = 60000;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	final AudioService audio;
	final Map<String, Service> started = new HashMap<String, Service>();
	final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
	ActivityController<Podcast13876_Episode> controller;
	Podcast13876_Episode episode;
	int startId;

	Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second argument is the preparation delay, so every source prepares at once and
		// reports the same duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Binders are registered per action, so only intents carrying one of these actions get a
		// binder from bindService.
		cache = register(Robolectric.setupService(AudioCacheService.class), "com.garsazo.apps.AudioCache.action.START");
		audio = register(Robolectric.setupService(AudioService.class), "com.garsazo.apps.audio.action.START", "com.garsazo.apps.audio.action.PLAY");
	}

	private <T extends Service> T register(T service, String... actions) {
		started.put(service.getClass().getName(), service);
		for (String action : actions) {
			// Naming the class makes the intent explicit, so getComponent() is never null here.
			final Intent intent = new Intent(action, null, app, service.getClass());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
		return service;
	}

	/**
	 * Hands the started services their intents, as the system does, and destroys a service that stopped
	 * itself: by stopSelf(), or by stopSelf(startId) with the last start id it was given.
	 */
	void dispatch() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			Service service = started.get(name);
			// Any service not registered up front is built on its first start and must be an
			// IntentService, or asSubclass throws.
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				started.put(name, service);
			}
			// Start ids come from one counter shared by all services, starting at 1; each service
			// keeps only its latest, so stopSelf with an older id leaves it running.
			lastStartId.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		}
		for (Iterator<Service> it = started.values().iterator(); it.hasNext(); ) {
			final Service service = it.next();
			final ShadowService shadow = shadowOf(service);
			// A stop id of 0 means plain stopSelf(), which stops regardless of pending starts.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(service))) {
				service.onDestroy();
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// map.
				it.remove();
			}
		}
	}

	/** Runs the main looper and the started services until done holds; false after timeoutMs. */
	boolean until(BooleanSupplier done, long timeoutMs) {
		// Wall-clock time, not looper time, because IntentService work runs on real threads.
		final long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			dispatch();
			// idle() runs only tasks already due; it does not move the looper's clock forward.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// Gives service threads time to post their results before the next pass.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Idles until the screen is quiet: nothing new for a quarter of a second. */
	void settle() {
		final long[] last = {System.currentTimeMillis()};
		until(() -> {
			// A pending start or main-looper task restarts the quiet window; after 5000 ms it
			// returns anyway without failing.
			if (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle()) last[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - last[0] > 250;
		}, 5000);
	}

	/** Starts the episode screen on a track of the playlist that Podcast13876_PlaylistManager holds. */
	Podcast13876_Episode open(int track) {
		// setup() takes the screen through create, start and resume, with TRACK_INDEX choosing the
		// track.
		controller = Robolectric.buildActivity(Podcast13876_Episode.class, new Intent(app, Podcast13876_Episode.class).putExtra("TRACK_INDEX", track)).setup();
		episode = controller.get();
		settle();
		return episode;
	}

	String text(int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	/** The options menu as the window holds it; ActionBarSherlock keeps it from Robolectric's shadow. */
	Menu menu() throws ReflectiveOperationException {
		// getSherlock is declared on SherlockActivity, not the subclass, so it is looked up there.
		final Method getSherlock = SherlockActivity.class.getDeclaredMethod("getSherlock");
		getSherlock.setAccessible(true);
		final Object sherlock = getSherlock.invoke(episode);
		final Field menu = sherlock.getClass().getDeclaredField("mMenu");
		menu.setAccessible(true);
		return ((MenuWrapper) menu.get(sherlock)).unwrap();
	}

	boolean shown(int menuId) throws ReflectiveOperationException {
		final MenuItem item = menu().findItem(menuId);
		// A missing item counts as not shown.
		return item != null && item.isVisible();
	}
}
