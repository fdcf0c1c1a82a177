/*
 * Hosts tab pages in an Activity. It uses root id 0, so the pages get ids 0 to n - 1. It forwards
 * the activity lifecycle to the pages through TabAdapter and keeps its own resumed flag. A Timer
 * posts dispatchRefresh to the UI thread every 30 seconds, and onActivityResult goes to the page
 * whose global_id sits in the upper 16 bits of the request code. interceptTab lets a subclass veto
 * a tab switch from a menu click.
 */
package com.eldania.ishop.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.eldania.ishop.activity.AppBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TabActivity extends AppBaseActivity implements PageResult {

    /**
     * Created in onCreate and cancelled in onDestroy; its task runs on the Timer's own background
     * thread.
     */
    private Timer freshTimer;
    /**
     * Tracks the activity's resumed state; onPageSelected reads it to decide whether to resume the
     * page that just became current.
     */
    private boolean isResumed;
    private TabDisplay viewPager;
    private TabAdapter mAdapter;
    private MyListener mListener;
    private TabConfig[] pageArray;
    
    public TabActivity() {
    }

    /**
     * return tab widget
     */
    abstract public TabDisplay getTabDisplay() ;

    public TabDisplay getViewPager() {
        return viewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        freshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                callRefresh();
            }
        };
        // The first run comes 30000 ms after onCreate, then one every 30000 ms.
        freshTimer.schedule(task, 30 * 1000, 30 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (mAdapter != null){
            int current = viewPager.getCurrentItem();
            mAdapter.dispatchResume(current);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        if (mAdapter != null){
            mAdapter.dispatchPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops future runs. A refresh already posted to the UI thread still checks
        // mAdapter when it runs.
        freshTimer.cancel();
        freshTimer = null;
        if (mAdapter != null) {
            mAdapter.dispatchDestroy();
            mAdapter = null;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(mListener);
            viewPager.setAdapter(null);
            mListener = null;
            mAdapter = null;
        }
    }

    /**
     * called every 30 seconds by the refresh timer; refreshes the pages on the UI thread
     */
    public void callRefresh() {
        // mAdapter is read when the runnable runs on the UI thread, so a refresh queued before
        // onDestroy is skipped once the adapter is null.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.dispatchRefresh();
                }
            }
        };
        runOnUiThread(action);
    }
    
    /**
     * Searches only the top-level pages and returns the first match. Returns null when no page
     * matches or installPages has not run.
     */
    public PageModel findPagement(int global_id) {
    	PageModel open = null;
    	if (pageArray != null) {
			int length = pageArray.length;
			for (int index=0; index < length; index++) {
            	PageModel model = pageArray[index].getOpenPage();
            	if (model.global_id == global_id) {
            		open = model;
            		break;
            	}
            }
    	}
    	return open;
    }

    @CallSuper
    public void onPageSelected(int position) {
        // Uses the pager's current item rather than position, and resumes it only while the
        // activity is resumed; dispatchResume also pauses the previous page.
        int current = viewPager.getCurrentItem();
    	mAdapter.dispatchSelect(current);
        if (isResumed){
            mAdapter.dispatchResume(current);
        }
    }

    public final void installPages(final TabConfig ...array) {
        if (mAdapter == null) {
            if (array.length != 0) {
                viewPager = getTabDisplay();
                if (viewPager != null) {
                    pageArray = array;
                    mListener = new MyListener(this);
                    viewPager.addOnPageChangeListener(mListener);
                    // Root id 0 gives the pages ids 0 to n - 1, so page k's startActivityForResult
                    // codes carry k in their upper 16 bits.
                    mAdapter = new TabAdapter(0, this, array);
                    viewPager.setAdapter(mAdapter);
                    mAdapter.dispatchCreate();
                    for (int i = 0; i < array.length; i++) {
						final int position = i;
	                    View menu = array[i].getPageMenu();
	                    menu.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
                                // When interceptTab returns true, the current tab stays as it is.
                                if (!interceptTab(position)) {
                                    switchCurrent(position);
                                }
							}
	                    });
                    }
                    onPageSelected(0);
                }
            }
        }
    }

    /**
     * intercept switch tab
     */
    public boolean interceptTab(int position) {
        return false;
    }

    public final void switchCurrent(int position) {
        if (viewPager != null) {
        	viewPager.setCurrentItem(position, false);
    	}
    }
    
    @Override
    public void onPagementResult(int requstCode, int resultCode, Bundle bundle) {
    	
    }

    private static class MyListener extends ViewPager.SimpleOnPageChangeListener {
        TabActivity attach;
        public MyListener(TabActivity attach){
            this.attach = attach;
        }
        @Override
        public void onPageSelected(int position) {
            attach.onPageSelected(position);
        }
    }
    
    @CallSuper
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// For example, 196613 >> 16 = 3 and 196613 & 0xFFFF = 5, so page 3 receives request
			// code 5. A code below 65536 has 0 in its upper bits and goes to the page with id 0.
			int global_id = requestCode >> 16;
            PageModel model = findPagement(global_id);
            if (model != null) {
                model.onActivityResult(requestCode & 0x0000FFFF, resultCode, data);
            }
    }

    public PageModel getCurrentPage() {
        int current = viewPager.getCurrentItem();
        // Requires installPages to have run; returns null only when the pager reports a negative
        // current item.
        return current >= 0 ? pageArray[current].getOpenPage() : null;
    }

}
