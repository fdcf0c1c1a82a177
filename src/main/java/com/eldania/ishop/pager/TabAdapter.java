/*
 * Adapts a fixed TabConfig array to the pager. Each page's decorView is both the view added to the
 * pager and the item object. The dispatch methods fan lifecycle, selection, refresh and back-press
 * calls out to the pages in array order. dispatchCreate installs every page, which creates its
 * decorView, so it must run before the pages are used.
 */
package com.eldania.ishop.pager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class TabAdapter extends PagerAdapter {
	
	/**
	 * The owner's id; it is multiplied by 10 to form the child ids.
	 */
	final int globalId;
	final Activity activity;
    final TabConfig[] tabarray;

    public TabAdapter(int global_id, Activity activity, TabConfig[] array) {
		this.globalId = global_id;
		this.activity = activity;
        this.tabarray = array;
    }
    
    public void dispatchSelect(int current) {
        int length = tabarray.length;
    	for (int index=0; index < length; index++) {
        	// When current is in range exactly one menu is selected; when current is -1 none is.
        	tabarray[index].getPageMenu().setSelected(current==index);
        }
    }

    public void dispatchCreate() {
        int length = tabarray.length;
        for (int index=0; index < length; index++) {
        	// For example, globalId 2 and index 1 give 21.
        	int global_id = globalId * 10 + index;
        	TabConfig intent = tabarray[index];
        	PageModel openpage = intent.getOpenPage();
			int requestCode = intent.getRequestCode();
        	Bundle arguments = intent.getArgument();
        	PageResult callback = intent.getCallback();
        	openpage.install(requestCode, global_id, arguments, activity, callback);
            // Pages always get a null savedInstanceState, so nothing is restored.
            openpage.onCreate(null);
        }
    }

    public void dispatchResume(int current) {
        int length = tabarray.length;
        for (int index=0; index < length; index++) {
        	TabConfig conf = tabarray[index];
        	PageModel page = conf.getOpenPage();
            // The isResumed checks keep onResume and onPause from running twice, so after the loop
            // the current page is the only resumed one.
            if ((index == current) && (!page.isResumed())) {
                page.onResume();
            }
	        if ((index != current) && (page.isResumed())) {
	            page.onPause();
	        }
        }
    }

    public void dispatchPause() {
        int length = tabarray.length;
        for (int index=0; index < length; index++) {
        	TabConfig conf = tabarray[index];
        	PageModel page = conf.getOpenPage();
        	// Only resumed pages get onPause, so already paused pages are left alone.
        	if (page.isResumed()) {
        		page.onPause();
            }
        }
    }

    public void dispatchDestroy() {
        int length = tabarray.length;
        for (int index=0; index < length; index++) {
        	TabConfig conf = tabarray[index];
        	PageModel page = conf.getOpenPage();
        	// Each page is destroyed and then recycled, which drops its activity, argument and
        	// callback.
        	page.onDestroy();
            page.recycle();
        }
    }

    public void dispatchRefresh() {
        int length = tabarray.length;
        for (int index=0; index < length; index++) {
        	TabConfig conf = tabarray[index];
        	PageModel page = conf.getOpenPage();
        	page.autoRefresh();
        }
    }

    public boolean dispatchBackPress(int current) {
    	TabConfig conf = tabarray[current];
    	PageModel page = conf.getOpenPage();
        return page.onBackPress();
    }

    @Override
    public int getCount() {
        return tabarray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The item object returned by instantiateItem is the decorView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	TabConfig conf = tabarray[position];
    	PageModel page = conf.getOpenPage();
        // decorView must have no parent when it is added; destroyItem removes it again.
        container.addView(page.decorView);
    	return page.decorView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	TabConfig conf = tabarray[position];
    	PageModel page = conf.getOpenPage();
        container.removeView(page.decorView);
    }
}
