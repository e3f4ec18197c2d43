package com.milevo.android;

import android.app.Application;

import com.milevo.android.models.Session;

/**
 * The Application: gives the Session its context, and notes whether one of the app's screens is
 * in front.
 */
public class MilevoApp extends Application {

	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		Session.currentSession().setContext(getApplicationContext());
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
