package com.zentavik.dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part that Robolectric leaves to the host: it creates the services the app binds,
 * runs every service the app starts, runs queued AsyncTasks and idles the main looper. Bundled
 * and remote media get a one-minute duration, as the media info a device would read.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final PausedExecutorService tasks = new PausedExecutorService();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

	Host()
	{
		// Each test is a new process: no broadcast receivers are left over from an earlier one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Robolectric answers every bind with the default binder, and the cache's bind by its intent.
		Intent audio = new Intent(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class, audio).onBind(audio));
		Intent cache = new Intent("com.zentavik.dj.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class, cache).onBind(cache));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls, Intent intent)
	{
		return (T) running.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create()).get();
	}

	/** Runs started services, background tasks and the main looper until nothing is left to do. */
	void settle()
	{
		for (int round = 0; round < 100; round++)
		{
			boolean busy = tasks.runAll() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				busy = true;
				start(intent);
			}
			if (!busy)
			{
				return;
			}
		}
	}

	/** Delivers a start as the system does; an IntentService is destroyed once its work is done. */
	void start(Intent intent)
	{
		Class<? extends Service> cls;
		try
		{
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		Service service = service(cls, intent);
		service.onStartCommand(intent, 0, 1);
		if (service instanceof IntentService)
		{
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(worker).idle();
			running.remove(cls).destroy();
		}
	}
}
