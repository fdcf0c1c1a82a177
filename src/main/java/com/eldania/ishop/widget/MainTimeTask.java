/*
 * Timer task that hands every tick to onTimer on the Android main thread, posting through a
 * Handler on the main looper.
 */
package com.eldania.ishop.widget;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public abstract class MainTimeTask extends TimerTask {
	/**
	 * Shared by all instances and created on the first run.
	 */
	static Handler mHandler;

	@Override
	public void run() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}

		Runnable action = new Runnable() {
			@Override
			public void run() {
				onTimer();
			}
		};
		mHandler.post(action);
	}

	public abstract void onTimer();
}
