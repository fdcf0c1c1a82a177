/*
 * Runs a fragment-like page inside a host Activity. The first install stores the host activity,
 * arguments, request code, id and result callback, and builds a FrameLayout root that TabAdapter
 * adds to the pager. The lifecycle methods only track pageState, so subclasses must call super.
 * Most accessors delegate to mActivity, so they work only between install and recycle. post and
 * postDelayed lazily create a main-looper Handler that onDestroy clears, and
 * startActivityForResult packs global_id into the upper 16 bits so the host can route the result
 * back to this page.
 */
package com.eldania.ishop.pager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PageModel {

	/**
	 * These have the same values as Activity.RESULT_OK and Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_OK = -1;
	public static final int RESULT_CANCELED = 0;
	
	private final int STATUS_CREATE = 1;
	private final int STATUS_RESUME = 2;
	private final int STATUS_PAUSED = 3;
	private final int STATUS_CLOSED = 4;
	
	/**
	 * Is 0 after the first install, then one of the STATUS_* values; isResume, isResumed and
	 * isPaused compare against it.
	 */
	int pageState;
	/**
	 * TabAdapter.dispatchCreate sets this to the parent id times 10 plus the tab index. It
	 * supplies the upper request-code bits and is the key TabActivity.findPagement matches.
	 */
	int global_id;
	
	Bundle argument;
	int requstCode;
	Activity mActivity;
	ViewGroup decorView;
	PageResult mCallback;
	Handler mHandler;
	
	public PageModel() {
	}
	
	/**
	 * Each call resets pageState to 0 and creates a fresh FrameLayout root, so any content added
	 * to an earlier root is no longer shown.
	 */
	public void install(int requstCode, int global_id, Bundle argument,
			Activity actvity, PageResult callback) {
		this.requstCode = requstCode;
		this.global_id = global_id;
		this.argument = argument;
		this.mActivity = actvity;
		this.mCallback = callback;
		pageState = 0;
		decorView = new FrameLayout(actvity);
	}

	/**
	 * Reuses a caller-supplied root and leaves requstCode, global_id, mCallback and pageState
	 * unchanged.
	 */
	public void install(Bundle argument, Activity activity, ViewGroup decorView) {
		this.argument = argument;
		this.mActivity = activity;
		this.decorView = decorView;
	}

	/**
	 * TabAdapter.dispatchDestroy calls this right after onDestroy. decorView is kept, but any
	 * later call that delegates to mActivity throws NullPointerException.
	 */
	public void recycle() {
		argument = null;
		mActivity = null;
		mCallback = null;
	}

	public void autoRefresh() {
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@CallSuper
	public void onCreate(Bundle savedIntanceState) {
		pageState = STATUS_CREATE;
	}
	
	@CallSuper
	public void onResume() {
		pageState = STATUS_RESUME;
		decorView.requestFocus();
	}
	
	@CallSuper
	public void onPause() {
		pageState = STATUS_PAUSED;
	}
	
	@CallSuper
	public void onDestroy() {
		pageState = STATUS_CLOSED;
		// Clearing pending Handler work keeps runnables posted earlier from running against a
		// destroyed page.
		decorView.removeAllViews();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	public boolean onBackPress() {
		return false;
	}
	
	public boolean isResume() {
		return (pageState == STATUS_RESUME);
	}

	public String getPageName() {
		return null;
	}
	
	public final Bundle getargument() {
		return argument;		
	}
	
	public final boolean isResumed() {
		return (pageState == STATUS_RESUME);
	}
	
	public final boolean isPaused() {
		return (pageState == STATUS_PAUSED);
	}
	
	public final View findViewById(int id) {
		return decorView.findViewById(id);
	}
	
	/**
	 * 
	 * @return activity
	 */
	public final Activity getActivity() {
		return mActivity;
	}

	public final LayoutInflater getLayoutInflater() {
		return mActivity.getLayoutInflater();
	}
	
	public final Resources getResources() {
		return mActivity.getResources();
	}

	public final String getString(int resid) {
		return getResources().getString(resid);
	}
	
	public final View getDecorView() {
		return decorView;
	}
	
	public final Context getContext() {
		return mActivity;
	}

	public final Context getApplicationContext(){
		return mActivity.getApplicationContext();
	}
	
	public final Application getApplication() {
		return mActivity.getApplication();
	}
	
	public final Object getSystemService(String name) {
		return mActivity.getSystemService(name);
	}

	/**
	 * Adds rather than replaces, so calling it twice stacks both views in the FrameLayout.
	 */
	public final void setContentView(View view) {
		decorView.addView(view);
	}
	
	public final void setContentView(int layout) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		// With attachToRoot set to true, the inflated layout is added straight into decorView.
		inflater.inflate(layout, decorView, true);
	}
	
	/**
	 * Because the Handler uses the main looper, the action runs on the UI thread whichever thread
	 * calls this.
	 */
	public final void post(Runnable action) {
		if (mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(action);
	}
	
	public final void postDelayed(Runnable action, long delayMillis) {
		if (mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(action, delayMillis);
	}
	
	/**
	 * Does nothing if nothing has been posted yet.
	 */
	public final void removeCallbacks(Runnable action) {
		if (mHandler != null)
			mHandler.removeCallbacks(action);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
		mActivity.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver){
		mActivity.unregisterReceiver(receiver);
	}
	
	/**
	 * Does nothing when no callback was installed. requstCode is the TabConfig value, which
	 * defaults to -1.
	 */
	public final void setResult(int resultCode, Bundle data) {
		if (mCallback != null)
			mCallback.onPagementResult(requstCode, resultCode, data);
	}
	
	public final void startActivity(Class target) {
		Intent intent = new Intent(mActivity, target);
		mActivity.startActivity(intent);
	}
	
	public final void startActivity(Intent intent) {
		mActivity.startActivity(intent);
	}
	
	public final void startActivityForResult(Intent intent, int requestCode) {
		// Rejects codes that need more than 16 bits, for example 0x10000.
		if ((requestCode & 0xffff0000) != 0) {
		    throw new IllegalArgumentException("Can only use lower 16"
		            + " bits for requestCode");
		}
		// For example, global_id 3 and requestCode 5 give (3 << 16) + 5 = 196613.
		// TabActivity.onActivityResult shifts it right by 16 to get 3 and masks it to get 5.
		int request = (global_id << 16) + (0xffff & requestCode);
		mActivity.startActivityForResult(intent, request);
	}

}
