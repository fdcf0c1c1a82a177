/*
 * Describes one tab: the menu view that selects it, the page it shows, the callback for that
 * page's setResult, and an optional argument and request code (default -1).
 * TabAdapter.dispatchCreate passes these values into PageModel.install.
 */
package com.eldania.ishop.pager;

import android.os.Bundle;
import android.view.View;

/**
 * 标签页配置
 *
 */
public class TabConfig<T extends PageModel> {

    private Bundle argument;
    private View pagemenu;
    private PageModel openPage;
    private PageResult callback;
    private int mRequest;

    public TabConfig(View menu, PageModel openPage, PageResult callback) {
        this.pagemenu = menu;
        this.openPage = openPage;
        this.callback = callback;
        this.mRequest = -1;
	}
    
    /**
     * to set start request. default is -1
     * @param requestCode 16 bits
     */
    public TabConfig<T> setRequestCode(int requestCode) {
    	this.mRequest = requestCode;
		return this;
	}

    public int getRequestCode() {
		return mRequest;
	}
    
	/**
	 * Reaches the page only if it is set before installPages runs dispatchCreate.
	 */
	public void setArgument(Bundle argument) {
        this.argument = argument;
    }
    
    public View getPageMenu() {
    	return pagemenu;
    }
    public Bundle getArgument() {
    	return argument;
    }
    public PageModel getOpenPage() {
    	return openPage;
    }
    public PageResult getCallback() {
		return callback;
	}

}
