/*
 * Application subclass that counts started activities to tell a visibility listener when the app
 * as a whole comes into or leaves the foreground, and exposes its resources and application
 * context through static getters. onCreate registers the activity counter, caches the resources
 * and context, then runs AppStartup and AppServices and sets up the rate prompt, so the static
 * getters return null until onCreate has run. dispatchVisibility forwards a flag to AppVisibility
 * and passes the cached context when going to the background.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	public interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	private static Context appContext;

	public static VisibilityListener visibilityListener;
	/**
	 * Activities between onStart and onStop; a move from 0 to 1 reports visible and from 1 to 0
	 * hidden, and the listener is skipped while it is null.
	 */
	public int startedActivityCount = 0;
	public static Resources getAppResources() { return resources; }

	static void dispatchVisibility(final boolean visible) {
		if (visible) {
			AppVisibility.onForeground();
		} else {
			AppVisibility.onBackground(appContext);
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes from secondary dex files
		// can load.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {}
			@Override
			public void onActivityDestroyed(Activity activity) {}
			@Override
			public void onActivityPaused(Activity activity) {}
			@Override
			public void onActivityResumed(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

			@Override
			public void onActivityStarted(Activity activity) {
				++startedActivityCount;
				if ((startedActivityCount==1) && (visibilityListener != null)) {
					visibilityListener.onVisibilityChanged(true);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				--startedActivityCount;
				if ((startedActivityCount==0) && (visibilityListener != null)) {
					visibilityListener.onVisibilityChanged(false);
				}
			}
		});

		resources = getResources();

		appContext = getApplicationContext();

		AppStartup.run();


		AppServices.init(this);


		// Rate prompt after 1 day, with no minimum launch count, reminding every day. monitor()
		// writes the install date only while it is still 0, so it keeps the first launch time, and
		// raises the launch count on every process start.
		AppRate.with(this)
				.setInstallDays(1)
				.setLaunchTimes(0)
				.setRemindInterval(1)
				.setMessage(R.string.rate_popup_text)
				.monitor();


	}
}
