/*
 * Hosts tabbed child pages inside a page. The subclass supplies a TabDisplay and calls
 * installPages once with TabConfigs. That builds a TabAdapter keyed by this page's global_id,
 * wires a page-change listener and the menu clicks, and from then on forwards this page's
 * lifecycle, refresh and back presses to the children. While this page is resumed, only the child
 * on the current item is resumed.
 */
package com.eldania.ishop.pager;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class PageTabset extends PageModel implements PageResult {

    private TabDisplay viewPager;
    private TabAdapter mAdapter;
    private MyListener mListener;
    private TabConfig[] pageArray;
    
    public PageTabset() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until installPages has succeeded, so before that only this page's
        // own state changes.
        if (mAdapter != null){
            int current = viewPager.getCurrentItem();
            mAdapter.dispatchResume(current);
        }
    }

    @Override
    public void onPause() {
        // Children are paused before this page's own state becomes paused.
        if (mAdapter != null){
            mAdapter.dispatchPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // super clears decorView first; the children are then destroyed and recycled, and the
        // listener and adapter are detached from the pager.
        super.onDestroy();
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
    
    public void autoRefresh() {
        if (mAdapter != null) {
            mAdapter.dispatchRefresh();
        }
    }
    
    public int getChildCount(){
        return (pageArray != null) ? pageArray.length : 0;
    }
    
    /**
     * installPages must have run and index must be in 0 to getChildCount() - 1, otherwise this
     * throws.
     */
    public PageModel getChildAt(int index) {
        return pageArray[index].getOpenPage();
    }

    /**
     * Uses the pager's current item rather than the position argument and marks only that tab's
     * menu as selected. Resuming the current child also pauses any other child that is resumed,
     * but this happens only while this page is resumed.
     */
    @CallSuper
    public void onPageSelected(int position) {
        int current = viewPager.getCurrentItem();
    	mAdapter.dispatchSelect(current);
        if (isResumed()){
            mAdapter.dispatchResume(current);
        }
    }

    public abstract TabDisplay getTabDisplay() ;
    
    /**
     * Only the first call with a non-empty array and a non-null TabDisplay has any effect. Every
     * TabConfig must have a non-null menu view, because a click listener is set on each one.
     */
    public final void installPages(final TabConfig ...array) {
        if (mAdapter == null) {
            if (array.length != 0) {
                viewPager = getTabDisplay();
                if (viewPager != null) {
                    pageArray = array;
                    mListener = new MyListener(this);
                    viewPager.addOnPageChangeListener(mListener);
                    // Children get ids global_id * 10 + index, for example 20 and 21 for parent id
                    // 2.
                    mAdapter = new TabAdapter(global_id, mActivity, array);
                    viewPager.setAdapter(mAdapter);
                    mAdapter.dispatchCreate();
                    for (int i = 0; i < array.length; i++) {
						final int position = i;
	                    View menu = array[i].getPageMenu();
	                    menu.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								switchCurrent(position);
							}
	                    });
                    }
                    // Called explicitly because the listener reports only changes, so tab 0 would
                    // otherwise start with no menu selected and no resumed child.
                    onPageSelected(0);
                }
            }
        }
    }

    public final void switchCurrent(int position) {
        if (viewPager != null) {
        	// Moves without smooth scrolling; a change of position reaches onPageSelected through
        	// MyListener.
        	viewPager.setCurrentItem(position, false);
    	}
    }
    
    @Override
    public void onPagementResult(int requstCode, int resultCode, Bundle bundle) {
    	
    }

    private static class MyListener extends ViewPager.SimpleOnPageChangeListener {
        PageTabset attach;
        public MyListener(PageTabset attach){
            this.attach = attach;
        }
        @Override
        public void onPageSelected(int position) {
            attach.onPageSelected(position);
        }
    }

    /**
     * Only the current child is asked; returns false when no tabs are installed.
     */
    @Override
    public boolean onBackPress() {
        boolean diapatch = false;
        if (mAdapter != null) {
            int current = viewPager.getCurrentItem();
            diapatch = mAdapter.dispatchBackPress(current);
        }
        return diapatch;
    }

}
